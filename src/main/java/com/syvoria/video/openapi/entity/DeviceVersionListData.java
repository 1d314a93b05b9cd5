/*
 * Carries one version-list request and its reply; a device with a pending upgrade has a non-null
 * upgradeInfo holding the target version and its description.
 */
package com.syvoria.video.openapi.entity;

import java.util.List;

/** Request (comma-separated device ids) and reply of the firmware versions and pending upgrades. */
public class DeviceVersionListData {
    public RequestData data = new RequestData();

    public static class RequestData {
        /**
         * Several ids share one comma-separated string, for example two devices as "id1,id2".
         */
        public String deviceIds;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public List<DeviceVersionListBean> deviceVersionList;

        public static class DeviceVersionListBean {
            public String version;
            /**
             * Private with only a getter, so code outside this class can read it but never set it.
             */
            private UpgradeInfo upgradeInfo;

            /** Null when the device runs the newest firmware. */
            public UpgradeInfo getUpgradeInfo() {
                return upgradeInfo;
            }

            public static class UpgradeInfo {
                private String version;
                private String description;

                public String getVersion() {
                    return version;
                }

                public String getDescription() {
                    return description;
                }
            }
        }
    }
}
