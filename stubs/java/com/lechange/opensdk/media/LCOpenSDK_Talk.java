package com.lechange.opensdk.media;

import android.os.Handler;
import android.os.Looper;

import com.lechange.opensdk.listener.LCOpenSDK_TalkerListener;

/**
 * Stand-in for the camera vendor's streaming SDK class LCOpenSDK_Talk (two-way audio with a
 * camera), which no registry serves. No audio is moved: playTalk opens a talk session and reports
 * it open ("4", type 0) on the main thread to the listener set then; stopTalk ends it, and a
 * result not yet delivered is then dropped.
 */
public class LCOpenSDK_Talk {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static LCOpenSDK_TalkerListener listener;
    private static LCOpenSDK_ParamTalk talk;

    public static synchronized void setListener(LCOpenSDK_TalkerListener talkerListener) {
        listener = talkerListener;
    }

    public static synchronized void playTalk(final LCOpenSDK_ParamTalk param) {
        talk = param;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                LCOpenSDK_TalkerListener l;
                synchronized (LCOpenSDK_Talk.class) {
                    if (talk != param || listener == null)
                        return;
                    l = listener;
                }
                l.onTalkResult("4", 0);
            }
        });
    }

    public static synchronized void stopTalk() {
        talk = null;
    }
}
