package videoapi;

import com.syvoria.video.openapi.entity.RestartDeviceData;

/** Receives the result of a device restart. Errors arrive in onError. Both run on the main thread. */
public interface RestartDeviceCallback {
    /**
     * Called on the main thread, so views may be updated here directly.
     */
    void onRestartDevice(RestartDeviceData.Response response);

    void onError(Throwable error);
}
