package api;

import com.syvoria.video.openapi.entity.ControlMovePTZData;

import videoapi.ApiClient;

/** Pan/tilt commands to a camera channel through the video cloud; fire and forget. */
public class PlaybackApi {
    public void controlMovePTZ(ControlMovePTZData data) {
        // Only data.data is sent, and no result comes back to the caller.
        ApiClient.getInstance().post("controlMovePTZ", data.data, Object.class, null, null);
    }
}
