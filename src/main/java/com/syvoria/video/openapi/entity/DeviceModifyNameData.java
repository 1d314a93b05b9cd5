package com.syvoria.video.openapi.entity;

/** Request to rename a device (empty channelId) or one of its channels. */
public class DeviceModifyNameData {
    /**
     * Created eagerly so callers only fill in the fields before sending.
     */
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
        public String name;
    }
}
