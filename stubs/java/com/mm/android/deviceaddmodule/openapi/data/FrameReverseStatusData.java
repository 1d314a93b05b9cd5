package com.mm.android.deviceaddmodule.openapi.data;

/**
 * Stand-in for the request/reply data class of the camera vendor's device-add module (no registry
 * serves it): a channel's picture orientation, "normal" or "reverse".
 */
public class FrameReverseStatusData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public String direction;
    }
}
