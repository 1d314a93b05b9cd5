package timezoneapi;

import videoapi.DeviceChangedCallback;

/** A DeviceChangedCallback whose answer is named onSuccess. Both run on the main thread. */
public interface ApiCallback extends DeviceChangedCallback {
    void onSuccess(boolean success);

    /**
     * Lets an ApiCallback be passed wherever a DeviceChangedCallback is taken.
     */
    @Override
    default void onDeviceChanged(boolean success) {
        onSuccess(success);
    }
}
