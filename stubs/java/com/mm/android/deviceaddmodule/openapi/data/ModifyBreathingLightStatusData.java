package com.mm.android.deviceaddmodule.openapi.data;

/**
 * Stand-in for the request data class of the camera vendor's device-add module (no registry serves
 * it): switches a device's status light "on" or "off".
 */
public class ModifyBreathingLightStatusData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String status;
    }
}
