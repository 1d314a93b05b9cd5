package com.lechange.opensdk.media;

/**
 * Stand-in for the camera vendor's streaming SDK class LCOpenSDK_ParamTalk, which no registry
 * serves: what a two-way talk is opened with. The stand-in talk moves no audio, so it keeps none
 * of the values.
 */
public class LCOpenSDK_ParamTalk {

    public LCOpenSDK_ParamTalk(String accessToken, String deviceId, int channelId, String psk, String playToken,
                               boolean isOpt, String talkType) {
    }
}
