package com.lechange.opensdk.media;

/**
 * Stand-in for the camera vendor's streaming SDK class LCOpenSDK_ParamReal, which no registry
 * serves: what a live stream is opened with. The stand-in play window keeps only what it shows.
 */
public class LCOpenSDK_ParamReal {
    final String deviceId;
    final int channelId, bateMode;

    /** bateMode 0 = HD, 1 = SD. */
    public LCOpenSDK_ParamReal(String accessToken, String deviceId, int channelId, String psk, String playToken,
                               int bateMode, boolean isOpt, boolean isOpenAudio, int imageSize) {
        this.deviceId = deviceId;
        this.channelId = channelId;
        this.bateMode = bateMode;
    }
}
