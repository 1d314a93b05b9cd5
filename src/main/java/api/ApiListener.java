package api;

/** Told when a device has been unbound, so the device list must be reloaded. Errors arrive in onError. Both run on the main thread. */
public interface ApiListener {
    /**
     * Implementations reload the device list here, on the main thread.
     */
    void onRefreshRequested(boolean force);

    void onError(Throwable error);
}
