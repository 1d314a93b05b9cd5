/*
 * Robolectric tests that drive the app's SMS device screens from end to end. Each test stores one
 * SMS device in the "device_data_0" preferences, starts MainActivity with StartUpTest's helpers
 * and opens the device from the list. It then works the pager's pages, the button editors and the
 * dialogs. The helpers here lay out a page's list to read its rows, send taps and menu items,
 * press dialog buttons and read the intent that would open the messaging app. AppState's shared
 * fields are set and checked between steps, and idle() must run after each action that posts work
 * to the main looper before its result is asserted.
 */
package com.syvoria.unica;

import static com.syvoria.unica.StartUpTest.idle;
import static com.syvoria.unica.StartUpTest.prefs;
import static com.syvoria.unica.StartUpTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvoria.common.BaseFragment;
import com.syvoria.mytertrais.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** SMS devices: the button pages and their editors, through MainActivity and SmsFragment. */
@RunWith(RobolectricTestRunner.class)
public class SmsDeviceTest {

    /**
     * Stored home buttons: one button "Tot" of type arm_all for areas 1 and 2. Tapping it is
     * expected to send "tot 1 2" after the user and code prefix.
     */
    static final String HOME = "[{\"buttonName\":\"Tot\",\"buttonType\":\"arm_all\",\"buttonAreas\":[\"1\",\"2\"]}]";
    /**
     * Stored output buttons: one of type out_on for number 3. Tapping it is expected to send "on
     * 3".
     */
    static final String OUT = "[{\"name\":\"Luce\",\"type\":\"out_on\",\"phoneNumbers\":[\"3\"]}]";
    /**
     * Stored photo buttons: one with zone number 5 and mail number 2. Tapping it is expected to
     * send "cam5 mail2".
     */
    static final String PHOTO = "[{\"name\":\"Foto\",\"zoneNumber\":\"5\",\"mailNumber\":\"2\"}]";

    /** Stores an SMS device with the given buttons (null: none), starts the app and opens it. */
    static MainActivity openSmsDevice(String model, String home, String out, String photo) {
        // The device goes into slot 0, so it is the first row of the device list. smsBody checks
        // the phone number stored here.
        prefs("device_data_0").edit().putString("keyDeviceName", "Casa").putString("keyModel", model)
                .putString("keyCommunication", "SMS").putString("keyPhoneNumber", "+39333123456").commit();
        // When home is null, none of the three arrays is written and every page starts empty. out
        // and photo are stored only together with home.
        if (home != null)
            prefs("device_data_0").edit().putString("HomeSmsButtonArray", home).putString("OutSmsButtonArray", out)
                    .putString("PhotoButtonArray", photo).commit();
        MainActivity activity = start();
        // user and code of the device, as the app holds them once it has read the device's token
        AppState.userList.set(0, "Casa");
        // Both lists are filled after start(), because start() clears them. Every expected SMS
        // body starts with this user and code, joined by ':'.
        AppState.passwords.set(0, "1234");
        // list() lays the device list out first, so getChildAt(0) returns a real row to click.
        ListView devices = StartUpTest.list(activity);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        idle();
        // Opening an SMS device must land on HOME_SMS. Each test relies on this before its own
        // steps.
        assertEquals(Screen.HOME_SMS, AppState.currentPage);
        return activity;
    }

    static SmsFragment sms(MainActivity activity) {
        // The SMS pager fragment is looked up by its tag. The result is null if that fragment is
        // not attached.
        return (SmsFragment) activity.getSupportFragmentManager().findFragmentByTag("homeSmsFrag");
    }

    /** The page's list, laid out, with the text of each row. */
    static String rows(MainActivity activity, int id) {
        ListView list = activity.findViewById(id);
        // Robolectric does not lay out views by itself. The list is measured and laid out at a
        // fixed 480 by 800 so its adapter makes child rows. Without this, getChildCount() would be
        // 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        StringBuilder texts = new StringBuilder();
        // Each row's out_text_view text is followed by ';'. So one row "Tot" gives "Tot;", and an
        // empty list gives "".
        for (int i = 0; i < list.getChildCount(); i++)
            texts.append(((TextView) list.getChildAt(i).findViewById(R.id.out_text_view)).getText()).append(';');
        return texts.toString();
    }

