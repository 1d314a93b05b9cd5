package videoapi;

import com.syvoria.video.openapi.entity.DeviceAlarmParamData;

/** Receives a channel's motion detection settings. Errors arrive in onError. Both run on the main thread. */
public interface AlarmParamCallback {
    /**
     * Called on the main thread, so views may be updated here directly.
     */
    void onAlarmParam(DeviceAlarmParamData.Response response);

    void onError(Throwable error);
}
