/*
 * Parses a JSON reply with fromJson into public fields and two nested list item types. The Gson
 * mapper is built on first use and then reused.
 */
package app.net.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class KeymasterResponse {
    public String result, token;
    public Integer token_expire, listrev;
    public String accid, devicesn;
    public String lic;
    public ArrayList<ChannelInfo> worklist;
    public ChannelInfo onsite;
    public ArrayList<PhoneClient> clientlist;
    /**
     * These primitive flags default to false when the JSON omits them, while the boxed Integer
     * fields stay null.
     */
    public boolean adduser, addcam;

    public static class ChannelInfo {
        public String cli, vig, nomecli, nomevig;
    }
    public static class PhoneClient {
        public String id, descr, status;
    }

    private static Gson jsonMapper;
    public static KeymasterResponse fromJson(String str) {
        initMapper();
        // The string is re-encoded as UTF-8 and read back through a reader. A null str throws
        // here, and Gson returns null for empty input.
        return jsonMapper.fromJson(
                new InputStreamReader( new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8 ),
                KeymasterResponse.class
        );
    }
    private static synchronized void initMapper() {
        if (jsonMapper==null) {
            // Dash naming only changes names that contain capitals, so every field here, all
            // lowercase, keeps its own spelling.
            jsonMapper = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                    .setDateFormat("yyyy-MM-dd HH:mm")
                    .create();
        }
    }

}
