package app.net.model;

/**
 * Request model serialised with its own mapper. Its builder options differ from the other request
 * classes, so the mappers are kept separate.
 */
public class KeymasterRequest {
    public String accid, otp, clientid;
    public Boolean authorized;
    public String descr, email, vigEmail;
    public String cliEmail;
    public String devicesn, role;

    private static g5.f_2 jsonMapper;
    /**
     * Builds the mapper lazily under the class lock, so only one instance is ever created.
     */
    private static synchronized void initMapper() {
        if (jsonMapper==null) {
            jsonMapper = new g5.g_2()
                    .e(g5.d_2.LOWER_CASE_WITH_UNDERSCORES)
                    .c()
                    .b();
        }
    }
    public String toJson() {
        initMapper();
        return jsonMapper.s(this);
    }

}
