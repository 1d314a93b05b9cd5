/*
 * Runs the video cloud client against a local VideoCloudServer seeded from a JSON file. Before
 * each test it starts the server, points ApiClient at it through a system property and installs a
 * token through LCDeviceEngine. Requests go out through the TimeZoneService or the device service,
 * all with one shared Collector. The Collector's callbacks put each result or error on a queue,
 * and next() runs the Robolectric main looper until one appears. Each test reads one answer per
 * request before sending the next, so the queue stays in step with the calls.
 */
package videoapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mm.android.deviceaddmodule.CommonParam;
import com.mm.android.deviceaddmodule.LCDeviceEngine;
import com.mm.android.deviceaddmodule.openapi.data.BreathingLightStatusData;
import com.mm.android.deviceaddmodule.openapi.data.ModifyBreathingLightStatusData;
import com.mm.android.deviceaddmodule.openapi.data.SetDeviceAlarmSensitivityData;
import com.mm.android.deviceaddmodule.openapi.data.SetLocalRecordPlanData;
import com.syvoria.unica.TimeZoneService;
import com.syvoria.video.openapi.entity.DeviceAlarmParamData;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.openapi.entity.DeviceModifyNameData;
import com.syvoria.video.openapi.entity.DeviceUnBindData;
import com.syvoria.video.openapi.entity.LocalRecordPlanData;
import com.syvoria.video.openapi.entity.SdStatusData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;

import api.ApiListener;
import stubs.videocloud.VideoCloudServer;
import timezoneapi.ApiCallback;

