/*
 * Holds a JSON reply that fromJson parses and toJson writes back through the same lazily built
 * Gson, so the key names match in both directions. Its fields repeat ServerRequest2's header and
 * add error, address and port data.
 */
package app.net.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

public class ServerResponse2 {
    public String otp, type, system, source, target, user_name, user_password;
    public String device;
    public String command;
    public String error_code, error_message;
    public ResponseData data;
    /**
     * Reuses the request's CfgFile type. All of its field names are lowercase, so this class's
     * dash policy and the request's IDENTITY policy produce the same keys.
     */
    public ServerRequest2.CfgFile cfg_file;

    public String ip_address;
    public Integer port;
    public String reason;

    private static Gson jsonMapper;
    public static ServerResponse2 fromJson(String str) {
        initMapper();
        return jsonMapper.fromJson(str, ServerResponse2.class);
    }
    private static synchronized void initMapper() {
        if (jsonMapper==null) {
            jsonMapper = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                    .setDateFormat("yyyy-MM-dd HH:mm")
                    .create();
        }
    }
    public String toJson() {
        initMapper();
        return jsonMapper.toJson(this);
    }

    public static class ResponseData {
        public GeoFenceCheckResponse geo_fence_check;
    }
    public static class GeoFenceCheckResponse {
        public String error_code, error_message;
        public ArrayList<AssignedArea> assigned_areas;
    }
    public static class AssignedArea {
        public String id, name, state;
    }
}
