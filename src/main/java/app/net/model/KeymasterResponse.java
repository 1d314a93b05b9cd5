package app.net.model;

import encoding.Charsets;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Response model. Boxed fields stay null when absent, while adduser and addcam default to false.
 */
public class KeymasterResponse {
    public String result, token;
    public Integer token_expire, listrev;
    public String accid, devicesn;
    public String lic;
    public ArrayList<ChannelInfo> worklist;
    public ChannelInfo onsite;
    public ArrayList<PhoneClient> clientlist;
    public boolean adduser, addcam;

    public static class ChannelInfo {
        public String cli, vig, nomecli, nomevig;
    }
    public static class PhoneClient {
        public String id, descr, status;
    }

    private static g5.f_2 jsonMapper;
    /**
     * Re-encodes str as UTF-8 bytes and decodes them with the same charset, so the text reaches
     * the mapper unchanged. A null str throws from getBytes.
     */
    public static KeymasterResponse fromJson(String str) {
        initMapper();
        return jsonMapper.g(
                new InputStreamReader( new ByteArrayInputStream(str.getBytes(Charsets.UTF8)), Charsets.UTF8 ),
                KeymasterResponse.class
        );
    }
    /**
     * Builds the mapper lazily under the class lock, so only one instance is ever created.
     */
    private static synchronized void initMapper() {
        if (jsonMapper==null) {
            jsonMapper = new g5.g_2()
                    .e(g5.d_2.LOWER_CASE_WITH_DASHES)
                    .d("yyyy-MM-dd HH:mm")
                    .b();
        }
    }

}
