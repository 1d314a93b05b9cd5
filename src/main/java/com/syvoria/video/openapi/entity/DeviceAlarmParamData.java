package com.syvoria.video.openapi.entity;

/** Request and reply of a channel's motion detection settings (sensitivity 0-100, threshold). */
public class DeviceAlarmParamData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        /**
         * Sensitivity is 0-100. Both fields stay 0 when the reply lacks them.
         */
        public int sensitive;
        public int threshold;
    }
}
