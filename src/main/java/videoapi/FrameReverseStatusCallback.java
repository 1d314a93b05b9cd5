package videoapi;

import com.mm.android.deviceaddmodule.openapi.data.FrameReverseStatusData;

/** Receives a channel's picture orientation. Errors arrive in onError. Both run on the main thread. */
public interface FrameReverseStatusCallback {
    /**
     * Called on the main thread, so views may be updated here directly.
     */
    void onFrameReverseStatus(FrameReverseStatusData.Response response);

    void onError(Throwable error);
}
