package videoapi;

/** Told when a device or channel is renamed. Errors arrive in onError. Both run on the main thread. */
public interface DeviceChangedCallback {
    /**
     * ApiCallback forwards this to its onSuccess by default.
     */
    void onDeviceChanged(boolean success);

    void onError(Throwable error);
}
