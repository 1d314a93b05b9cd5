package com.mm.android.deviceaddmodule.openapi.data;

/**
 * Stand-in for the request data class of the camera vendor's device-add module (no registry serves
 * it): sets a channel's motion detection sensitivity (0-100) and threshold.
 */
public class SetDeviceAlarmSensitivityData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
        public int sensitive;
        public int threshold;
    }
}
