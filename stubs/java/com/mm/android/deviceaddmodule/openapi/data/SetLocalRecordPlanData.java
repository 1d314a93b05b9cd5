package com.mm.android.deviceaddmodule.openapi.data;

/**
 * Stand-in for the request data class of the camera vendor's device-add module (no registry serves
 * it): sets a channel's recording time span for the weekdays listed in period ("Monday, Tuesday").
 */
public class SetLocalRecordPlanData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
        public String beginTime;
        public String endTime;
        public String period;
    }
}
