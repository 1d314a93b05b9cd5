/*
 * Builds a JSON request holding an auth block and two query strings, written by toJson through a
 * lazily created shared Gson.
 */
package app.net.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ServerRequest {
    public AuthInfo auth3;
    public String sensaleQuery;
    public String sensaleConnectTo;

    public static class AuthInfo {
        public String uid, sid, hwname;
    }

    private static Gson jsonMapper;
    private static synchronized void initMapper() {
        if (jsonMapper==null) {
            // Dash naming writes sensaleQuery as sensale-query and sensaleConnectTo as
            // sensale-connect-to, and HTML escaping is turned off.
            jsonMapper = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                    .disableHtmlEscaping()
                    .create();
        }
    }
    public String toJson() {
        initMapper();
        return jsonMapper.toJson(this);
    }
}
