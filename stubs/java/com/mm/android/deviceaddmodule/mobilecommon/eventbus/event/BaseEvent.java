package com.mm.android.deviceaddmodule.mobilecommon.eventbus.event;

/**
 * Stand-in for the camera vendor's device-add module class BaseEvent, which no registry serves:
 * an EventBus event named by a code.
 */
public class BaseEvent {
    private final String code;

    public BaseEvent(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
