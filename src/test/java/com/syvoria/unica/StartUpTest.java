package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvoria.mytertrais.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Start-up jobs, through MainActivity as StartApp starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static void storeDevice(int slot, String name, String model, String communication, String ip) {
        prefs("device_data_" + slot).edit().putString("keyDeviceName", name).putString("keyModel", model)
                .putString("keyCommunication", communication).putString("keyIP", ip).putString("keyCode", "1").commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static ListView list(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void deviceListShowsEachStoredDeviceOrTheEmptyState() {
        MainActivity empty = start();
        assertEquals(View.VISIBLE, empty.findViewById(android.R.id.empty).getVisibility());
        assertEquals(0, list(empty).getAdapter().getCount());
        empty.finish();

        storeDevice(0, "Home", "Unica", "Web", "127.0.0.1:8002");
        storeDevice(1, "Shop", "One", "SMS", "");
        MainActivity activity = start();
        ListView list = list(activity);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(1);
        assertEquals("Shop", ((TextView) row.findViewById(R.id.firstLine)).getText().toString());
        assertEquals(R.drawable.ic_one, shadowOf(((android.widget.ImageView) row.findViewById(R.id.imageLabel)).getDrawable()).getCreatedFromResId());
        assertEquals(2, AppState.userList.size());
    }

    @Test
    public void drawerOpensHomeSettingsAndAbout() {
        MainActivity activity = start();
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, 1, 1);
        idle();
        assertEquals(Screen.SETTINGS, AppState.currentPage);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("setupFrag"));
        drawer.performItemClick(null, 2, 2);
        idle();
        assertEquals(Screen.ABOUT, AppState.currentPage);
        assertEquals(activity.getString(R.string.aboutTitle), activity.getSupportActionBar().getTitle());
        drawer.performItemClick(null, 0, 0);
        idle();
        assertEquals(Screen.DEVICE_LIST, AppState.currentPage);
    }

    @Test
    public void withoutAutoLoginThePinIsAskedAndOnlyTheRightOneOpensTheDevices() {
        prefs("device_data_").edit().putBoolean("first_install", false).putBoolean("key_autologin", false).commit();
        MainActivity main = start();
        assertTrue(main.isFinishing());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) activity.findViewById(R.id.login_pin)).setText("11111");
        activity.findViewById(R.id.login_ok).performClick();
        assertEquals(activity.getString(R.string.errDataPin), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());

        ((EditText) activity.findViewById(R.id.login_pin)).setText("12345");
        activity.findViewById(R.id.login_ok).performClick();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("loginok", false));
        MainActivity devices = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        idle();
        assertTrue(!devices.isFinishing());
        assertEquals(activity.getString(R.string.titDeviceList), devices.getSupportActionBar().getTitle());
    }
}
