package videoapi;

import com.syvoria.video.openapi.entity.DeviceVersionListData;

/** Receives devices' firmware versions and pending upgrades. Errors arrive in onError. Both run on the main thread. */
public interface VersionListCallback {
    /**
     * Called on the main thread, so views may be updated here directly.
     */
    void onVersionList(DeviceVersionListData.Response response);

    void onError(Throwable error);
}