/**
 * The video cloud client against the stand-in server, seeded from stubs/videocloud-seed.json.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * Device ids in the seed; page 1 of the device list has the camera first and the recorder
     * second.
     */
    private static final String CAMERA = "5K0A1B2CAZ00001";
    private static final String RECORDER = "6M0B3C4DNV00002";
    /**
     * Only Collector.answer fills this, and each next() takes one item, so an answer left unread
     * would be taken by the following step instead.
     */
    private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private final TimeZoneService service = ApiClient.getInstance().getService();
    private VideoCloudServer server;

    /** Collects every answer and error; all of them must arrive on the main thread. */
    private class Collector implements ApiCallback, ApiListener, SdStatusCallback, BreathingLightModifiedCallback,
            BreathingLightStatusCallback, RecordPlanCallback, LocalRecordPlanCallback, AlarmSensitivitySetCallback,
            AlarmParamCallback, ResponseCallback<DeviceDetailListData.Response> {
        private void answer(Object value) {
            // On any other thread this throws before the value is queued, so next() times out with
            // null and the test's assertEquals fails.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answers.add(value);
        }

        public void onSuccess(boolean success) { answer(success); }
        public void onRefreshRequested(boolean force) { answer(force); }
        /**
         * Only the status string is queued, so tests compare it directly with values such as
         * "off".
         */
        public void onSdStatus(SdStatusData.Response response) { answer(response.data.status); }
        public void onBreathingLightModified(boolean success) { answer(success); }
        public void onBreathingLightStatus(BreathingLightStatusData.Response response) { answer(response.data.status); }
        public void onRecordPlanSet(boolean success) { answer(success); }
        /**
         * The data part is queued, so callers cast next() to the matching ResponseData type.
         */
        public void onLocalRecordPlan(LocalRecordPlanData.Response response) { answer(response.data); }
        public void onAlarmSensitivitySet(boolean success) { answer(success); }
        public void onAlarmParam(DeviceAlarmParamData.Response response) { answer(response.data); }
        public void onResponse(DeviceDetailListData.Response response) { answer(response.data); }
        /**
         * Errors share the queue, so a failed call fails the test's comparison or cast instead of
         * hanging it.
         */
        public void onError(Throwable error) { answer(error); }
    }

    private final Collector collector = new Collector();

    @Before
    public void startServer() throws Exception {
        // The path is relative to the working directory, and the reader is closed as soon as the
        // constructor returns.
        try (Reader seed = Files.newBufferedReader(Paths.get("stubs/videocloud-seed.json"))) {
            // Port 0; the port actually used is read back through getPort() to build the host URL.
            server = new VideoCloudServer(0, seed);
        }
        // Must be set before any request; stopServer clears it so it does not carry over into
        // other tests.
        System.setProperty(ApiClient.HOST_PROPERTY, "http://127.0.0.1:" + server.getPort());
        // anUnknownTokenReachesOnErrorWithTheServersReason replaces this token after setup.
        useToken("video-token-1");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ApiClient.HOST_PROPERTY);
    }

    private static void useToken(String token) {
        CommonParam param = new CommonParam();
        param.setToken(token);
        LCDeviceEngine.newInstance().init(param);
    }

    /** The next answer, once the background call has posted it to the main looper. */
    private Object next() throws InterruptedException {
        // Up to 500 rounds of idle plus a 10 ms sleep, about 5 s in all; if nothing arrives,
        // poll() returns null.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            // Runs the callbacks that the background call has posted to the main looper, which is
            // where Collector.answer is reached.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answers.poll();
    }

    private DeviceDetailListData.ResponseData list(int page) throws InterruptedException {
        ApiClient.getInstance().getDeviceService().loadDeviceList(page, collector);
        // If an error was queued instead, this cast throws ClassCastException.
        return (DeviceDetailListData.ResponseData) next();
    }

    @Test
    public void listsTheAccountsDevicesAndChannelsByPage() throws Exception {
        DeviceDetailListData.ResponseData first = list(1);
        // Both seeded devices fit on page 1, so page 2 below comes back with an empty device list.
        assertEquals(2, first.count);
        assertEquals("Garden", first.deviceList.get(0).name);
        DeviceDetailListData.ResponseData.DeviceListBean recorder = first.deviceList.get(1);
        assertEquals("NVR", recorder.catalog);
        assertEquals(4, recorder.channels.size());
        assertEquals("Garage", recorder.channels.get(1).channelName);
        assertEquals(0, list(2).deviceList.size());
    }

    @Test
    public void renamesADeviceAndAChannel() throws Exception {
        DeviceModifyNameData device = new DeviceModifyNameData();
        device.data.deviceId = CAMERA;
        // An empty channel id renames the device itself; the second request, with channel "2",
        // renames one of the recorder's channels.
        device.data.channelId = "";
        device.data.name = "Porch";
        service.modifyDeviceName(device, collector);
        assertEquals(true, next());
        DeviceModifyNameData channel = new DeviceModifyNameData();
        channel.data.deviceId = RECORDER;
        channel.data.channelId = "2";
        channel.data.name = "Pool";
        service.modifyDeviceName(channel, collector);
        assertEquals(true, next());

        DeviceDetailListData.ResponseData devices = list(1);
        assertEquals("Porch", devices.deviceList.get(0).name);
        // Channel "2" is at index 2 of the recorder's channels, right after "Garage" at index 1.
        assertEquals("Pool", devices.deviceList.get(1).channels.get(2).channelName);
    }

    @Test
    public void readsBackTheSettingsItWrites() throws Exception {
        ModifyBreathingLightStatusData light = new ModifyBreathingLightStatusData();
        light.data.deviceId = CAMERA;
        light.data.status = "off";
        service.modifyBreathingLightStatus(light, collector);
        assertEquals(true, next());
        BreathingLightStatusData lightInfo = new BreathingLightStatusData();
        lightInfo.data.deviceId = CAMERA;
        service.getBreathingLightStatus(lightInfo, collector);
        assertEquals("off", next());

        SetLocalRecordPlanData plan = new SetLocalRecordPlanData();
        plan.data.deviceId = CAMERA;
        plan.data.channelId = "0";
        plan.data.beginTime = "00:00:00";
        plan.data.endTime = "00:00:00";
        // All seven days are listed, so the plan read back below holds 7 rules; rule 6 keeps the
        // end time written here.
        plan.data.period = "Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday";
        service.setRecordPlan(plan, collector);
        assertEquals(true, next());
        LocalRecordPlanData planInfo = new LocalRecordPlanData();
        planInfo.data.deviceId = CAMERA;
        planInfo.data.channelId = "0";
        service.getLocalRecordPlan(planInfo, collector);
        LocalRecordPlanData.ResponseData rules = (LocalRecordPlanData.ResponseData) next();
        assertEquals(7, rules.rules.size());
        assertEquals("00:00:00", rules.rules.get(6).endTime);

        SetDeviceAlarmSensitivityData sensitivity = new SetDeviceAlarmSensitivityData();
        sensitivity.data.deviceId = CAMERA;
        sensitivity.data.channelId = "0";
        sensitivity.data.sensitive = 80;
        sensitivity.data.threshold = 50;
        service.setDeviceAlarmSensitivity(sensitivity, collector);
        assertEquals(true, next());
        DeviceAlarmParamData alarmInfo = new DeviceAlarmParamData();
        alarmInfo.data.deviceId = CAMERA;
        alarmInfo.data.channelId = "0";
        service.getAlarmParam(alarmInfo, collector);
        // Only the sensitivity is read back; the threshold of 50 is not checked.
        assertEquals(80, ((DeviceAlarmParamData.ResponseData) next()).sensitive);
    }

    @Test
    public void unbindingAsksForARefreshAndDropsTheDevice() throws Exception {
        DeviceUnBindData unbind = new DeviceUnBindData();
        unbind.data.deviceId = RECORDER;
        service.unbindDevice(unbind, collector);
        assertEquals(true, next());
        DeviceDetailListData.ResponseData devices = list(1);
        // The count drops from 2 to 1, and the camera is left in first place.
        assertEquals(1, devices.count);
        assertEquals(CAMERA, devices.deviceList.get(0).deviceId);
    }

    @Test
    public void anUnknownTokenReachesOnErrorWithTheServersReason() throws Exception {
        useToken("expired-token");
        SdStatusData sd = new SdStatusData();
        sd.data.deviceId = CAMERA;
        service.getSdStatus(sd, collector);
        // The server's reason text arrives as the Throwable's message through onError.
        assertEquals("The token is invalid.", ((Throwable) next()).getMessage());
    }
}
