package videoapi;

import com.syvoria.video.openapi.entity.LocalRecordPlanData;

/** Receives a channel's local recording plan. Errors arrive in onError. Both run on the main thread. */
public interface LocalRecordPlanCallback {
    /**
     * Called on the main thread, so views may be updated here directly.
     */
    void onLocalRecordPlan(LocalRecordPlanData.Response response);

    void onError(Throwable error);
}
