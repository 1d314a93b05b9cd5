package app.net.model;

/**
 * Response model parsed by fromJson. zone_info and its fields stay null when absent from the
 * input.
 */
public class ZoneInfoResponse {
    public ZoneInfo zone_info;


    public static class ZoneInfo {
        public String type;
        public Integer index;
    }

    private static g5.f_2 jsonMapper;
    public static ZoneInfoResponse fromJson(String str) {
        initMapper();
        return jsonMapper.i(str, ZoneInfoResponse.class);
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
