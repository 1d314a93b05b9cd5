/*
 * Parses a zone_info object holding a type string and an index through fromJson, using a Gson
 * built once on the first call.
 */
package app.net.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ZoneInfoResponse {
    public ZoneInfo zone_info;


    public static class ZoneInfo {
        public String type;
        public Integer index;
    }

    private static Gson jsonMapper;
    public static ZoneInfoResponse fromJson(String str) {
        initMapper();
        // A missing zone_info leaves the field null, and an absent index stays null rather than 0.
        return jsonMapper.fromJson(str, ZoneInfoResponse.class);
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
