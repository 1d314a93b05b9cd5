package app.net.model;

/**
 * Request model serialised with its own lazily built mapper. The nested auth3 object is written as
 * nested JSON.
 */
public class ServerRequest {
    public AuthInfo auth3;
    public String sensaleQuery;
    public String sensaleConnectTo;

    public static class AuthInfo {
        public String uid, sid, hwname;
    }

    private static g5.f_2 jsonMapper;
    /**
     * Builds the mapper lazily under the class lock, so only one instance is ever created.
     */
    private static synchronized void initMapper() {
        if (jsonMapper==null) {
            jsonMapper = new g5.g_2()
                    .e(g5.d_2.LOWER_CASE_WITH_DASHES)
                    .c()
                    .b();
        }
    }
    public String toJson() {
        initMapper();
        return jsonMapper.s(this);
    }
}
