package app.net.model;

import java.util.ArrayList;

/**
 * Response model. Fields absent from the JSON stay null, so callers must null-check data, port and
 * the error fields.
 */
public class ServerResponse2 {
    public String otp, type, system, source, target, user_name, user_password;
    public String device;
    public String command;
    public String error_code, error_message;
    public ResponseData data;
    /**
     * Reuses the request-side CfgFile type, so both directions share one shape.
     */
    public ServerRequest2.CfgFile cfg_file;

    public String ip_address;
    public Integer port;
    public String reason;

    private static g5.f_2 jsonMapper;
    /**
     * A parse error comes from the mapper; this method does not catch it.
     */
    public static ServerResponse2 fromJson(String str) {
        initMapper();
        return jsonMapper.i(str, ServerResponse2.class);
    }
    /**
     * Builds the mapper lazily under the class lock. toJson and fromJson share this one instance
     * with the same options.
     */
    private static synchronized void initMapper() {
        if (jsonMapper==null) {
            jsonMapper = new g5.g_2()
                    .e(g5.d_2.LOWER_CASE_WITH_DASHES)
                    .d("yyyy-MM-dd HH:mm")
                    .b();
        }
    }
    public String toJson() {
        initMapper();
        return jsonMapper.s(this);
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
