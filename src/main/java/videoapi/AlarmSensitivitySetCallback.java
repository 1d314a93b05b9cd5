package videoapi;

/** Told when a channel's motion detection sensitivity is set. Errors arrive in onError. Both run on the main thread. */
public interface AlarmSensitivitySetCallback {
    /**
     * Called on the main thread, so views may be updated here directly.
     */
    void onAlarmSensitivitySet(boolean success);

    void onError(Throwable error);
}
