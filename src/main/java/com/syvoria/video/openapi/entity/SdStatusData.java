package com.syvoria.video.openapi.entity;

/** Request and reply of a device's SD card status. */
public class SdStatusData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        /**
         * The card state as the server words it; callers compare the string themselves.
         */
        public String status;
    }
}
