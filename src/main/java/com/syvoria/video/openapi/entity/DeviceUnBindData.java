package com.syvoria.video.openapi.entity;

/** Request to unbind a device from the account. */
public class DeviceUnBindData {
    /**
     * Created eagerly so callers only set deviceId before sending.
     */
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
    }
}
