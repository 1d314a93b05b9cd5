package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.widget.TextView;

import com.syvoria.mytertrais.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ondemand.OnDemandServer;

/** Alarm notifications and the on-demand countdown, through MainActivity and CountDownActivity. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    static Object pending(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("pendingNotification");
        field.setAccessible(true);
        return field.get(activity);
    }

    /** A tapped on-demand notification for slot 0's device, whose service is on port; returns the countdown. */
    static CountDownActivity countDown(int port, MainActivity[] main) {
        StartUpTest.storeDevice(0, "Home", "Unica", "Lan", "127.0.0.1");
        StartUpTest.prefs("device_data_0").edit().putString("keyCloudIdDevice", "X1").commit();
        StartUpTest.prefs("device_data_").edit().putBoolean("first_install", false).putBoolean("key_autologin", true).commit();
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("event_time", "13/12/2026 00:30:00").putExtra("source", "X1").putExtra("intro", "Alarm")
                .putExtra("body", "Zone 1").putExtra("notification_id", "#OD# ID:7, IP:127.0.0.1, PO:" + port + ", CP:42");
        AppState.userList.clear();
        main[0] = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        StartUpTest.idle();
        Intent countDownIntent = shadowOf(main[0]).getNextStartedActivity();
        assertEquals(CountDownActivity.class.getName(), countDownIntent.getComponent().getClassName());
        return Robolectric.buildActivity(CountDownActivity.class, countDownIntent).setup().get();
    }

    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean closed(MainActivity main) {
        try { return pending(main) == null; } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Test
    public void onDemandNotificationCountsDownAndPanicSendsGoAndCloses() throws Exception {
        OnDemandServer service = new OnDemandServer(0);
        try {
            service.addEvent("42", "7", 60, "cancel");
            MainActivity[] main = new MainActivity[1];
            CountDownActivity countDown = countDown(service.getPort(), main);
            assertNotNull(pending(main[0]));
            TextView counter = countDown.findViewById(R.id.labelCounter);
            waitFor(() -> counter.getText().toString().matches(".*\\d.*"));
            countDown.findViewById(R.id.btnPanico).performClick();
            waitFor(() -> closed(main[0]));
            assertEquals("go", service.state("42", "7"));
        } finally {
            service.stop();
        }
    }

    @Test
    public void unreachableServiceClosesTheCountdownAndTheCloseReachesMainActivity() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        MainActivity[] main = new MainActivity[1];
        CountDownActivity countDown = countDown(port, main);
        waitFor(() -> closed(main[0]));
        assertEquals(countDown.getString(R.string.connError), ((TextView) countDown.findViewById(R.id.labelBelowCounter)).getText().toString());
    }

    /** ProcessLifecycleOwner reports no start/stop under Robolectric here, so AppController's observer methods are called as it would. */
    @Test
    public void goingToTheBackgroundSchedulesTheCloseAndComingBackCancelsIt() throws Exception {
        StartUpTest.prefs("device_data_").edit().putBoolean("first_install", false).putBoolean("key_autologin", true).commit();
        AppState.userList.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        StartUpTest.idle();
        assertNull(alarms.getNextScheduledAlarm());
        AppController.getInstance().stopped();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(alarms.getNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 15000);
        AppController.getInstance().started();
        StartUpTest.idle();
        assertNull(alarms.getNextScheduledAlarm());
        AppController.getInstance().stopped();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        alarms.getNextScheduledAlarm().operation.send();
        StartUpTest.idle();
        assertNull(alarms.getNextScheduledAlarm());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void alarmNotificationForAStoredDeviceOpensThatDeviceAndMarksIt() throws Exception {
        ServerSocket panel = new ServerSocket(0);
        panel.setSoTimeout(10000);
        StartUpTest.storeDevice(0, "Shop", "Unica", "Web", "127.0.0.1:1");
        StartUpTest.storeDevice(1, "Home", "Unica", "Web", "127.0.0.1:" + panel.getLocalPort());
        StartUpTest.prefs("device_data_1").edit().putString("keyCloudIdDevice", "X1").commit();
        StartUpTest.prefs("device_data_").edit().putBoolean("first_install", false).putBoolean("key_autologin", true).commit();
        AppState.deviceIndex = 0;
        AppState.userList.clear();
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("event_time", "13/12/2026 00:30:00")
                .putExtra("source", "X1").putExtra("intro", "Alarm").putExtra("body", "Zone 1").putExtra("notification_id", "41");
        Robolectric.buildActivity(MainActivity.class, tapped).setup();
        StartUpTest.idle();
        assertTrue(StartUpTest.prefs("device_data_1").getBoolean("notification_mark", false));
        panel.accept().close();
        panel.close();
    }
}
