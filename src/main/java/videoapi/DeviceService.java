package videoapi;

import com.syvoria.video.openapi.entity.DeviceDetailListData;

import java.util.Collections;

/** The video cloud's device list, 20 devices a page. */
public class DeviceService {
    /** page counts from 1; the reply's count is the account's total number of devices. */
    public void loadDeviceList(int page, ResponseCallback<DeviceDetailListData.Response> callback) {
        // Sends {"page": page} as params without a check, so 0 or negatives reach the server as
        // they are.
        ApiClient.getInstance().post("deviceList", Collections.singletonMap("page", page), DeviceDetailListData.Response.class,
                callback::onResponse, callback::onError);
    }
}
