/*
 * Reads a JSON reply from a stream into a result string, an array of entries and an auth refresh
 * block, using a lazily built shared Gson.
 */
package app.net.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;

import java.io.InputStream;
import java.io.InputStreamReader;

public class ServerResponse {
    public String result;
    public SensaleEntry[] sensaleList;
    /**
     * Dash naming maps newSid to new-sid and sensaleList to sensale-list.
     */
    public SidRefresh auth3;

    public static class SensaleEntry {
        public String id, descr, codper;
    }
    public static class SidRefresh {
        public String uid, newSid;
    }

    private static Gson jsonMapper;
    public static ServerResponse fromStream(InputStream in) {
        initMapper();
        // Decodes the stream as UTF-8 and does not close it, so the caller keeps ownership of the
        // stream. An empty stream yields null.
        return jsonMapper.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), ServerResponse.class);
    }
    private static synchronized void initMapper() {
        if (jsonMapper==null) {
            jsonMapper = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                    .setDateFormat("yyyy-MM-dd HH:mm")
                    .create();
        }
    }
}
