package com.mm.android.deviceaddmodule.mobilecommon.base;

import android.content.Intent;

/**
 * Stand-in for the camera vendor's device-add module interface IActivityResultDispatch, which no
 * registry serves: an activity that hands its activity results on to the listeners added to it.
 */
public interface IActivityResultDispatch {

    interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    void addOnActivityResultListener(OnActivityResultListener listener);

    void removeOnActivityResultListener(OnActivityResultListener listener);
}
