package com.lechange.opensdk.media;

/**
 * Stand-in for the camera vendor's streaming SDK class LCOpenSDK_ParamDeviceRecord, which no
 * registry serves: what a camera's recording is played with. The stand-in play window keeps only
 * what it shows.
 */
public class LCOpenSDK_ParamDeviceRecord {
    final String deviceId;
    final int channelId;
    final long beginTime;

    /** beginTime and endTime in ms since the epoch; fileId null plays by time. */
    public LCOpenSDK_ParamDeviceRecord(String accessToken, String deviceId, int channelId, String psk, String playToken,
                                       String fileId, long beginTime, long endTime, int offsetTime, int recordType, boolean isOpt) {
        this.deviceId = deviceId;
        this.channelId = channelId;
        this.beginTime = beginTime;
    }
}
