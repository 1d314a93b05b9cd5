/*
 * Drives MainActivity under Robolectric through adding, editing and deleting alarm devices, the
 * settings screen and the security company's contact on the home page, checking shared
 * preferences, AppState and started intents. StartUpTest's helpers seed device slots, start the
 * activity and idle the looper; the local helpers press menu items directly, set preference values
 * as their dialogs would, and fetch the editor and settings fragments by tag. Credentials are
 * cleared from AppState before and after each test, and calling newProcess then start() mid-test
 * shows what a restart rebuilds from stored tokens.
 */
package com.syvoria.unica;

import static com.syvoria.unica.StartUpTest.idle;
import static com.syvoria.unica.StartUpTest.list;
import static com.syvoria.unica.StartUpTest.prefs;
import static com.syvoria.unica.StartUpTest.start;
import static com.syvoria.unica.StartUpTest.storeDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvoria.common.BaseFragment;
import com.syvoria.mytertrais.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** Managing alarm devices, the settings and the security company's contact, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest {

    /** A new process holds no device credentials in memory. */
    @Before
    @After
    public void newProcess() {
        // Static lists survive between tests in the same JVM.
        AppState.userList.clear();
        AppState.passwords.clear();
    }

    static String key(int id) {
        // Preference keys and summaries are string resources, so tests look them up by id.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** What a preference's dialog stores when the user picks or types a value. */
    static void set(BaseFragment screen, int key, String value) {
        Preference pref = screen.findPreference(key(key));
        // Only these two preference types are expected; any other type would throw
        // ClassCastException at the cast below.
        if (pref instanceof ListPreference) ((ListPreference) pref).setValue(value);
        else ((EditTextPreference) pref).setText(value);
        // Idles so change listeners and posted work see the new value before the next step.
        idle();
    }

    static void menu(MainActivity activity, int item) {
        // Calls the handler directly with a fake item, no menu needs to be shown.
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        idle();
    }

    static DeviceEditFragment editor(MainActivity activity) {
        return (DeviceEditFragment) activity.getSupportFragmentManager().findFragmentByTag("newEditDeviceFragment");
    }

    static SetupFragment settings(MainActivity activity) {
        ((ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView()).performItemClick(null, 1, 1);
        idle();
        return (SetupFragment) activity.getSupportFragmentManager().findFragmentByTag("setupFrag");
    }

    static void tapRow(MainActivity activity, int row, int button) {
        list(activity).getChildAt(row).findViewById(button).performClick();
        idle();
    }

    @Test
    public void addedDeviceNamesEachMissingFieldAndKeepsItsCredentialsOnlyAsToken() {
        // Slot 0 is taken, so the new device lands in slot 1.
        storeDevice(0, "Shop", "One", "SMS", "");
        MainActivity activity = start();
        menu(activity, R.id.action_new);
        DeviceEditFragment editor = editor(activity);
        assertTrue(editor.isAdding);
        // Communication is not offered at the start of adding.
        assertNull(editor.findPreference(key(R.string.keyCommunication)));
        int[][] fields = {{R.string.keyDeviceName, R.string.sumDeviceName}, {R.string.keyModel, R.string.sumModel},
                {R.string.keyCommunication, R.string.sumCommunication}, {R.string.keyCode, R.string.sumCode},
                {R.string.keyIP, R.string.sumIP}, {R.string.keyUser, R.string.sumUser}, {R.string.keyPassword, R.string.sumPassword}};
        String[] values = {"Home", "Unica", "Web", "1", "127.0.0.1:8002", "admin", "secret"};
        // Each save is refused with a toast naming the first missing field, which is then filled;
        // seven rounds, one per field in order.
        for (int i = 0; i < fields.length; i++) {
            menu(activity, R.id.action_save);
            assertEquals(key(fields[i][1]), ShadowToast.getTextOfLatestToast());
            set(editor, fields[i][0], values[i]);
        }
        // With Web chosen, no phone number field is shown.
        assertNull(editor.findPreference(key(R.string.keyPhoneNumber)));
        menu(activity, R.id.action_save);
        assertEquals(Screen.DEVICE_LIST, AppState.currentPage);
        assertEquals(2, list(activity).getAdapter().getCount());

        SharedPreferences slot = prefs("device_data_1");
        assertEquals("Home", slot.getString(key(R.string.keyDeviceName), ""));
        // The null default tells a missing key from the empty string actually stored for user and
        // password.
        assertEquals("", slot.getString(key(R.string.keyUser), null));
        assertEquals("", slot.getString(key(R.string.keyPassword), null));
        assertFalse(slot.getString("token", "").isEmpty());
        // Clears memory and starts again: the credentials come back into index 1 from the stored
        // token alone.
        newProcess();
        start();
        assertEquals("admin", AppState.userList.get(1));
        assertEquals("secret", AppState.passwords.get(1));
    }

    @Test
    public void theFiftyFirstDeviceIsRefused() {
        // Fills slots 0 to 49, the fifty the app allows.
        for (int i = 0; i < 50; i++) storeDevice(i, "D" + i, "One", "SMS", "");
        MainActivity activity = start();
        menu(activity, R.id.action_new);
        assertEquals(key(R.string.maxDeviceNum), ShadowToast.getTextOfLatestToast());
        assertEquals(Screen.DEVICE_LIST, AppState.currentPage);
    }

    @Test
    public void withAnOwnerVideoAccountNewAsksAlarmOrVideo() {
        MainActivity activity = start();
        // An owner video account makes New ask which kind of device to add.
        DeviceDetail owner = new DeviceDetail();
        owner.label = "OK";
        owner.index = 1;
        AppState.instance.accounts.add(owner);
        menu(activity, R.id.action_new);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(key(R.string.selectDeviceType), shadowOf(ask).getTitle().toString());
        // The positive button picks an alarm device, opening the editor in adding mode.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Screen.NEW_EDIT_DEVICE, AppState.currentPage);
        assertTrue(editor(activity).isAdding);
    }

    @Test
    public void editLocksModelAndCommunicationAndSavesTheOtherFields() {
        storeDevice(0, "Home", "Unica", "Web", "127.0.0.1:8002");
        MainActivity activity = start();
        tapRow(activity, 0, R.id.bEdit);
        DeviceEditFragment editor = editor(activity);
        assertFalse(editor.isAdding);
        // When editing, model and communication are shown but cannot be changed.
        assertFalse(editor.findPreference(key(R.string.keyModel)).isEnabled());
        assertFalse(editor.findPreference(key(R.string.keyCommunication)).isEnabled());
        set(editor, R.string.keyLocation, "Garage");
        set(editor, R.string.keyUser, "admin");
        set(editor, R.string.keyPassword, "secret");
        menu(activity, R.id.action_save);
        assertEquals(Screen.DEVICE_LIST, AppState.currentPage);
        assertEquals("Garage", prefs("device_data_0").getString(key(R.string.keyLocation), ""));
        assertEquals("admin", AppState.userList.get(0));
        assertFalse(prefs("device_data_0").getString("token", "").isEmpty());
    }

    @Test
    public void deleteMovesLaterSlotsDown() {
        storeDevice(0, "A", "One", "SMS", "");
        storeDevice(1, "B", "One", "SMS", "");
        storeDevice(2, "C", "One", "SMS", "");
        MainActivity activity = start();
        tapRow(activity, 0, R.id.bDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("B", prefs("device_data_0").getString(key(R.string.keyDeviceName), ""));
        assertEquals("C", prefs("device_data_1").getString(key(R.string.keyDeviceName), ""));
        // After B and C move down one slot, the old last slot is left empty and the in-memory list
        // shrinks to two.
        assertTrue(prefs("device_data_2").getAll().isEmpty());
        assertEquals(2, AppState.userList.size());
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    @Test
    public void deleteOfADeviceBeingAddedClearsItsSlot() {
        MainActivity activity = start();
        menu(activity, R.id.action_new);
        set(editor(activity), R.string.keyDeviceName, "Tmp");
        // Deleting while adding drops the unsaved device and returns to the list.
        menu(activity, R.id.action_delete);
        assertTrue(prefs("device_data_0").getAll().isEmpty());
        assertEquals(Screen.DEVICE_LIST, AppState.currentPage);
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void chosenLanguageChangesTheUi() {
        MainActivity activity = start();
        set(settings(activity), R.string.keyLanguage, "it");
        ((ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView()).performItemClick(null, 0, 0);
        idle();
        assertEquals("Dispositivi", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void pinIsKeptOnlyAsTokenAndAskedWithoutAutoLogin() {
        MainActivity activity = start();
        SetupFragment setup = settings(activity);
        ListView screen = (ListView) setup.getView();
        // Finds the PIN preference's row in the settings list and clicks it, which opens its text
        // dialog.
        for (int i = 0; i < screen.getAdapter().getCount(); i++)
            if (screen.getAdapter().getItem(i) == setup.findPreference(key(R.string.keyPin))) screen.performItemClick(null, i, i);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((CheckBoxPreference) setup.findPreference(key(R.string.key_autologin))).setChecked(false);
        idle();
        // The PIN key itself is never stored; only the token is.
        assertFalse(prefs("device_data_").contains(key(R.string.keyPin)));
        assertFalse(prefs("device_data_").getString("token", "").isEmpty());

        // A fresh start finishes at once and launches LoginActivity carrying the PIN as an extra.
        assertTrue(start().isFinishing());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("4321", login.getStringExtra("loginpin"));
    }

    @Test
    public void autoconnectOpensTheFirstDeviceAtStart() {
        storeDevice(0, "Shop", "One", "SMS", "");
        ((CheckBoxPreference) settings(start()).findPreference(key(R.string.key_autoconnect))).setChecked(true);
        newProcess();
        start();
        assertEquals(Screen.HOME_SMS, AppState.currentPage);
    }

    @Test
    public void fingerprintEntryOnlyWithHardwareAndVideoAccountLinksOpenTheirPages() {
        SetupFragment setup = settings(start());
        // By default there is no fingerprint hardware and no video account, so neither entry is
        // shown.
        assertNull(setup.findPreference("key_fingerprint"));
        assertNull(setup.findPreference("key_reload_list"));

        MainActivity activity = start();
        ((ShadowFingerprintManager) Shadow.extract(activity.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        AppState.instance.accounts.add(new DeviceDetail());
        setup = settings(activity);
        assertNotNull(setup.findPreference("key_fingerprint"));
        assertNotNull(setup.findPreference("key_reload_list"));
        // Runs the click listener directly; the account list page opens.
        setup.findPreference("key_account_list").getOnPreferenceClickListener().onPreferenceClick(null);
        idle();
        assertEquals(Screen.VIDEO_ACCOUNT_LIST, AppState.currentPage);
    }

    @Test
    public void securityCompanyIsEditedFromHomeAndItsPhoneCalledAfterThePermission() {
        storeDevice(0, "Home", "Unica", "Web", "127.0.0.1:8002");
        MainActivity activity = start();
        // Selects slot 0 and calls setEndData(0), after which the home screen is shown.
        AppState.deviceIndex = 0;
        AppState.connect.setEndData(0);
        idle();
        assertEquals(Screen.HOME, AppState.currentPage);
        // Page 5 of the home pager shows the company contact; on it the edit menu item is visible.
        activity.homeFragment.getViewPager().setCurrentItem(5);
        idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_edit).isVisible());
        menu(activity, R.id.action_edit);
        assertEquals(Screen.EDIT_VIGIL, AppState.currentPage);
        BaseFragment vigil = (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag("editVigilFragment");
        ((EditTextPreference) vigil.findPreference("vigil_name")).setText("Guard Co");
        ((EditTextPreference) vigil.findPreference("vigil_phone")).setText("+3902555");
        menu(activity, R.id.action_save);
        assertEquals(Screen.HOME, AppState.currentPage);
        activity.homeFragment.getViewPager().setCurrentItem(5);
        idle();
        // The company's view is found by its view tag.
        View company = activity.homeFragment.getViewPager().findViewWithTag(-95);
        assertEquals("Guard Co", ((TextView) company.findViewById(R.id.rem_center_subname)).getText().toString());
        assertEquals("+3902555", ((TextView) company.findViewById(R.id.rem_center_phone_sub)).getText().toString());

        // Denied first, so the click must request the permission instead of calling.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        company.findViewById(R.id.rem_center_phone_ll).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Feeds the granted result back; only then is the call started.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number is the phone saved in the edit step.
        assertEquals("tel:+3902555", call.getDataString());
    }
}
