/*
 * Drives MainActivity and CountDownActivity under Robolectric against local stub servers on
 * loopback ports, checking how tapped alarm and on-demand notifications are routed. Helpers store
 * devices and turn on auto-login through StartUpTest, build a tapped intent, follow the chain of
 * started activities from MainActivity to the countdown and back with toMain, and poll the main
 * looper with waitFor. The field main holds the MainActivity controller that countDown or a test
 * sets. closed reads that activity's private pendingNotification by reflection, so a countdown
 * counts as closed once that field is null. System properties set by a test are cleared in its
 * finally block or after the class.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.syvoria.common.ReverseChronometer;
import com.syvoria.mytertrais.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudService;
import stubs.keymaster.KeymasterServer;
import stubs.ondemand.OnDemandServer;
import stubs.panel.PanelServer;
import stubs.videocloud.VideoCloudServer;
import videoapi.ApiClient;

/** Alarm notifications and the on-demand countdown, through MainActivity and CountDownActivity. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Set by countDown or by a test that builds MainActivity itself; toMain, closed and chip read
     * it, so one of those must run first.
     */
    private ActivityController<MainActivity> main;

    /** Trusts the stand-ins' certificate, as the start command's javax.net.ssl.trustStore does. */
    @BeforeClass
    public static void trustTheStandIns() {
        // JSSE reads these properties process-wide, so the app's HTTPS calls to the local servers
        // pass certificate checks against this PKCS#12 store.
        System.setProperty("javax.net.ssl.trustStore", "stubs/certs/server.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * Clears both properties so later test classes in the same JVM run without this trust store.
     */
    @AfterClass
    public static void trustNoMore() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /**
     * Returns null when the activity holds no pending on-demand notification, which closed treats
     * as the countdown being closed; a renamed field makes getDeclaredField throw
     * NoSuchFieldException.
     */
    static Object pending(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("pendingNotification");
        field.setAccessible(true);
        return field.get(activity);
    }

    /** Signed in without a PIN, in a new app process. */
    static void autoLogin() {
        // Commits synchronously so MainActivity sees the flags when it is created; clearing the
        // static userList drops users an earlier test left in memory.
        StartUpTest.prefs("device_data_").edit().putBoolean("first_install", false).putBoolean("key_autologin", true).commit();
        AppState.userList.clear();
    }

    /** A tapped notification from source for MainActivity. */
    static Intent tapped(String source, String notificationId) {
        autoLogin();
        // The tests pair source with a device's keyCloudIdDevice; a notification_id starting with
        // #OD# carries the on-demand ID, IP, PO (port) and CP fields that countDown fills in.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("event_time", "13/12/2026 00:30:00")
                .putExtra("source", source).putExtra("intro", "Alarm").putExtra("body", "Zone 1").putExtra("notification_id", notificationId);
    }

    /** A tapped on-demand notification for slot 0's device, whose service is on port; returns the countdown. */
    ActivityController<CountDownActivity> countDown(int port) {
        // Slot 0 is a Lan device on loopback with cloud id X1, so the tap from X1 resolves to it.
        StartUpTest.storeDevice(0, "Home", "Unica", "Lan", "127.0.0.1");
        StartUpTest.prefs("device_data_0").edit().putString("keyCloudIdDevice", "X1").commit();
        // Event ID 7 and CP 42 match the keys the tests pass to addEvent and state; setup runs the
        // activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class, tapped("X1", "#OD# ID:7, IP:127.0.0.1, PO:" + port + ", CP:42")).setup();
        StartUpTest.idle();
        // MainActivity starts CountDownActivity rather than showing the countdown itself, so the
        // recorded intent is built into a real activity with the same extras.
        Intent countDownIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CountDownActivity.class.getName(), countDownIntent.getComponent().getClassName());
        return Robolectric.buildActivity(CountDownActivity.class, countDownIntent).setup();
    }

    /** Hands the running MainActivity the intent the app started for it, as Android does. */
    void toMain() {
        // newIntent hands the intent to the existing controller instead of building a second
        // MainActivity, so later assertions keep reading the same instance.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main.newIntent(next);
        StartUpTest.idle();
    }

    /** The countdown chip in MainActivity's action bar, if shown. */
    static View chip(View view) {
        // Depth-first search; isShown also needs every ancestor to be visible, so a chip in a
        // hidden action bar counts as absent and the method returns null.
        if (view instanceof ReverseChronometer && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = chip(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Lets tests read posted notifications by id and count them.
     */
    static ShadowNotificationManager statusBar() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Up to 200 rounds, each sleeping 50 ms of real time for server threads and advancing the
     * paused main looper 50 ms for posted callbacks, about 10 s in all; the final assertTrue fails
     * the test if done never held.
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    boolean closed() {
        // Wraps pending's checked exceptions so the method fits a BooleanSupplier for waitFor.
        try { return pending(main.get()) == null; } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Test
    public void onDemandNotificationCountsDownAndPanicSendsGoAndCloses() throws Exception {
        // Port 0 lets the server pick a free port, read back with getPort.
        OnDemandServer service = new OnDemandServer(0);
        try {
            service.addEvent("42", "7", 60, "cancel");
            CountDownActivity countDown = countDown(service.getPort()).get();
            assertNotNull(pending(main.get()));
            TextView counter = countDown.findViewById(R.id.labelCounter);
            // A digit in the counter means the service's first reply has arrived and the count is
            // running before panic is pressed.
            waitFor(() -> counter.getText().toString().matches(".*\\d.*"));
            countDown.findViewById(R.id.btnPanico).performClick();
            // Panic must both clear MainActivity's pendingNotification and leave the service's
            // state for event 7 at go.
            waitFor(this::closed);
            assertEquals("go", service.state("42", "7"));
        } finally {
            service.stop();
        }
    }

    @Test
    public void aCountdownStillWaitingAtItsEndAsksAgainUntilItIsClosed() throws Exception {
        OnDemandServer service = new OnDemandServer(0);
        try {
            service.addEvent("42", "7", 60, "go");
            ActivityController<CountDownActivity> countDown = countDown(service.getPort());
            TextView counter = countDown.get().findViewById(R.id.labelCounter);
            // The pattern needs a nonzero digit, so a counter still showing zeros does not pass.
            waitFor(() -> counter.getText().toString().matches(".*[1-9].*"));
            List<String> asked = new ArrayList<>();
            // Logs each Volley request for the on-demand path as it is queued, showing whether the
            // countdown asks the service again.
            AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("/mysicep/ondemand")) asked.add(request.getUrl());
            });
            // the phone's clock ends the count before the service's: it asks again, hears wait
            for (int i = 0; i < 70 && asked.isEmpty(); i++)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The second wait shows the repeated request got an answer that restarted the count.
            waitFor(() -> counter.getText().toString().matches(".*[1-9].*"));
            // Clears the log so only requests made after leaving are counted.
            asked.clear();
            // After back and destroy, three more seconds of looper time must queue no on-demand
            // request, so the repeat loop ends with the activity.
            countDown.get().onBackPressed();
            countDown.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(new ArrayList<String>(), asked);
        } finally {
            service.stop();
        }
    }

    @Test
    public void unreachableServiceClosesTheCountdownAndTheCloseReachesMainActivity() throws Exception {
        int port;
        // The socket is closed at once, leaving a port with nothing listening, so connections to
        // it are refused.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        CountDownActivity countDown = countDown(port).get();
        waitFor(this::closed);
        // Besides closing, the countdown shows the connError string below the counter.
        assertEquals(countDown.getString(R.string.connError), ((TextView) countDown.findViewById(R.id.labelBelowCounter)).getText().toString());
    }

    /** ProcessLifecycleOwner reports no start/stop under Robolectric here, so AppController's observer methods are called as it would. */
    @Test
    public void goingToTheBackgroundSchedulesTheCloseAndComingBackCancelsIt() throws Exception {
        // Same preference setup as autoLogin; no tapped intent, so MainActivity starts without a
        // notification.
        StartUpTest.prefs("device_data_").edit().putBoolean("first_install", false).putBoolean("key_autologin", true).commit();
        AppState.userList.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        StartUpTest.idle();
        // While in the foreground no close alarm is scheduled.
        assertNull(alarms.getNextScheduledAlarm());
        // The alarm scheduled on going to the background must be due more than 15 s after now.
        AppController.getInstance().stopped();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(alarms.getNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 15000);
        // started cancels the pending close alarm.
        AppController.getInstance().started();
        StartUpTest.idle();
        assertNull(alarms.getNextScheduledAlarm());
        AppController.getInstance().stopped();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Sends the alarm's PendingIntent directly; with no open session MainActivity does not
        // finish, and no alarm stays scheduled.
        alarms.getNextScheduledAlarm().operation.send();
        StartUpTest.idle();
        assertNull(alarms.getNextScheduledAlarm());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void alarmNotificationForAStoredDeviceOpensThatDeviceAndMarksIt() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // Slot 0, the current device, points at port 1; slot 1, cloud id X1, points at a free port
        // with no listener.
        StartUpTest.storeDevice(0, "Shop", "Unica", "Web", "127.0.0.1:1");
        StartUpTest.storeDevice(1, "Home", "Unica", "Web", "127.0.0.1:" + port);
        StartUpTest.prefs("device_data_1").edit().putString("keyCloudIdDevice", "X1").commit();
        AppState.deviceIndex = 0;
        // The tap from X1 must mark slot 1, not the current slot 0.
        Robolectric.buildActivity(MainActivity.class, tapped("X1", "41")).setup();
        StartUpTest.idle();
        assertTrue(StartUpTest.prefs("device_data_1").getBoolean("notification_mark", false));
        // the device is opened, here out of reach, and no connection outlives the case
        waitFor(() -> ShadowToast.showedToast("Unable to connect"));
    }

    @Test
    public void leavingTheCountdownPostsTheReminderAndTheChipReopensItWhoseCancelClosesAndRemovesTheChip() throws Exception {
        OnDemandServer service = new OnDemandServer(0);
        try {
            service.addEvent("42", "7", 60, "go");
            ActivityController<CountDownActivity> countDown = countDown(service.getPort());
            waitFor(() -> ((TextView) countDown.get().findViewById(R.id.labelCounter)).getText().toString().matches(".*\\d.*"));
            // Back, then pause and stop, posts reminder notification 1 whose text is the tapped
            // body.
            countDown.get().onBackPressed();
            countDown.pause().stop();
            assertEquals("Zone 1", statusBar().getNotification(1).extras.getString(Notification.EXTRA_TEXT));
            toMain();
            // The chip reopens CountDownActivity, and opening it removes notification 1.
            chip(main.get().getWindow().getDecorView()).performClick();
            Intent again = shadowOf(main.get()).getNextStartedActivity();
            CountDownActivity second = Robolectric.buildActivity(CountDownActivity.class, again).setup().get();
            assertNull(statusBar().getNotification(1));
            // Cancel on the reopened countdown closes the notification, leaves the event cancelled
            // at the service, and hides the chip.
            second.findViewById(R.id.btnCancel).performClick();
            waitFor(this::closed);
            assertEquals("cancelled", service.state("42", "7"));
            assertNull(chip(main.get().getWindow().getDecorView()));
        } finally {
            service.stop();
        }
    }

    @Test
    public void theCountdownsConnectActionOpensTheDevice() throws Exception {
        OnDemandServer service = new OnDemandServer(0);
        // A bare ServerSocket receives the device connection; accept only proves the app connects,
        // and the 10 s timeout makes a missing connection fail instead of hanging.
        ServerSocket panel = new ServerSocket(0);
        try {
            panel.setSoTimeout(10000);
            service.addEvent("42", "7", 60, "go");
            ActivityController<CountDownActivity> countDown = countDown(service.getPort());
            // Slot 0 is stored again as a Web device on the socket's port after the countdown is
            // built, so the connect action reaches it.
            StartUpTest.storeDevice(0, "Home", "Unica", "Web", "127.0.0.1:" + panel.getLocalPort());
            // The connect action finishes the countdown and starts MainActivity again, which opens
            // slot 0 once toMain delivers that intent.
            countDown.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_connect));
            assertTrue(countDown.get().isFinishing());
            toMain();
            panel.accept().close();
            // the connection thread ends here, so nothing it reports outlives the case
            main.get().taskFragment.stopConnectThread();
        } finally {
            panel.close();
            service.stop();
        }
    }

    @Test
    public void notificationsStillInTheStatusBarAreReplayedAtStart() throws Exception {
        ServerSocket panel = new ServerSocket(0);
        panel.setSoTimeout(10000);
        StartUpTest.storeDevice(0, "Home", "Unica", "Web", "127.0.0.1:" + panel.getLocalPort());
        StartUpTest.prefs("device_data_0").edit().putString("keyCloudIdDevice", "X1").commit();
        autoLogin();
        // Posts notification 1 for the X1 device before any MainActivity exists, so it is still in
        // the status bar at start.
        CountDownActivity.showNotification(RuntimeEnvironment.getApplication(), 1, 0, "X1", "41", "Zone 1", "Alarm", "13/12/2026 00:30:00", null, true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        StartUpTest.idle();
        // At start MainActivity takes every posted notification off the status bar and starts
        // itself with a replay intent, which toMain delivers.
        assertEquals(0, statusBar().size());
        toMain();
        // The replay marks slot 0 and opens it, which the accept below confirms.
        assertTrue(StartUpTest.prefs("device_data_0").getBoolean("notification_mark", false));
        panel.accept().close();
        // the connection thread ends here, so nothing it reports outlives the case
        main.get().taskFragment.stopConnectThread();
        panel.close();
    }

    @Test
    public void theBackgroundCloseDisconnectsAnOpenSessionAndFinishes() throws Exception {
        // The stored keyCode, with the user and password set after setup, lets openDevice log in
        // to the seeded PanelServer.
        PanelServer panel = new PanelServer(0, new FileReader("stubs/panel-seed.json"));
        try {
            StartUpTest.storeDevice(0, "Villa", "Unica", "Web", "127.0.0.1:" + panel.getPort());
            StartUpTest.prefs("device_data_0").edit().putString("keyCode", "1234").commit();
            autoLogin();
            main = Robolectric.buildActivity(MainActivity.class).setup();
            AppState.userList.set(0, "admin");
            AppState.passwords.set(0, "secret");
            main.get().openDevice(0);
            waitFor(() -> main.get().connectionState() == ConnectionState.isConnected);
            // With a session open, firing the close alarm finishes MainActivity and then
            // disconnects, unlike the idle case above.
            AppController.getInstance().stopped();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
            StartUpTest.idle();
            assertTrue(main.get().isFinishing());
            waitFor(() -> main.get().connectionState() == ConnectionState.isNotConnected);
        } finally {
            panel.stop();
        }
    }

    @Test
    public void aNotificationForAnUnknownSourceRemovesItFromTheCloud() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // Copies the broker config under target with its listener moved from 8883 to the free
        // port, leaving the checked-in file unchanged.
        File conf = new File("target/mosquitto-notify.conf");
        Files.write(conf.toPath(), new String(Files.readAllBytes(Paths.get("stubs/mosquitto/mosquitto.conf")), StandardCharsets.UTF_8)
                .replace("listener 8883", "listener " + port).getBytes(StandardCharsets.UTF_8));
        // Needs a mosquitto executable on PATH; its output goes to a log file, and the process is
        // destroyed in finally.
        Process broker = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true).redirectOutput(new File("target/mosquitto-notify.log")).start();
        CloudService[] cloud = new CloudService[1];
        try {
            // Waits until the broker accepts TCP connections on the port.
            waitFor(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (IOException e) { return false; } });
            // The cloud service knows system CP-9 with phone P1, and this phone's unique_id is set
            // to P1 below.
            cloud[0] = new CloudService("ssl://127.0.0.1:" + port, new StringReader("{panels: [{system: 'CP-9', phones: ['P1']}]}"), "127.0.0.1", 1);
            MqttServiceHost.bind(RuntimeEnvironment.getApplication());
            // Points the app's MQTT client at the local broker.
            System.setProperty("mqtt.broker", "ssl://127.0.0.1:" + port);
            StartUpTest.prefs("common_utils").edit().putString("unique_id", "P1").commit();
            Robolectric.buildActivity(MainActivity.class, tapped("CP-9", "41")).setup();
            // No stored device has CP-9 as cloud id, so the tap makes the app remove this phone
            // from that system in the cloud.
            waitFor(() -> cloud[0].panel("CP-9").phones.isEmpty());
        } finally {
            System.clearProperty("mqtt.broker");
            if (cloud[0] != null) cloud[0].stop();
            broker.destroy();
        }
    }

    @Test
    public void aZoneAlarmOpensTheMappedCamerasLiveViewThroughTheCachedVideoConfiguration() throws Exception {
        // The keymaster's single account token maps, in the video cloud, to camera CAM1 with
        // channel 0; the JSON is written with single quotes, then turned to double.
        KeymasterServer keymaster = new KeymasterServer(0, new StringReader("{'accounts': [{'email': 'a@example.com', 'kind': 'owner', 'token': 'video-token-1',"
                + " 'phones': [{'accid': 'acc-a', 'status': 'owner'}]}]}".replace('\'', '"')), 600, new PrintStream(new ByteArrayOutputStream()));
        VideoCloudServer cloud = new VideoCloudServer(0, new StringReader(("{'tokens': {'video-token-1': {'devices': [{'deviceId': 'CAM1', 'name': 'Garden',"
                + " 'deviceModel': 'IPC-C22E', 'catalog': 'IPC', 'ability': '', 'channels': [{'channelId': '0', 'channelName': 'Garden'}]}]}}}").replace('\'', '"')));
        try {
            // Both hosts point the app at the local keymaster and video cloud servers.
            System.setProperty("keymaster.host", "https://127.0.0.1:" + keymaster.getPort());
            System.setProperty(ApiClient.HOST_PROPERTY, "http://127.0.0.1:" + cloud.getPort());
            // The cached account's deviceType field holds a time one hour past now, in epoch
            // seconds.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("device_video_accounts", ("{'emails': [{'id': 'a@example.com',"
                    + " 'deviceName': 'acc-a', 'deviceSerial': 'video-token-1', 'deviceType': " + (System.currentTimeMillis() / 1000 + 3600) + "}]}").replace('\'', '"')).commit();
            StartUpTest.storeDevice(0, "Home", "Unica", "Web", "127.0.0.1:1");
            // The device's cached remote config names the master account and maps wired zone 3 to
            // CAM1 channel 0.
            StartUpTest.prefs("device_data_0").edit().putString("keyCloudIdDevice", "X1").putString("remote_config_cache", ("{'cfg_file': {'master_video_account': 'a@example.com',"
                    + " 'zone_video_mapping_array': [{'zone_id': 3, 'zone_type': 'wired', 'video_device_sn': 'CAM1', 'video_channel_id': 0}]}}").replace('\'', '"')).commit();
            // custom_data names wired zone 3, so the tap ends on the live view of that zone's
            // camera.
            main = Robolectric.buildActivity(MainActivity.class, tapped("X1", "41").putExtra("custom_data", "{\"zone_info\": {\"type\": \"wired\", \"index\": 3}}")).setup();
            waitFor(() -> AppState.currentPage == Screen.VIDEO_LIVE);
            // The live fragment's arguments carry the mapped serial, the channel under the key
            // channell_id, and notification as the origin.
            android.os.Bundle live = main.get().getSupportFragmentManager().findFragmentByTag("mediaPlayOnlineFragment").getArguments();
            assertEquals("CAM1", live.getString("video_device_sn"));
            assertEquals(0, live.getInt("channell_id"));
            assertEquals("notification", live.getString("coming_from"));
        } finally {
            System.clearProperty("keymaster.host");
            System.clearProperty(ApiClient.HOST_PROPERTY);
            keymaster.stop();
            cloud.stop();
        }
    }
}
