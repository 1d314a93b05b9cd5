/*
 * Lets callers hand a host a DecodeResult with a Bundle, set its result Intent, finish it, and
 * reach its Handler, CameraManager and framing Rect.
 */
package scanner;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;

import camera.CameraManager;
import decode.DecodeResult;

public interface CaptureHost {

    /** Handles a decoded result. */
    void handleDecode(DecodeResult rawResult, Bundle bundle);
    void setResult(int returnScanResult, Intent obtain);
    void finish();
    Handler getHandler();
    CameraManager getCameraManager();
    Rect getFramingRect();
}
