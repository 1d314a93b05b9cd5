/*
 * Runs MainActivity under Robolectric against real network peers (an MQTT broker process, a panel
 * server, and per test a cloud service or a relay server) and checks Cloud registration,
 * connection, OTP, deletion, video configuration, push options and relay import end to end. Class
 * setup picks a free port, starts mosquitto with a config rewritten to that port, waits until it
 * accepts connections, then starts one panel server shared by all tests and sets a JVM-wide trust
 * store. Before each test this install's random id and the broker URL are stored; the test then
 * starts its own cloud or relay server, which teardown stops. Replies arrive on network threads,
 * so tests poll with waitFor, which advances the main looper between checks.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syvoria.mytertrais.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.net.model.ServerRequest2;
import app.net.model.ServerResponse2;
import stubs.cloud.CloudService;
import stubs.panel.PanelServer;
import stubs.relay.RelayServer;

/**
 * Cloud devices (MQTT through mosquitto to the cloud service's stand-in, then its TLS tunnel to
 * the stand-in panel) and Tunnel devices (the relay's stand-in), through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTunnelTest {
    /**
     * Broker process shared by every test of the class; destroyed and awaited in class teardown.
     */
    private static Process broker;
    /**
     * Chosen by the OS through a ServerSocket on port 0 that is closed again before the broker
     * binds the same port.
     */
    static int brokerPort;
    /**
     * Shared panel server; the cloud service and the relay both forward their tunnels to its port.
     */
    static PanelServer panel;
    /** This install's id (Paho's service handle includes it: one per test keeps the tests apart). */
    private final String phone = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    /**
     * Per test and null unless the test called startCloud, which is why teardown checks it before
     * stopping.
     */
    private CloudService cloud;
    private RelayServer relay;

    @BeforeClass
    public static void startBrokerAndPanel() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            brokerPort = free.getLocalPort();
        }
        File conf = new File("target/mosquitto-test.conf");
        // Copies the broker config, changing only the text "listener 8883" to the free port; the
        // copy goes under target so the checked-in file stays unchanged.
        Files.write(conf.toPath(), new String(Files.readAllBytes(Paths.get("stubs/mosquitto/mosquitto.conf")), StandardCharsets.UTF_8)
                .replace("listener 8883", "listener " + brokerPort).getBytes(StandardCharsets.UTF_8));
        // Broker output and errors both go to a log file under target.
        broker = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true).redirectOutput(new File("target/mosquitto-test.log")).start();
        // no main looper here yet: wait for the broker with plain sleeps
        for (int i = 0; i < 200; i++) {
            // At most 200 tries 50 ms apart, about 10 s; the first accepted connection ends the
            // loop, and if none is accepted the loop simply ends without an error.
            try (Socket s = new Socket("127.0.0.1", brokerPort)) {
                break;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        try (Reader seed = new FileReader("stubs/panel-seed.json")) {
            // Port 0 again lets the OS choose; later code reads the real port through
            // panel.getPort().
            panel = new PanelServer(0, seed);
        }
        // JVM-wide trust store for the TLS connections the tests open; cleared again in class
        // teardown.
        System.setProperty("javax.net.ssl.trustStore", "stubs/relay/trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stopBrokerAndPanel() throws Exception {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        panel.stop();
        broker.destroy();
        broker.waitFor();
    }

    @Before
    public void host() {
        MqttServiceHost.bind(RuntimeEnvironment.getApplication());
        // Broker URL the app reads; withoutTheBroker overrides it with a port nothing listens on.
        System.setProperty("mqtt.broker", "ssl://127.0.0.1:" + brokerPort);
        // Stores the same id that startCloud writes into a panel's phones list, so the cloud can
        // match this install.
        prefs("common_utils").edit().putString("unique_id", phone).commit();
        // These static lists outlive a test in the same JVM; clearing them keeps one test's
        // credentials out of the next.
        AppState.userList.clear();
        AppState.passwords.clear();
    }

    @After
    public void stopStandIns() throws Exception {
        System.clearProperty("mqtt.broker");
        // Not every test starts a cloud or relay, so each is stopped only if it was created.
        if (cloud != null) cloud.stop();
        if (relay != null) relay.stop();
    }

    /** The cloud service with panel CP-1001 (code 482913, admin/secret), bound to this phone or not. */
    private void startCloud(boolean bound, String video) throws Exception {
        // Seed in lenient JSON with single quotes; bound=true puts the phone id into phones,
        // otherwise phones is empty. video is pasted in as raw text, e.g. video "null" gives
        // "video: null" and an object literal gives the panel a video configuration.
        cloud = new CloudService("ssl://127.0.0.1:" + brokerPort, new StringReader("{panels: [{system: 'CP-1001', otp: '482913', users: {admin: 'secret'}, phones: ["
                + (bound ? "'" + phone + "'" : "") + "], video: " + video + "}]}"), "127.0.0.1", panel.getPort());
    }

    private void startRelay() throws Exception {
        try (Reader seed = new FileReader("stubs/relay-seed.json")) {
            relay = new RelayServer(0, seed, "127.0.0.1", panel.getPort());
        }
        // Session, relay address and user id the app uses when it starts; aRefusedSession later
        // overwrites the session with "expired", and the import tests check that startup replaces
        // it.
        prefs("device_data_").edit().putString("uid", "mario").putString("mvsNetSid", "9f2c41d07a").putString("ipco", "127.0.0.1:" + relay.getPort()).commit();
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until done (the network answers on other threads), at most 20 s. */
    static void waitFor(BooleanSupplier done) {
        // Up to 400 rounds; each advances the main looper's clock 50 ms and then sleeps 50 ms of
        // real time so the network threads can answer.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        // Checked once more after the last round; the message carries the latest toast, where the
        // app shows its errors.
        if (!done.getAsBoolean()) throw new AssertionError("not done; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    static MainActivity start() {
        // setup() runs create, start and resume; the 100 ms idle lets work posted during startup
        // run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /**
     * A registered Cloud device in slot 0 (its notification options sent at an earlier start),
     * signed in as admin/secret (what its token gives).
     */
    static MainActivity startWithCloudDevice() {
        // Slot 0 as a Cloud device whose cloud id, CP-1001, is the panel startCloud seeds.
        prefs("device_data_0").edit().putString("keyDeviceName", "Home").putString("keyModel", "Unica").putString("keyCommunication", "Cloud")
                .putString("keyCode", "1234").putString("keyCloudIdDevice", "CP-1001").commit();
        // Left out when a test has set new_app_fcm_token, so that test can watch
        // set_sound_notification appear only after the app sends the options.
        if (!prefs("device_data_").getBoolean("new_app_fcm_token", false)) prefs("device_data_").edit().putBoolean("set_sound_notification", false).commit();
        MainActivity activity = start();
        // set(0) needs an element at index 0, which start() creates from the stored slot, so
        // credentials go in only after start.
        AppState.userList.set(0, "admin");
        AppState.passwords.set(0, "secret");
        return activity;
    }

    static View row(MainActivity activity, int id) {
        ListView list = activity.findViewById(android.R.id.list);
        // The ListView creates no rows until measured and laid out; 480x800 is enough for the
        // first row to exist as child 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0).findViewById(id);
    }

    /** Adds a Cloud device as a user does and answers the code prompt with otp. */
    private MainActivity addCloudDevice(String otp) {
        MainActivity activity = start();
        activity.openNewAlarmDevice();
        // Idles so the device editor opened by openNewAlarmDevice is in place before its fields
        // are written.
        shadowOf(Looper.getMainLooper()).idle();
        // one field after the other, as the user fills them in (a model change clears the communication)
        String[] fields = {"keyDeviceName", "Home", "keyModel", "Unica", "keyCommunication", "Cloud", "keyCode", "1234", "keyUser", "admin", "keyPassword", "secret"};
        for (int i = 0; i < fields.length; i += 2) prefs("device_data_0").edit().putString(fields[i], fields[i + 1]).commit();
        // Saving a Cloud device shows a prompt for the cloud code instead of finishing; its title
        // is checked below.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.sumOTP), shadowOf(prompt).getTitle().toString());
        ((EditText) shadowOf(prompt).getView()).setText(otp);
        // Sends the entered code to the cloud; the answer arrives later on another thread, so
        // callers wait for its effects.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }

    @Test
    public void registeringACloudDeviceWithItsCodeStoresTheCloudId() throws Exception {
        startCloud(false, "null");
        MainActivity activity = addCloudDevice("482913");
        // The stored cloud id appears once the cloud accepts the code.
        waitFor(() -> prefs("device_data_0").getString("keyCloudIdDevice", "").equals("CP-1001"));
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.registrationCloudOk)));
        assertTrue(cloud.panel("CP-1001").phones.contains(phone));
        assertEquals("admin", AppState.userList.get(0));
        // Registration leaves a non-empty token in the slot alongside the in-memory user name
        // checked above.
        assertTrue(prefs("device_data_0").getString("token", "").length() > 0);
    }

    @Test
    public void aWrongCodeGetsTheCloudsMessageAndRegistersNothing() throws Exception {
        startCloud(false, "null");
        MainActivity activity = addCloudDevice("111111");
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.err_cloud_invalid_otp)));
        // The empty default shows that no cloud id was stored.
        assertEquals("", prefs("device_data_0").getString("keyCloudIdDevice", ""));
        assertTrue(cloud.panel("CP-1001").phones.isEmpty());
    }

    @Test
    public void aCloudDeviceConnectsThroughTheTunnelRunsPanelJobsAndDisconnectClosesIt() throws Exception {
        startCloud(true, "null");
        MainActivity activity = startWithCloudDevice();
        activity.openDevice(0);
        waitFor(() -> AppState.currentPage == Screen.HOME);
        assertEquals(ConnectionMode.DEVICE_CLOUD, AppState.connect.connectionMode);
        assertEquals("Office", AppState.systemData.areas[2].name);
        assertEquals(SystemData.AreaStatus.AREA_ARMED, AppState.systemData.areas[2].status);

        // armArea reads its request from these two fields; the wait below expects order "3" to act
        // on areas[2] and value "0" to disarm it.
        AppState.connect.ReqOrder = "3";
        AppState.connect.ReqValue = "0";
        AppState.connect.armArea();
        waitFor(() -> AppState.systemData.areas[2].status == SystemData.AreaStatus.AREA_DISARMED);

        // For a connected Cloud device keyIP holds the local tunnel endpoint as host:port; the
        // part after ':' is the port probed below.
        String tunnel = prefs("device_data_0").getString("keyIP", "");
        activity.disconnectCurrentDevice();
        // Done once a connection to that port is refused, meaning the tunnel's listener has
        // closed.
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", Integer.parseInt(tunnel.split(":")[1]))) {
                return false;
            } catch (Exception e) {
                return true;
            }
        });
        assertEquals(ConnectionState.isNotConnected, activity.connectionState());
    }

    @Test
    public void theOtpButtonAsksTheCloudForANewCodeAndShowsIt() throws Exception {
        startCloud(true, "null");
        MainActivity activity = startWithCloudDevice();
        row(activity, R.id.bOTP).performClick();
        // Waits for both a new code on the cloud side and a dialog whose message ends with that
        // same code.
        waitFor(() -> cloud.panel("CP-1001").otp != null && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().endsWith(cloud.panel("CP-1001").otp));
        // The shown code must be a fresh one, not the seeded 482913.
        assertFalse(cloud.panel("CP-1001").otp.equals("482913"));
    }

    @Test
    public void deletingACloudDeviceRemovesItFromTheCloud() throws Exception {
        startCloud(true, "null");
        MainActivity activity = startWithCloudDevice();
        row(activity, R.id.bDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> cloud.panel("CP-1001").phones.isEmpty());
        assertTrue(prefs("device_data_0").getAll().isEmpty());
    }

    @Test
    public void theVideoConfigurationIsDownloadedOnConnectAndUploadedOnChange() throws Exception {
        startCloud(true, "{master_video_account: 'acc1', zone_video_mapping_array: [{zone_id: 105, zone_type: 'wired', video_device_sn: 'SN1', video_channel_id: 0}]}");
        MainActivity activity = startWithCloudDevice();
        activity.openDevice(0);
        // The downloaded configuration is kept as JSON under remote_config_cache in the device's
        // slot.
        waitFor(() -> prefs("device_data_0").getString("remote_config_cache", "").contains("acc1"));
        assertEquals("SN1", AppState.videoSettings.zone_video_mapping_array.get(0).video_device_sn);
        // The phone's record gains a status report once the app sends one after connecting.
        waitFor(() -> cloud.phone(phone) != null && cloud.phone(phone).status != null);
        assertEquals("status_info_report", cloud.phone(phone).status.get("command").getAsString());

        // Replaces the configuration in memory; reloadDevice writes the cache at once (checked
        // without waiting) and uploads to the cloud asynchronously.
        AppState.videoSettings = new ServerRequest2.CfgFile();
        AppState.videoSettings.master_video_account = "acc2";
        AppState.videoSettings.zone_video_mapping_array = new ArrayList<>();
        activity.reloadDevice(0);
        assertTrue(prefs("device_data_0").getString("remote_config_cache", "").contains("acc2"));
        // The cloud keeps the panel's video as a JsonObject, hence the cast.
        waitFor(() -> ((JsonObject) cloud.panel("CP-1001").video).get("master_video_account").getAsString().equals("acc2"));
    }

    @Test
    public void aVideoConfigurationWithoutMappingsIsCachedWithAnEmptyList() throws Exception {
        startCloud(true, "{master_video_account: 'acc1'}");
        MainActivity activity = startWithCloudDevice();
        activity.openDevice(0);
        waitFor(() -> prefs("device_data_0").getString("remote_config_cache", "").contains("acc1"));
        // The cloud sent no mapping array, yet the cached configuration parses with an empty list
        // rather than a missing one.
        assertEquals(0, ServerResponse2.fromJson(prefs("device_data_0").getString("remote_config_cache", "")).cfg_file.zone_video_mapping_array.size());
    }

    @Test
    public void atStartUpThePushTokenAndTheNotificationOptionsAreAcknowledged() throws Exception {
        startCloud(true, "null");
        // Marks a pending push token before start so startup sends it.
        prefs("device_data_").edit().putBoolean("new_app_fcm_token", true).commit();
        startWithCloudDevice();
        // Done when the app clears the pending flag and has stored the notification options.
        waitFor(() -> !prefs("device_data_").getBoolean("new_app_fcm_token", true) && prefs("device_data_").contains("set_sound_notification"));
        assertEquals("alarm_sound.mp3", cloud.phone(phone).sound);
        assertNotNull(cloud.phone(phone).token);
    }

    @Test
    public void withoutTheBrokerACloudDeviceSaysSoAndStaysDisconnected() throws Exception {
        // Gets a free port and closes it, so the broker URL points where nothing listens.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("mqtt.broker", "ssl://127.0.0.1:" + free.getLocalPort());
        }
        MainActivity activity = startWithCloudDevice();
        activity.openDevice(0);
        // The connect failure reaches the user as a toast beginning "Error: ".
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertEquals(ConnectionState.isNotConnected, activity.connectionState());
    }

    @Test
    public void atStartUpTheRelaysPanelsAreImportedAsTunnelDevices() throws Exception {
        startRelay();
        MainActivity activity = start();
        waitFor(() -> activity.findViewById(android.R.id.list) != null);
        // The relay seed yields two panels, so two rows in the device list.
        assertEquals(2, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals("RP-2002", prefs("device_data_1").getString("device_id", ""));
        assertEquals("Tunnel", prefs("device_data_0").getString("keyCommunication", ""));
        assertEquals("Warehouse", prefs("device_data_0").getString("keyLocation", ""));
        assertEquals("T-1234", prefs("device_data_0").getString("keyCode", ""));
        // Startup replaced the seeded session with a new one.
        assertFalse(prefs("device_data_").getString("mvsNetSid", "").equals("9f2c41d07a"));
    }

    @Test
    public void aTunnelDeviceConnectsThroughTheRelay() throws Exception {
        startRelay();
        prefs("device_data_0").edit().putString("keyDeviceName", "Warehouse").putString("keyModel", "Unknown").putString("keyCommunication", "Tunnel")
                .putString("keyCode", "T-1234").putString("device_id", "RP-2001").commit();
        MainActivity activity = start();
        // Opens the device only after startup has renewed the session.
        waitFor(() -> !prefs("device_data_").getString("mvsNetSid", "").equals("9f2c41d07a"));
        AppState.userList.set(0, "admin");
        AppState.passwords.set(0, "secret");
        activity.openDevice(0);
        waitFor(() -> AppState.currentPage == Screen.HOME);
        assertEquals(ConnectionMode.DEVICE_MVSNET, AppState.connect.connectionMode);
        assertEquals("House", AppState.systemData.areas[0].name);
    }

    @Test
    public void aTunnelsStreamKeepsWhatOutrunsItsReaderAndWhatIsQueuedAtItsEnd() throws Exception {
        byte[] sent = new byte[50000];
        // Byte value is i*31 cut to 8 bits, e.g. i=9 gives 279, stored as 23, so the pattern
        // checks order as well as count.
        for (int i = 0; i < sent.length; i++) sent[i] = (byte) (i * 31);
        // Wrapped at once, before any reading starts, so the stream must hold what arrives ahead
        // of its reader.
        QueuedInputStream in = new QueuedInputStream(new ByteArrayInputStream(sent));
        // the reader falls behind, as Connect's receiving thread can
        Thread.sleep(300);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // read as Connect.jInternalRecv reads it
        for (int i = 0; i < 1000 && got.size() < sent.length; i++) {
            // Reads only what available() reports, up to 4096 bytes at a time, and otherwise
            // sleeps 5 ms; at most 1000 rounds.
            if (in.available() > 0) got.write(chunk, 0, in.read(chunk, 0, chunk.length));
            else Thread.sleep(5);
        }
        // Every byte must arrive, in order, with none lost or duplicated.
        assertArrayEquals(sent, got.toByteArray());
    }

    @Test
    public void aRefusedSessionGetsTheRelaysMessage() throws Exception {
        startRelay();
        // A session the relay refuses, set before startup uses it.
        prefs("device_data_").edit().putString("mvsNetSid", "expired").commit();
        MainActivity activity = start();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.connError)));
        assertTrue(ShadowToast.showedToast("Session refused: sign in again"));
        // With the session refused nothing is imported, so slot 0 stays empty.
        assertTrue(prefs("device_data_0").getAll().isEmpty());
    }
}
