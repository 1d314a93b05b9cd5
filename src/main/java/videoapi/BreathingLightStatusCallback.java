package videoapi;

import com.mm.android.deviceaddmodule.openapi.data.BreathingLightStatusData;

/** Receives a device's status light setting. Errors arrive in onError. Both run on the main thread. */
public interface BreathingLightStatusCallback {
    /**
     * Called on the main thread, so views may be updated here directly.
     */
    void onBreathingLightStatus(BreathingLightStatusData.Response response);

    void onError(Throwable error);
}
