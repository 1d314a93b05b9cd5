package videoapi;

import com.syvoria.video.openapi.entity.FormatSDCardData;

/** Receives the result of formatting a device's SD card. Errors arrive in onError. Both run on the main thread. */
public interface SdFormattedCallback {
    /**
     * Called on the main thread, so views may be updated here directly.
     */
    void onSdFormatted(FormatSDCardData.Response response);

    void onError(Throwable error);
}
