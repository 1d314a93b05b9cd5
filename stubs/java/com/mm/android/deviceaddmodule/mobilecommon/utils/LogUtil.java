package com.mm.android.deviceaddmodule.mobilecommon.utils;

import android.util.Log;

/**
 * Stand-in for the camera vendor's device-add module class LogUtil, which no registry serves:
 * debug logging through android.util.Log.
 */
public class LogUtil {

    public static void debugLog(String tag, String msg) {
        Log.d(tag, msg);
    }
}
