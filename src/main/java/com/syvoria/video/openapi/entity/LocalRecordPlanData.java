package com.syvoria.video.openapi.entity;

import java.util.List;

/** Request and reply of a channel's local recording plan: one rule per weekday. */
public class LocalRecordPlanData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public String channelId;
        /**
         * Null when the reply has no rules field, since Gson leaves it unset.
         */
        public List<RulesItem> rules;
    }

    public static class RulesItem {
        /**
         * The weekday the rule covers, as the server names it; beginTime and endTime bound
         * recording on it.
         */
        public String period;
        public String beginTime;
        public String endTime;
    }
}
