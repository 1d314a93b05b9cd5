package videoapi;

import com.syvoria.video.openapi.entity.DeviceStorageData;

/** Receives a device's SD card usage. Errors arrive in onError. Both run on the main thread. */
public interface StorageInfoCallback {
    /**
     * Called on the main thread, so views may be updated here directly.
     */
    void onStorageInfo(DeviceStorageData.Response response);

    void onError(Throwable error);
}
