package com.syvoria.video.openapi.entity;

/** Request to move a channel's pan/tilt head: operation 0 up, 1 down, 2 left, 3 right, 10 stop. */
public class ControlMovePTZData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
        /**
         * Sent as text, e.g. "10" to stop.
         */
        public String operation;
        public long duration;
    }
}
