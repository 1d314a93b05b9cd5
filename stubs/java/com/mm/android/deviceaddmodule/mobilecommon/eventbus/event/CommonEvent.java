package com.mm.android.deviceaddmodule.mobilecommon.eventbus.event;

import android.os.Bundle;

/**
 * Stand-in for the camera vendor's device-add module class CommonEvent, which no registry serves:
 * an EventBus event with a code and a Bundle, exchanged between the device-add module and the app.
 */
public class CommonEvent extends BaseEvent {
    public static final String DEVICE_ADD_SUCCESS_ACTION = "device_add_success_action";
    public static final String DEVICE_GET_MODEL = "device_get_model";
    public static final String DEVICE_GET_MODEL_RES = "device_get_model_res";

    private Bundle bundle;

    public CommonEvent(String code) {
        super(code);
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
