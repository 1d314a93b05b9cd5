package videoapi;

/** Told when a device's status light is switched. Errors arrive in onError. Both run on the main thread. */
public interface BreathingLightModifiedCallback {
    /**
     * Called on the main thread, so views may be updated here directly.
     */
    void onBreathingLightModified(boolean success);

    void onError(Throwable error);
}
