/*
 * Turns a request object into JSON through toJson, using one lazily built Gson instance shared by
 * all requests.
 */
package app.net.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class KeymasterRequest {
    public String accid, otp, clientid;
    public Boolean authorized;
    public String descr, email, vigEmail;
    public String cliEmail;
    public String devicesn, role;

    private static Gson jsonMapper;
    /**
     * Synchronized, so concurrent first calls build the mapper only once. Underscore naming writes
     * vigEmail as vig_email and cliEmail as cli_email, and Gson leaves out fields that are still
     * null.
     */
    private static synchronized void initMapper() {
        if (jsonMapper==null) {
            jsonMapper = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .disableHtmlEscaping()
                    .create();
        }
    }
    public String toJson() {
        initMapper();
        return jsonMapper.toJson(this);
    }

}
