package timezoneapi;

/** Told when a device's firmware upgrade has been started. Errors arrive in onError. Both run on the main thread. */
public interface UpgradeCallback {
    /**
     * Called on the main thread, so views may be updated here directly.
     */
    void onUpdateResult(boolean result);

    void onError(Throwable error);
}
