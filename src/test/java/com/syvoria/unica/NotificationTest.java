package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;

/** Alarm notifications and the on-demand countdown, through MainActivity and CountDownActivity. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    static Object pending(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("pendingNotification");
        field.setAccessible(true);
        return field.get(activity);
    }

    @Test
    public void unreachableServiceClosesTheCountdownAndTheCloseReachesMainActivity() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        StartUpTest.prefs("device_data_").edit().putBoolean("first_install", false).putBoolean("key_autologin", true).commit();
        StartUpTest.storeDevice(0, "Home", "Unica", "Lan", "127.0.0.1");
        StartUpTest.prefs("device_data_0").edit().putString("keyCloudIdDevice", "X1").commit();
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("event_time", "13/12/2026 00:30:00").putExtra("source", "X1").putExtra("intro", "Alarm")
                .putExtra("body", "Zone 1").putExtra("notification_id", "#OD# ID:7, IP:127.0.0.1, PO:" + port + ", CP:42");
        AppState.userList.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        StartUpTest.idle();
        assertNotNull(pending(main));
        Intent countDownIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(CountDownActivity.class.getName(), countDownIntent.getComponent().getClassName());

        Robolectric.buildActivity(CountDownActivity.class, countDownIntent).setup();
        for (int i = 0; i < 100 && pending(main) != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(pending(main));
    }
}
