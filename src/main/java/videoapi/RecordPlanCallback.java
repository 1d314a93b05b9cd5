package videoapi;

/** Told when a channel's local recording plan is set. Errors arrive in onError. Both run on the main thread. */
public interface RecordPlanCallback {
    /**
     * Called on the main thread, so views may be updated here directly.
     */
    void onRecordPlanSet(boolean success);

    void onError(Throwable error);
}
