package com.mm.android.deviceaddmodule;

import android.app.Application;

/**
 * Stand-in for the set-up parameters of the camera vendor's device-add module (no registry serves
 * it): the account token, the hosts and the application context handed to LCDeviceEngine.init.
 */
public class CommonParam {
    private String envirmentKeymaster;
    private String envirmentEasy4Ip;
    private Application context;
    private String token;

    public void setEnvirmentKeymaster(String envirmentKeymaster) {
        this.envirmentKeymaster = envirmentKeymaster;
    }

    /** The video cloud API host, with scheme. */
    public void setEnvirmentEasy4Ip(String envirmentEasy4Ip) {
        this.envirmentEasy4Ip = envirmentEasy4Ip;
    }

    public String getEnvirmentEasy4Ip() {
        return envirmentEasy4Ip;
    }

    public void setContext(Application context) {
        this.context = context;
    }

    public Application getContext() {
        return context;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
