package com.lechange.opensdk.listener;

/**
 * Stand-in for the camera vendor's streaming SDK class LCOpenSDK_TalkerListener, which no registry
 * serves: the two-way talk events. The stand-in LCOpenSDK_Talk reports onTalkResult; the audio
 * callbacks exist for the app's overrides (the stand-in moves no audio).
 */
public abstract class LCOpenSDK_TalkerListener {

    /** type 0 with error "4" means the talk is open. */
    public void onTalkResult(String error, int type) {
    }

    public void onTalkPlayReady() {
    }

    public void onAudioReceive(byte[] data, int length, int audioType, int sampleRate, int bitDepth) {
    }

    public void onAudioRecord(byte[] data, int length, int audioType, int sampleRate, int bitDepth) {
    }

    public void onDataLength(int length) {
    }
}
