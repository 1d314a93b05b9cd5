/*
 * Holds a restart request's device id and the reply's result string, which restartDevice passes on
 * unchanged.
 */
package com.syvoria.video.openapi.entity;

/** Request and reply of a device restart. */
public class RestartDeviceData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public String result;
    }
}
