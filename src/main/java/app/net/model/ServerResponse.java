package app.net.model;

import encoding.Charsets;

import java.io.InputStream;
import java.io.InputStreamReader;

public class ServerResponse {
    public String result;
    public SensaleEntry[] sensaleList;
    public SidRefresh auth3;

    public static class SensaleEntry {
        public String id, descr, codper;
    }
    public static class SidRefresh {
        public String uid, newSid;
    }

    private static g5.f_2 jsonMapper;
    /**
     * Decodes the stream as UTF-8. The reader is not closed here, so the caller keeps ownership of
     * in.
     */
    public static ServerResponse fromStream(InputStream in) {
        initMapper();
        return jsonMapper.g(new InputStreamReader(in, Charsets.UTF8), ServerResponse.class);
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