    static void tap(MainActivity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // A null view is passed, so the list needs no layout for this. The position is also used
        // as the row id.
        list.performItemClick(null, position, position);
    }

    static void longTap(MainActivity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // The long press goes straight to the list's long-click listener with a null view, so no
        // layout is needed. This throws if no such listener is set.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    static void menu(MainActivity activity, int id) {
        // The fake menu item carries only the id. Idling afterwards lets the fragment changes it
        // starts finish before anything is asserted.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    static void answer(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // Effects of the click, such as a fragment switch or a second dialog, only happen once the
        // looper is idled.
        idle();
    }

    /** The text the messaging app was opened with, after checking it was opened for the device's number. */
    static String smsBody(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns. Each call therefore reads exactly
        // one send, and two taps need two calls.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The URI must carry the number stored by openSmsDevice.
        assertEquals("sms:+39333123456", sms.getDataString());
        return sms.getStringExtra("sms_body");
    }

    /**
     * The type parameter lets each caller pick the preference class it expects. A wrong choice
     * only fails at the caller's cast. The key resource id is turned into its string because
     * preferences are found by key string.
     */
    static <T> T pref(BaseFragment editor, int key) {
        @SuppressWarnings("unchecked")
        T preference = (T) editor.findPreference(editor.getString(key));
        return preference;
    }

    @Test
    public void tabsShowEachStoredButtonByModel() {
        MainActivity unica = openSmsDevice("Unica", HOME, OUT, PHOTO);
        SmsFragment sms = sms(unica);
        // The Unica model is expected to have four pages, and the last one is titled "GSM".
        assertEquals(4, sms.viewPager.getAdapter().getCount());
        assertEquals("GSM", sms.viewPager.getAdapter().getPageTitle(3));
        assertEquals("Tot;", rows(unica, R.id.listViewHomeSms));
        assertEquals("Luce;", rows(unica, R.id.listViewOutputSms));
        // ViewPager by default keeps only the pages next to the current one. Page 2 is therefore
        // made current before its list is looked up.
        sms.viewPager.setCurrentItem(2);
        idle();
        assertEquals("Foto;", rows(unica, R.id.listViewPhotoSms));
        // The next openSmsDevice call rewrites the same slot 0 and starts a new activity, so this
        // one is finished first.
        unica.finish();

        MainActivity one = openSmsDevice("One", HOME, OUT, PHOTO);
        sms = sms(one);
        // The One model is expected to show only two pages, home and photo. It has no output page
        // even though the output array is stored.
        assertEquals(2, sms.viewPager.getAdapter().getCount());
        assertEquals(one.getString(R.string.barPhoto), sms.viewPager.getAdapter().getPageTitle(1));
        assertEquals("Tot;", rows(one, R.id.listViewHomeSms));
        assertEquals("Foto;", rows(one, R.id.listViewPhotoSms));
    }

