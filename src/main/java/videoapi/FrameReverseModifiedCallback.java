package videoapi;

/** Told when a channel's picture orientation is set. Errors arrive in onError. Both run on the main thread. */
public interface FrameReverseModifiedCallback {
    /**
     * Called on the main thread, so views may be updated here directly.
     */
    void onFrameReverseModified(boolean success);

    void onError(Throwable error);
}
