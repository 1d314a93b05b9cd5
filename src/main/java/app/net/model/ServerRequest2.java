/*
 * Describes a flat JSON request with optional nested data and configuration blocks. toJson writes
 * it through one lazily built Gson shared by all instances.
 */
package app.net.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

public class ServerRequest2 {
    public String otp, type, system, source, target, user_name, user_password;
    /**
     * IDENTITY naming keeps these names exactly, mixed case included, so device_OS_name is written
     * as it stands.
     */
    public String device_OS_name, device_OS_version, device_app_name, device_app_version;
    public String device;
    public String command;
    public String sound_alarm;
    public String fcm_token;
    public RequestData data;
    public CfgFile cfg_file;

    private static Gson jsonMapper;
    private static synchronized void initMapper() {
        if (jsonMapper==null) {
            jsonMapper = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                    .disableHtmlEscaping()
                    .create();
        }
    }
    public String toJson() {
        initMapper();
        return jsonMapper.toJson(this);
    }

    public static class RequestData {
        /**
         * The nesting written out is data, then geo_fence_check, then user and auth.
         */
        public GeoFenceAuth geo_fence_check;
    }
    public static class GeoFenceAuth {
        public String user, auth;
    }
    /**
     * ServerResponse2.cfg_file also uses this type, so changing it changes how responses are
     * parsed too.
     */
    public static class CfgFile {
        public String master_video_account;
        public ArrayList<ZoneVideoMapping> zone_video_mapping_array;
        public static class ZoneVideoMapping {
            public Integer zone_id;
            public String zone_type, video_device_sn;
            public Integer video_channel_id;
        }
    }

}