    @Test
    public void newButtonsAreMadeInTheirEditorsAndShowOnTheirPages() {
        MainActivity activity = openSmsDevice("Unica", null, null, null);
        ((View) activity.findViewById(R.id.listViewHomeSms).getParent()).findViewById(android.R.id.empty).performClick();
        idle();
        AddHomeSmsButtonFragment home = activity.addHomeSmsButtonFragment;
        assertEquals(Screen.ADD_HOME_SMS_BUTTON, AppState.currentPage);
        ((EditTextPreference) pref(home, R.string.keyHomeSmsButtonName)).setText("Notte");
        ((ListPreference) pref(home, R.string.keyHomeSmsButtonType)).setValue("arm_perim");
        ((MultiSelectListPreference) pref(home, R.string.keyHomeSmsButtonAreas)).setValues(new HashSet<>(Arrays.asList("1", "3")));
        // Going back from the home editor is expected to keep the button, since the home list
        // shows it afterwards.
        activity.onBackPressed();
        idle();
        assertEquals("Notte;", rows(activity, R.id.listViewHomeSms));

        // The output and photo editors are opened with action_new for the current page and closed
        // with action_save.
        sms(activity).viewPager.setCurrentItem(1);
        idle();
        menu(activity, R.id.action_new);
        AddOutSmsButtonFragment out = activity.addOutSmsButtonFragment;
        ((EditTextPreference) pref(out, R.string.keyOutSmsButtonName)).setText("Luce");
        ((ListPreference) pref(out, R.string.keyOutSmsButtonType)).setValue("out_off");
        ((MultiSelectListPreference) pref(out, R.string.keyOutSmsButtonId)).setValues(new HashSet<>(Arrays.asList("2")));
        menu(activity, R.id.action_save);
        assertEquals("Luce;", rows(activity, R.id.listViewOutputSms));

        sms(activity).viewPager.setCurrentItem(2);
        idle();
        menu(activity, R.id.action_new);
        AddPhoneButtonFragment photo = activity.addPhotoSmsButtonFragment;
        ((EditTextPreference) pref(photo, R.string.keyButtonName)).setText("Garage");
        ((ListPreference) pref(photo, R.string.keyButtonMailNumber)).setValue("8");
        ((EditTextPreference) pref(photo, R.string.keyButtonZoneNumber)).setText("4");
        menu(activity, R.id.action_save);
        // Saving the photo editor returns to HOME_SMS.
        assertEquals(Screen.HOME_SMS, AppState.currentPage);
        assertEquals("Garage;", rows(activity, R.id.listViewPhotoSms));
        // Each stored array holds only the new button, in the same JSON field names as the
        // constants above.
        assertEquals("[{\"buttonName\":\"Notte\",\"buttonType\":\"arm_perim\",\"buttonAreas\":[\"1\",\"3\"]}]",
                prefs("device_data_0").getString("HomeSmsButtonArray", ""));
        assertEquals("[{\"name\":\"Luce\",\"type\":\"out_off\",\"phoneNumbers\":[\"2\"]}]", prefs("device_data_0").getString("OutSmsButtonArray", ""));
        assertEquals("[{\"name\":\"Garage\",\"zoneNumber\":\"4\",\"mailNumber\":\"8\"}]", prefs("device_data_0").getString("PhotoButtonArray", ""));
    }

    @Test
    public void photoEditorWithoutCameraOrMailboxSaysSoAndKeepsNothing() {
        // For the One model the photo page is at index 1.
        MainActivity activity = openSmsDevice("One", null, null, null);
        sms(activity).viewPager.setCurrentItem(1);
        idle();
        menu(activity, R.id.action_new);
        AddPhoneButtonFragment photo = activity.addPhotoSmsButtonFragment;
        // The mail number list is expected to offer four entries.
        assertEquals(4, ((ListPreference) pref(photo, R.string.keyButtonMailNumber)).getEntries().length);
        ((EditTextPreference) pref(photo, R.string.keyButtonName)).setText("Garage");
        activity.onBackPressed();
        idle();
        // By now two toasts are expected, the latest asking for the mail number. Going back with
        // only a name set does not store the button.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.sumButtonMailNumber), ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.action_save);
        // Saving without a mail number keeps the editor open and writes no photo array at all.
        assertEquals(Screen.ADD_PHOTO_BUTTON, AppState.currentPage);
        assertFalse(prefs("device_data_0").contains("PhotoButtonArray"));
    }

