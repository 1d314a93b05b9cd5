/*
 * Drives MainActivity under Robolectric against local account and video-cloud servers to check how
 * cameras appear in the device list, how they open the live view, how adding or unbinding a camera
 * succeeds or fails, and how the panel's zones are mapped to camera channels. Each test first runs
 * startStandIns, which starts both servers, points the app at them through system properties and
 * seeds the saved video accounts; stop undoes all of it. The start, list, row, shown and tap
 * helpers lay the list out, find a row by its title and click it. The zone-mapping test also
 * brings up an MQTT broker, a panel and a cloud service, and stops them in its finally block.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvoria.mytertrais.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stubs.cloud.CloudService;
import stubs.keymaster.KeymasterServer;
import stubs.videocloud.VideoCloudServer;
import videoapi.ApiClient;

/**
 * The device list's video rows, adding and unbinding cameras and the panel's zone-to-camera
 * mapping, through MainActivity against the account server's and the video cloud's stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    /**
     * Video-cloud contents keyed by account token: token 1 holds a camera with one channel and a
     * recorder with channels 0 and 2, so three channels in all; tokens 2 and 3 hold no devices.
     * Single quotes become double quotes before the server reads it.
     */
    private static final String CLOUD = "{'tokens': {'video-token-1': {'devices': [{'deviceId': 'CAM1', 'name': 'Garden', 'deviceModel': 'IPC-C22E', 'catalog': 'IPC',"
            + " 'ability': '', 'channels': [{'channelId': '0', 'channelName': 'Garden'}]}, {'deviceId': 'NVR1', 'name': 'Attic', 'deviceModel': 'DHI-NVR4104-4KS2',"
            + " 'catalog': 'NVR', 'ability': '', 'channels': [{'channelId': '0', 'channelName': 'Entrance'}, {'channelId': '2', 'channelName': 'Garage'}]}]},"
            + " 'video-token-2': {'devices': []},"
            + " 'video-token-3': {'devices': []}}}";
    /**
     * Three owner accounts whose tokens match CLOUD; b is suspended, so the app has to take its
     * cameras from the saved preferences rather than the cloud.
     */
    private static final String ACCOUNTS = "{'email': 'a@example.com', 'kind': 'owner', 'token': 'video-token-1', 'phones': [{'accid': 'acc-a', 'status': 'owner'}]},"
            + "{'email': 'b@example.com', 'kind': 'owner', 'suspended': true, 'token': 'video-token-2', 'phones': [{'accid': 'acc-b', 'status': 'owner'}]},"
            + "{'email': 'c@example.com', 'kind': 'owner', 'token': 'video-token-3', 'phones': [{'accid': 'acc-c', 'status': 'owner'}]}";
    private KeymasterServer keymaster;
    private VideoCloudServer cloud;
    /**
     * Default SSL socket factory returned by trustStandIns, reinstalled in stop so later tests
     * start from the same default.
     */
    private SSLSocketFactory trusted;

    @Before
    public void startStandIns() throws Exception {
        trusted = VideoAccountTest.trustStandIns();
        // The server is opened on port 0, and the port it actually bound is read back through
        // getPort to build the host property.
        cloud = new VideoCloudServer(0, new StringReader(CLOUD.replace('\'', '"')));
        System.setProperty(ApiClient.HOST_PROPERTY, "http://127.0.0.1:" + cloud.getPort());
        // The keymaster's log goes to a discarded in-memory stream.
        keymaster = new KeymasterServer(0, new StringReader(("{'accounts': [" + ACCOUNTS + "]}").replace('\'', '"')), 600, new PrintStream(new java.io.ByteArrayOutputStream(), true));
        System.setProperty("keymaster.host", "https://127.0.0.1:" + keymaster.getPort());
        // as the app saved them at its last start: the suspended account's cameras come from there
        String stored = "";
        // Each entry is email prefix, device name, token index and saved devices JSON; only b's
        // entry carries a device, CAM2 "Porch".
        for (String account : new String[]{"a:acc-a:1:", "b:acc-b:2:{'deviceId': 'CAM2', 'name': 'Porch', 'deviceModel': 'IPC-A22E', 'account': 'b@example.com', 'channels': []}", "c:acc-c:3:"}) {
            // The limit of 4 keeps the JSON's own colons inside f[3]; "a:acc-a:1:" splits to a,
            // acc-a, 1 and an empty string, giving an empty devices array.
            String[] f = account.split(":", 4);
            // deviceType is set to the current epoch seconds plus 3600, an hour from now.
            stored += (stored.isEmpty() ? "" : ",") + "{'id': '" + f[0] + "@example.com', 'deviceName': '" + f[1] + "', 'deviceSerial': 'video-token-" + f[2]
                    + "', 'deviceType': " + (System.currentTimeMillis() / 1000 + 3600) + ", 'devices': [" + f[3] + "]}";
        }
        // commit writes synchronously, so the saved accounts are already in place when the app
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("device_video_accounts", ("{'emails': [" + stored + "]}").replace('\'', '"')).commit();
    }

    @After
    public void stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        System.clearProperty("keymaster.host");
        System.clearProperty(ApiClient.HOST_PROPERTY);
        keymaster.stop();
        cloud.stop();
    }

    /** Starts the app with the alarm device Home (its cached video configuration naming that master account). */
    private static MainActivity start(String master) throws InterruptedException {
        StartUpTest.storeDevice(0, "Home", "Unica", "Web", "127.0.0.1:8002");
        StartUpTest.prefs("device_data_0").edit().putString("remote_config_cache", "{\"cfg_file\": {\"master_video_account\": \"" + master + "\"}}").commit();
        MainActivity activity = StartUpTest.start();
        CloudTunnelTest.waitFor(() -> AppState.instance.stepIndex == -1 && AppState.instance.accounts.get(0).allDevices.size() > 0 && !AppState.instance.getAllDevices().isEmpty());
        StartUpTest.idle();
        return activity;
    }

    private static ListView list(MainActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        // A ListView creates its child rows only during layout, so it is measured and laid out at
        // a fixed size that is tall enough; without this getChildCount stays 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The device list's row with that title, or null; shown or not. */
    private static View row(MainActivity activity, String title) {
        // Returns the first laid-out row whose firstLine matches; rows past the 4000-pixel layout
        // would not be found.
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.firstLine)).getText().toString().equals(title)) return list.getChildAt(i);
        return null;
    }

    private static boolean shown(MainActivity activity, String title) {
        View row = row(activity, title);
        // row returns hidden rows too, such as those of a folded section, so visibility is checked
        // separately.
        return row != null && row.getVisibility() == View.VISIBLE;
    }

    private static void tap(MainActivity activity, String title) {
        ListView list = list(activity);
        View row = row(activity, title);
        // The position doubles as the item id in performItemClick.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
        StartUpTest.idle();
    }

    private static android.os.Bundle live(MainActivity activity) {
        // Arguments of the live-view fragment, which is looked up by its tag; this fails if that
        // fragment isn't present.
        return activity.getSupportFragmentManager().findFragmentByTag("mediaPlayOnlineFragment").getArguments();
    }

    @Test
    public void theListShowsEachAccountsCamerasUnderItsHeaderAndOpensTheirLiveView() throws Exception {
        // a first start saves the accounts (without label, state or index); the restart verifies them again
        start("c@example.com").finish();
        MainActivity activity = start("c@example.com");
        String header = activity.getString(R.string.titVideoAccount) + " a@example.com";
        assertTrue(shown(activity, "Home") && shown(activity, activity.getString(R.string.goToVideo)) && shown(activity, activity.getString(R.string.titVideoList)));
        // The video section starts folded: its account header and cameras exist as rows but are
        // not visible.
        assertFalse(shown(activity, header) || shown(activity, "Garden"));
        tap(activity, activity.getString(R.string.titVideoList));
        assertTrue(shown(activity, header) && shown(activity, "Garden") && shown(activity, "Attic") && shown(activity, "Porch"));
        assertEquals("EV-C12W", ((TextView) row(activity, "Garden").findViewById(R.id.secondLine)).getText().toString());

        // the panel's master account has no camera; the suspended account's cameras are those it saved
        tap(activity, activity.getString(R.string.goToVideo));
        // Master account c has no devices in CLOUD, so going to video only shows a toast.
        assertEquals(activity.getString(R.string.titNoVideoDevice), ShadowToast.getTextOfLatestToast());
        tap(activity, "Porch");
        // Porch belongs to the suspended account b, so tapping it shows the disabled message and
        // the page stays on the device list.
        assertEquals(activity.getString(R.string.tit_account_video) + " b@example.com: " + activity.getString(R.string.video_setup_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(Screen.DEVICE_LIST, AppState.currentPage);

        // Tapping the account header opens the live view for that account as a whole, not for one
        // camera.
        tap(activity, header);
        assertEquals(Screen.VIDEO_LIVE, AppState.currentPage);
        assertEquals("a@example.com", live(activity).getString("video_account"));
        activity.onBackPressed();
        StartUpTest.idle();
        tap(activity, "Garden");
        assertEquals(Screen.VIDEO_LIVE, AppState.currentPage);
        assertEquals("CAM1", live(activity).getString("video_device_sn"));
        assertEquals("video_device", live(activity).getString("coming_from"));
    }

    @Test
    public void aCameraThatCantBeAddedLeavesTheAccountsCamerasListed() throws Exception {
        MainActivity activity = start("");
        // the video cloud can't be reached while the camera is added
        cloud.stop();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        StartUpTest.idle();
        // The first dialog is declined with its negative button to reach the account choice; item
        // 0 then picks a.
        answer(DialogInterface.BUTTON_NEGATIVE);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        StartUpTest.idle();
        assertEquals("a@example.com", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Waits for the toast text that carries the connection error.
        CloudTunnelTest.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("refused"));
        // The failed add changes nothing: two devices, and 1 + 2 = 3 channels from the camera and
        // the recorder.
        assertEquals(2, AppState.instance.accounts.get(0).allDevices.size());
        assertEquals(3, AppState.instance.getChannels(0).size());
        tap(activity, activity.getString(R.string.titVideoList));
        assertTrue(shown(activity, "Garden") && shown(activity, "Attic"));
    }

    private static View find(View view, String text) {
        // Depth-first search in child order; contentEquals also matches styled CharSequence text,
        // and the first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        StartUpTest.idle();
    }

    @Test
    public void aCameraAddedThroughTheWizardIsListedUnderItsAccount() throws Exception {
        MainActivity activity = start("");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        StartUpTest.idle();
        answer(DialogInterface.BUTTON_NEGATIVE);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        StartUpTest.idle();
        assertEquals("c@example.com", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Account index 2 is c; once the cloud has bound the new camera the account holds exactly
        // one device and startup work is idle again.
        CloudTunnelTest.waitFor(() -> AppState.instance.accounts.get(2).allDevices.size() == 1 && AppState.instance.stepIndex == -1);
        // The serial comes from the cloud, so it is read back rather than assumed and then used as
        // the expected row title.
        String serial = AppState.instance.accounts.get(2).allDevices.get(0).deviceId;
        StartUpTest.idle();
        tap(activity, activity.getString(R.string.titVideoList));
        assertTrue(shown(activity, activity.getString(R.string.titVideoAccount) + " c@example.com") && shown(activity, serial));
    }

    @Test
    public void anUnboundCameraLeavesTheListAndARefusalIsShown() throws Exception {
        MainActivity activity = start("");
        tap(activity, activity.getString(R.string.titVideoList));
        row(activity, "Garden").findViewById(R.id.bDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The unbind runs asynchronously, so the test polls until Garden's row has gone.
        CloudTunnelTest.waitFor(() -> row(activity, "Garden") == null);
        assertTrue(shown(activity, "Attic"));

        // the recorder was unbound meanwhile from another phone: the cloud refuses, the app says why
        HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:" + cloud.getPort() + "/openapi/unBindDevice").openConnection();
        other.setDoOutput(true);
        try (OutputStream out = other.getOutputStream()) {
            out.write("{\"token\": \"video-token-1\", \"params\": {\"deviceId\": \"NVR1\"}}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, other.getResponseCode());
        row(activity, "Attic").findViewById(R.id.bDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The cloud's error text is shown unchanged as the toast.
        CloudTunnelTest.waitFor(() -> "The device NVR1 does not exist.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused unbind keeps the row in the list.
        assertTrue(shown(activity, "Attic"));
    }

    @Test
    public void zonesMappedToChannelsAreUploadedAndCachedWhenThePageIsLeft() throws Exception {
        CloudTunnelTest.startBrokerAndPanel();
        String phone = "PHONE" + System.nanoTime();
        CloudService service = new CloudService("ssl://127.0.0.1:" + CloudTunnelTest.brokerPort, new StringReader("{panels: [{system: 'CP-1001', otp: '482913',"
                + " users: {admin: 'secret'}, phones: ['" + phone + "'], video: null}]}"), "127.0.0.1", CloudTunnelTest.panel.getPort());
        try {
            MqttServiceHost.bind(RuntimeEnvironment.getApplication());
            System.setProperty("mqtt.broker", "ssl://127.0.0.1:" + CloudTunnelTest.brokerPort);
            StartUpTest.prefs("common_utils").edit().putString("unique_id", phone).commit();
            MainActivity activity = CloudTunnelTest.startWithCloudDevice();
            // Two devices means account a's camera and recorder have loaded.
            CloudTunnelTest.waitFor(() -> AppState.instance.stepIndex == -1 && AppState.instance.accounts.get(0).allDevices.size() == 2);
            activity.openDevice(0);
            CloudTunnelTest.waitFor(() -> AppState.currentPage == Screen.HOME && AppState.systemData.zones.size() > 0);
            find(activity.getWindow().getDecorView(), "Images").performClick();
            StartUpTest.idle();
            activity.findViewById(R.id.imageConfig).performClick();
            // Item 0 is chosen and confirmed to reach the zone-to-camera page.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals(Screen.ZONE_DEVICE_VIDEO_LIST, AppState.currentPage);

            // the recorder's channels are folded away: the row below it is the garden camera
            ListView cameras = list(activity);
            // Row 0 is the folded recorder, so row 1 is Garden.
            cameras.performItemClick(cameras.getChildAt(1), 1, 1);
            StartUpTest.idle();
            AlertDialog zones = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView zoneList = zones.getListView();
            zoneList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            zoneList.layout(0, 0, 480, 4000);
            // Dialog rows exist only after layout, so the zone list is measured first, as list
            // does for the page; the first zone's checkbox is then ticked.
            zoneList.getChildAt(0).findViewById(R.id.chkbox).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            // The mapped zone's name appears on the camera row's third line.
            assertEquals("Front door", ((TextView) list(activity).getChildAt(1).findViewById(R.id.thirdLine)).getText().toString());

            // Leaving the page both writes the mapping to the cached remote config and uploads it
            // to the panel, which the next checks verify.
            activity.onBackPressed();
            StartUpTest.idle();
            String cached = StartUpTest.prefs("device_data_0").getString("remote_config_cache", "");
            assertTrue(cached.contains("\"master_video_account\":\"a@example.com\"") && cached.contains("\"video_device_sn\":\"CAM1\""));
            // The upload is asynchronous, so the test polls the panel's stored video mapping.
            CloudTunnelTest.waitFor(() -> service.panel("CP-1001").video.toString().contains("CAM1"));
            assertTrue(service.panel("CP-1001").video.toString().contains("\"zone_id\":1,"));

            // a zone mapped to the recorder's second channel (id 2) shows there when the page opens again
            for (int visit = 0; visit < 2; visit++) {
                activity.findViewById(R.id.imageConfig).performClick();
                StartUpTest.idle();
                cameras = list(activity);
                cameras.performItemClick(cameras.getChildAt(0), 0, 0);
                StartUpTest.idle();
                if (visit == 1) break;
                cameras = list(activity);
                cameras.performItemClick(cameras.getChildAt(2), 2, 2);
                StartUpTest.idle();
                zoneList = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                zoneList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                zoneList.layout(0, 0, 480, 4000);
                zoneList.getChildAt(0).findViewById(R.id.chkbox).performClick();
                answer(DialogInterface.BUTTON_POSITIVE);
                activity.onBackPressed();
                StartUpTest.idle();
            }
            // With the recorder unfolded, row 2 is its Garage channel, and its third line shows
            // the zone saved on the first visit.
            assertEquals("Garage", ((TextView) list(activity).getChildAt(2).findViewById(R.id.firstLine)).getText().toString());
            assertEquals("Kitchen window", ((TextView) list(activity).getChildAt(2).findViewById(R.id.thirdLine)).getText().toString());
        } finally {
            // The finally block clears the broker property and stops the service and broker even
            // when an assertion fails, so later tests don't reach them.
            System.clearProperty("mqtt.broker");
            service.stop();
            CloudTunnelTest.stopBrokerAndPanel();
        }
    }
}
