package videoapi;

import com.syvoria.video.openapi.entity.SdStatusData;

/** Receives a device's SD card status. Errors arrive in onError. Both run on the main thread. */
public interface SdStatusCallback {
    /**
     * Called on the main thread, so views may be updated here directly.
     */
    void onSdStatus(SdStatusData.Response response);

    void onError(Throwable error);
}