    @Test
    public void tappingAButtonOpensTheMessagingAppAndLeavingAsksFirst() {
        MainActivity activity = openSmsDevice("Unica", HOME, OUT, PHOTO);
        tap(activity, R.id.listViewHomeSms, 0);
        // The body is user, ':', code, then the command. arm_all becomes "tot", followed by each
        // area with a space before it.
        assertEquals("Casa:1234 tot 1 2", smsBody(activity));
        tap(activity, R.id.listViewOutputSms, 0);
        // out_on becomes "on", followed by the output's numbers.
        assertEquals("Casa:1234 on 3", smsBody(activity));
        sms(activity).viewPager.setCurrentItem(2);
        idle();
        tap(activity, R.id.listViewPhotoSms, 0);
        // The photo button sends "cam" plus the zone number and "mail" plus the mail number.
        assertEquals("Casa:1234 cam5 mail2", smsBody(activity));

        // Back from the device page first asks confirm_ignore_change and stays on HOME_SMS until
        // the dialog is answered.
        activity.onBackPressed();
        idle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_ignore_change), shadowOf(ask).getMessage().toString());
        assertEquals(Screen.HOME_SMS, AppState.currentPage);
        // Confirming leaves the device and shows the device list.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Screen.DEVICE_LIST, AppState.currentPage);
    }

    @Test
    public void longPressEditsWithTheStoredValuesOrDeletes() {
        MainActivity activity = openSmsDevice("Unica", HOME, OUT, PHOTO);
        // A long press shows a dialog. Its positive button opens the editor filled with the stored
        // values, and its negative button starts a delete.
        longTap(activity, R.id.listViewHomeSms, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        AddHomeSmsButtonFragment home = activity.addHomeSmsButtonFragment;
        assertEquals("Tot", ((EditTextPreference) pref(home, R.string.keyHomeSmsButtonName)).getText());
        assertEquals("arm_all", ((ListPreference) pref(home, R.string.keyHomeSmsButtonType)).getValue());
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), ((MultiSelectListPreference) pref(home, R.string.keyHomeSmsButtonAreas)).getValues());
        ((EditTextPreference) pref(home, R.string.keyHomeSmsButtonName)).setText("Tutto");
        menu(activity, R.id.action_save);
        assertEquals("Tutto;", rows(activity, R.id.listViewHomeSms));
        // Saving rewrites the stored home array with the new name.
        assertTrue(prefs("device_data_0").getString("HomeSmsButtonArray", "").contains("\"buttonName\":\"Tutto\""));
        // opened again, each editor lists its three fields once, not also the last button's
        longTap(activity, R.id.listViewHomeSms, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The editor's ListView must hold exactly its three preferences when opened a second time.
        assertEquals(3, ((ListView) home.getView()).getCount());
        menu(activity, R.id.action_save);

        longTap(activity, R.id.listViewOutputSms, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        Set<String> numbers = ((MultiSelectListPreference) pref(activity.addOutSmsButtonFragment, R.string.keyOutSmsButtonId)).getValues();
        assertEquals(new HashSet<>(Arrays.asList("3")), numbers);
        // Back is used here to leave the output editor; the next long press checks that reopening
        // still shows three rows.
        activity.onBackPressed();
        idle();
        longTap(activity, R.id.listViewOutputSms, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, ((ListView) activity.addOutSmsButtonFragment.getView()).getCount());
        activity.onBackPressed();
        idle();

        longTap(activity, R.id.listViewOutputSms, 0);
        // The negative button chooses delete, and a second dialog confirms it with the positive
        // button. The stored array becomes "[]" rather than being removed.
        answer(DialogInterface.BUTTON_NEGATIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[]", prefs("device_data_0").getString("OutSmsButtonArray", ""));
        assertEquals("", rows(activity, R.id.listViewOutputSms));
    }

    @Test
    public void gsmPageSendsInfoSim() {
        MainActivity activity = openSmsDevice("Unica", null, null, null);
        // The GSM page is index 3, and moving to it sets the fragment's onGsmPage flag.
        sms(activity).viewPager.setCurrentItem(3);
        idle();
        assertTrue(sms(activity).onGsmPage);
        activity.findViewById(R.id.smsGsmQuery).performClick();
        // The GSM query is expected to send "INFO SIM" with no user and code prefix.
        assertEquals("INFO SIM", smsBody(activity));
    }
}
