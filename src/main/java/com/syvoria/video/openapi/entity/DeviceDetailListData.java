package com.syvoria.video.openapi.entity;

import java.util.ArrayList;
import java.util.List;

/** Reply of the video cloud's device list: one page of the account's devices and their channels. */
public class DeviceDetailListData {
    public static class Response {
        /**
         * null when the reply has no data object.
         */
        public ResponseData data;
    }

    public static class ResponseData {
        public int count;
        /**
         * Gson leaves this list, and a device's channels, null when the reply omits them. Check
         * for null before iterating.
         */
        public List<DeviceListBean> deviceList;

        public static class DeviceListBean {
            public String deviceId;
            public String name;
            public String deviceModel;
            public String catalog;
            public String ability;
            public String version;
            /** Set by the app: the video account the device belongs to. */
            public String account;
            public ArrayList<ChannelsBean> channels;

            public static class ChannelsBean {
                /** Set by the app from the owning device. */
                public String deviceId;
                public String channelId;
                public String channelName;
                public String ability;
            }
        }
    }
}
