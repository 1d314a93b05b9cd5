package com.mm.android.deviceaddmodule;

import android.app.Activity;
import android.widget.Toast;

import com.mm.android.deviceaddmodule.mobilecommon.eventbus.event.CommonEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;

import videoapi.ApiClient;

/**
 * Stand-in for the engine of the camera vendor's device-add module (no registry serves it). It
 * keeps the account token and hosts it is given; the video cloud client reads them from here.
 * addDevice stands in for the vendor's add-device wizard: with no camera to scan, it binds a new
 * camera with a fresh serial to the account through the video cloud, then posts the event the
 * wizard posts on success.
 */
public class LCDeviceEngine {
    private static LCDeviceEngine instance;
    public String accessToken;
    private CommonParam commonParam = new CommonParam();

    public static synchronized LCDeviceEngine newInstance() {
        if (instance == null) instance = new LCDeviceEngine();
        return instance;
    }

    public void init(CommonParam commonParam) {
        this.commonParam = commonParam;
        accessToken = commonParam.getToken();
    }

    public CommonParam getCommonParam() {
        return commonParam;
    }

    public void addDevice(final Activity activity) {
        String serial = "SN" + Long.toString(System.currentTimeMillis(), 36).toUpperCase();
        ApiClient.getInstance().post("bindDevice", Collections.singletonMap("deviceId", serial), Object.class,
                reply -> EventBus.getDefault().post(new CommonEvent(CommonEvent.DEVICE_ADD_SUCCESS_ACTION)),
                error -> Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show());
    }
}
