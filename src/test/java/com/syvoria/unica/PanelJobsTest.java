/*
 * Drives the panel jobs through the UI against a PanelServer seeded from JSON on a free loopback
 * port, asserting on AppState.systemData, the current Screen and toast text. setUp stores device
 * 0's preferences before building MainActivity, so the device list already shows it, then sets the
 * cached credentials; tearDown destroys the activity and stops the server after each test. Helpers
 * find views by visible text, tap list rows through their AdapterView, press dialog positive
 * buttons, and poll the main looper with waitFor. connect taps the device row and waits for both a
 * connection and the HOME page, which most tests need first.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.syvoria.mytertrais.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.panel.PanelServer;

/**
 * The panel jobs through MainActivity and Connect, against the stand-in panel (seeded from
 * stubs/panel-seed.json) on a free loopback port, stored as device 0 with communication Web.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {
    private PanelServer panel;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        panel = new PanelServer(0, new FileReader("stubs/panel-seed.json"));
        // Committed before the activity is built so MainActivity lists the device; the port comes
        // from the server's free port.
        RuntimeEnvironment.getApplication().getSharedPreferences("device_data_0", 0).edit()
                .putString("keyModel", "Unica").putString("keyCommunication", "Web").putString("keyDeviceName", "Villa")
                .putString("keyIP", "127.0.0.1:" + panel.getPort()).putString("keyCode", "1234").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // what the app holds once it has read the device's stored token
        AppState.userList.set(0, "admin");
        AppState.passwords.set(0, "secret");
    }

    @After
    public void tearDown() throws Exception {
        // Takes the activity through its whole lifecycle before the server stops, so each test
        // starts with a fresh activity and server.
        controller.pause().stop().destroy();
        panel.stop();
    }

    /**
     * Up to 500 rounds of running main-looper work due now, then sleeping 10 ms of real time for
     * the connection thread, about 5 s; idle never advances looper time, so delayed callbacks do
     * not fire here.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Pages are found by integer tag, 1 and 2 for the first and second photo; null means that page
     * is not built yet.
     */
    private View photoPage(int tag) {
        return activity.findViewById(R.id.view_pager_photo_slide).findViewWithTag(tag);
    }

    private void waitForPage(Screen page) throws InterruptedException {
        waitFor(() -> AppState.currentPage == page);
    }

    private void waitForToast(String text) throws InterruptedException {
        // String.valueOf turns a missing toast into the text null, so no toast yet just fails the
        // check; reset makes a later wait for the same text need a new toast.
        waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        ShadowToast.reset();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row showing that text. */
    private View row(String text) {
        // Climbs from the matching TextView to the child of the AdapterView; tests call it alone
        // to assert a row exists, since a missing text leaves item null and throws
        // NullPointerException.
        View item = find(activity.getWindow().getDecorView(), text);
        while (!(item.getParent() instanceof AdapterView)) item = (View) item.getParent();
        return item;
    }

    private void tapRow(String text) {
        View item = row(text);
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        // performItemClick with the row's position and id reaches the list's item click listener
        // as a real tap would.
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pre-order search: a view is tested before its children, and the first match wins.
     */
    private static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    private static View find(View v, String text) {
        // Needs an exact match on a visible TextView, so padded labels need their spaces;
        // visibility is checked on that view only, not its parents.
        return find(v, x -> x instanceof TextView && x.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) x).getText()));
    }

    private void back(Screen page) throws InterruptedException {
        activity.onBackPressed();
        waitForPage(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Types into the open dialog's text field, if it has one, and presses its positive button. */
    private void confirm(String... text) {
        // Covers both framework and AppCompat AlertDialog; with no text it only presses the
        // positive button, and only text[0] is typed, into the first EditText found.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text.length > 0) ((EditText) find(dialog.getWindow().getDecorView(), EditText.class::isInstance)).setText(text[0]);
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the home page's tab with that title. */
    private void tab(String title) {
        // Clicks the first visible text view whose text equals the title.
        find(activity.getWindow().getDecorView(), title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SystemData.Output output(int n) {
        // Reads from the shared systemData, which the connection keeps updating.
        return AppState.systemData.findOutput(n, SystemData.EventType.OUT);
    }

    private void connect() throws InterruptedException {
        tapRow("Villa");
        // Both conditions are needed: connected alone can hold before the HOME page is shown.
        waitFor(() -> activity.connectionState() == ConnectionState.isConnected && AppState.currentPage == Screen.HOME);
    }

    @Test
    public void connectShowsThePanelAndDisconnects() throws Exception {
        connect();
        // The area label keeps its padding spaces; area 2 armed, battery and GSM level come from
        // the seed.
        assertEquals(" House ", ((TextView) activity.findViewById(R.id.idArea0)).getText().toString());
        assertEquals(SystemData.AreaStatus.AREA_ARMED, AppState.systemData.areas[2].status);
        assertEquals(SystemData.BatteryState.BATT_GOOD, AppState.systemData.batteryState);
        assertEquals(SystemData.GsmState.GSM_5, AppState.systemData.gsmState);
        // Two back presses end the session.
        activity.onBackPressed();
        activity.onBackPressed();
        waitFor(() -> activity.connectionState() == ConnectionState.isNotConnected);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // Only the password changes, so the refusal comes from the panel's login check.
        AppState.passwords.set(0, "wrong");
        tapRow("Villa");
        waitForToast("Access denied");
        assertEquals(ConnectionState.isNotConnected, activity.connectionState());
    }

    @Test
    public void unreachablePanelCannotBeConnected() throws Exception {
        // With the server stopped, the connection attempt fails and the app reports it.
        panel.stop();
        tapRow("Villa");
        waitForToast("Unable to connect");
        assertEquals(ConnectionState.isNotConnected, activity.connectionState());
    }

    @Test
    public void armsDisarmsAndForces() throws Exception {
        connect();
        // Selecting area 1 directs the arm and disarm buttons at it.
        click(R.id.idArea1);
        click(R.id.homeArmPerim);
        waitFor(() -> AppState.systemData.areas[1].status == SystemData.AreaStatus.AREA_PERIM);
        click(R.id.homeArmAll);
        waitFor(() -> AppState.systemData.areas[1].status == SystemData.AreaStatus.AREA_ARMED);
        click(R.id.homeDisarm);
        waitFor(() -> AppState.systemData.areas[1].status == SystemData.AreaStatus.AREA_DISARMED);

        // House has an open window: arming it asks to force, which forces or times out
        click(R.id.idArea0);
        click(R.id.homeArmAll);
        waitForPage(Screen.FORCE_INS);
        // Forcing arms area 0 and returns to HOME.
        click(R.id.forceInsButt);
        waitForPage(Screen.HOME);
        assertEquals(SystemData.AreaStatus.AREA_ARMED, AppState.systemData.areas[0].status);
        click(R.id.homeDisarm);
        waitFor(() -> AppState.systemData.areas[0].status == SystemData.AreaStatus.AREA_DISARMED);
        click(R.id.homeArmAll);
        waitForPage(Screen.FORCE_INS);
        // With no answer for 31 s of looper time, the force page times out back to HOME and area 0
        // stays disarmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitForPage(Screen.HOME);
        assertEquals(SystemData.AreaStatus.AREA_DISARMED, AppState.systemData.areas[0].status);
    }

    @Test
    public void runsOutputsScenariosProgramsMotorsAndSmokeGenerators() throws Exception {
        // Holiday is bookmarked on the home bar, with a confirmation
        RuntimeEnvironment.getApplication().getSharedPreferences("device_data_0", 0).edit()
                .putBoolean("BookmarkScenary2", true).putBoolean("AlertScenary2", true).commit();
        connect();
        click(R.id.cmd_outputs);
        waitForPage(Screen.OUTPUTS_LIST);
        // Each tap sends a command: Garden light ends ON, Irrigation OFF.
        tapRow("Garden light");
        waitFor(() -> output(1).state == SystemData.OutputState.OUT_ON);
        tapRow("Irrigation");
        waitFor(() -> output(2).state == SystemData.OutputState.OUT_OFF);
        back(Screen.HOME);

        click(R.id.cmd_scenarios);
        waitForPage(Screen.SCENARIOS_LIST);
        SystemData.Scenario night = AppState.systemData.findScenario(1);
        tapRow("Night");
        // The first tap starts Night, reported as SCENARIO_ESECUZIONE with value 20; the second
        // asks for confirmation and ends as SCENARIO_ANNULLATO.
        waitFor(() -> night.state == SystemData.ScenarioState.SCENARIO_ESECUZIONE && night.value == 20);
        tapRow("Night");
        confirm();
        waitFor(() -> night.state == SystemData.ScenarioState.SCENARIO_ANNULLATO);
        back(Screen.HOME);

        click(R.id.cmd_eve_prog);
        waitForPage(Screen.EV_PROG_LIST);
        // Leaving sets output 1 off and output 2 on.
        tapRow("Leaving");
        waitForToast("Command executed");
        assertEquals(SystemData.OutputState.OUT_OFF, output(1).state);
        assertEquals(SystemData.OutputState.OUT_ON, output(2).state);
        back(Screen.HOME);

        click(R.id.cmd_motors);
        waitForPage(Screen.MOTORS_LIST);
        // The motor row opens its page, where the open button sends the command.
        tapRow("Living room shutter");
        click(R.id.mot_butt_open);
        waitForToast("Command executed");
        back(Screen.HOME);

        click(R.id.cmd_smoke);
        waitForPage(Screen.SMOKE_GEN_LIST);
        tapRow("Shop fogger");
        confirm();
        waitForToast("Command executed");
        back(Screen.HOME);

        // BookmarkScenary2 puts Holiday in the scenarios bar, and AlertScenary2 makes it ask for
        // confirmation.
        find(activity.findViewById(R.id.scenarios_bar), "Holiday").performClick();
        confirm();
        waitFor(() -> AppState.systemData.findScenario(2).state == SystemData.ScenarioState.SCENARIO_ESECUZIONE);
    }

    @Test
    public void refusedCommandIsReported() throws Exception {
        connect();
        click(R.id.cmd_smoke);
        waitForPage(Screen.SMOKE_GEN_LIST);
        // The panel refuses this fogger, so the toast reports a failure instead of success.
        tapRow("Store fogger");
        confirm();
        waitForToast("Command failed (1)");
    }

    @Test
    public void listsAndEnablesZones() throws Exception {
        connect();
        tab("SYSTEM");
        click(R.id.sys_zone);
        waitForPage(Screen.ZONES);
        // Enabling Garage door relabels its button to Disable, read from the same row.
        row("Garage door").findViewById(R.id.bEnableDisable).performClick();
        confirm();
        waitFor(() -> AppState.systemData.zones.get(2).enable == SystemData.ZoneEnableState.ZONE_ENABLE_YES);
        assertEquals("Disable", ((TextView) row("Garage door").findViewById(R.id.bEnableDisable)).getText().toString());
        // Disabling asks for confirmation too; zones.get takes the zone number.
        row("Garden camera").findViewById(R.id.bEnableDisable).performClick();
        confirm();
        waitFor(() -> AppState.systemData.zones.get(105).enable == SystemData.ZoneEnableState.ZONE_ENABLE_NO);
        // No visible row shows Office desk.
        assertNull(find(activity.getWindow().getDecorView(), "Office desk"));
    }

    @Test
    public void showsAndCancelsAlarmMemoryAndListsAnomaliesAndAlarmedZones() throws Exception {
        connect();
        click(R.id.homeAreeMemAl);
        waitForPage(Screen.MEM_ALARM);
        click(R.id.mem_alarm_area0);
        waitForPage(Screen.MEM_ALARM_AREA);
        // The row lookup throws if the event is missing, so it checks the memory entry.
        row("12/12/2026 02:46 Hall camera alarm");
        click(R.id.cancMemAl);
        // Cancelling area 0's memory clears its entryTime.
        waitFor(() -> AppState.systemData.areas[0].entryTime == 0);
        back(Screen.MEM_ALARM);
        click(R.id.area24);
        waitForPage(Screen.MEM_ALARM_AREA);
        // The area24 page lists system events; cancelling there resets the message buffer's
        // readIndex to 0.
        row("12/12/2026 03:10 Mains failure");
        click(R.id.cancMemAl);
        waitFor(() -> AppState.systemData.messageBuffer.readIndex == 0);
        back(Screen.MEM_ALARM);
        back(Screen.HOME);

        click(R.id.homeException);
        waitForPage(Screen.ANOMALIES);
        // Each row call checks one listed entry.
        row("Siren tamper");
        back(Screen.HOME);
        click(R.id.homeAlarmList);
        waitForPage(Screen.INFO_ALARMED_ZONE);
        row("Hall camera");
    }

    @Test
    public void readsHistoryPagesAndAnEventPhotoThatATapShowsFullScreen() throws Exception {
        connect();
        tab("History");
        click(R.id.history_system);
        waitForPage(Screen.HIS_EVENT);
        // eventCount is the number of loaded events: 4 for system, 2 for area 1, 10 for the first
        // page of the full history.
        assertEquals(4, AppState.systemData.eventCount);
        back(Screen.HOME);
        tab("History");
        click(R.id.history_area1);
        waitForPage(Screen.HIS_EVENT);
        assertEquals(2, AppState.systemData.eventCount);
        back(Screen.HOME);
        tab("History");
        click(R.id.history_complete);
        waitForPage(Screen.HIS_EVENT);
        assertEquals(10, AppState.systemData.eventCount);

        // a tap on the loading row at the end opens nothing
        ListView list = activity.findViewById(android.R.id.list);
        // Position 10 is one past the ten loaded events, the loading row; clicking it keeps
        // HIS_EVENT.
        list.performItemClick(list.getAdapter().getView(10, null, list), 10, 10);
        assertEquals(Screen.HIS_EVENT, AppState.currentPage);

        // scrolling to the end asks for the next page
        list.setSelection(list.getCount() - 1);
        // Selecting the last row loads the next page, bringing eventCount to 12.
        waitFor(() -> AppState.systemData.eventCount == 12);

        // the Hall camera alarm (event 2) has three photos; a stored second photo that can't be decoded
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Files are named photo_event_base64.bin, so 2_2 is the Hall camera alarm's second photo;
        // with invalid image data disallowed, these bytes fail to decode.
        new File(AppState.photoDir).mkdirs();
        Files.write(Paths.get(AppState.photoDir + "2_2_base64.bin"), "bm90IGFuIGltYWdl".getBytes());
        tapRow("Hall camera");
        waitForPage(Screen.PHOTO);
        // the second page's decode error also clears the counter, so the first photo is waited for on its page
        waitFor(() -> AppState.connect.imageCounter == 0 && photoPage(1) != null
                && photoPage(1).findViewById(R.id.idPhotoToDisplay).getVisibility() == View.VISIBLE);
        // The first photo is fetched and stored under photoDir.
        assertTrue(new File(AppState.photoDir + "1_2_base64.bin").exists());
        View second = photoPage(2);
        // The second page keeps its progress area and shows decodingImageError in place of a
        // percentage.
        assertEquals(View.VISIBLE, second.findViewById(R.id.llPhotoProgress).getVisibility());
        assertEquals(activity.getString(R.string.decodingImageError), ((TextView) second.findViewById(R.id.pbPhotoProgressPercentage)).getText().toString());
        // Byte totals match once all requested photo data has arrived.
        assertTrue(TaskFragment.photoBytesTotal > 0);
        assertEquals(TaskFragment.photoBytesTotal, TaskFragment.photoBytesReceived);
        // a tap on the loaded photo shows it full screen
        ImageView photo = photoPage(1).findViewById(R.id.idPhotoToDisplay);
        // A down and up pair at (20, 20) with equal times reads as a tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The full-screen intent carries the stored file's path.
        assertEquals(AppState.photoDir + "1_2_base64.bin", started.getStringExtra("filePath"));
        ImageView full = Robolectric.buildActivity(FullScreenViewActivity.class, started).setup().get().findViewById(R.id.idPhotoToDisplayFull);
        // The full-screen activity decodes that file to the same bitmap as the page.
        assertTrue(((BitmapDrawable) full.getDrawable()).getBitmap().sameAs(((BitmapDrawable) photo.getDrawable()).getBitmap()));
        ((ViewPager) activity.findViewById(R.id.view_pager_photo_slide)).setCurrentItem(1);
        // Moving to the second page must leave the file in place and no image download pending.
        waitFor(() -> new File(AppState.photoDir + "2_2_base64.bin").exists() && AppState.connect.imageCounter == 0);
    }

    @Test
    public void showsGsmPhotoListAndManagePages() throws Exception {
        connect();
        tab("SYSTEM");
        click(R.id.sys_gsm);
        waitForPage(Screen.GSM);
        // The GSM page lists the credit as a row.
        row("Remaining credit: 12.50 EUR");
        back(Screen.HOME);

        tab("Images");
        click(R.id.ll_photo);
        waitForPage(Screen.PHOTO_LIST);
        // Front door has no row in the photo list.
        assertNull(find(activity.getWindow().getDecorView(), "Front door"));
        tapRow("Garden camera");
        waitForPage(Screen.PHOTO);
        // The single photo is stored as 106_base64.bin once no download is pending.
        waitFor(() -> AppState.connect.imageCounter == 0 && new File(AppState.photoDir + "106_base64.bin").exists());
        back(Screen.PHOTO_LIST);
        back(Screen.HOME);

        tab("Home");
        click(R.id.homeManageId);
        waitForPage(Screen.MANAGE);
        // The manage list opens the smoke generator list.
        tapRow("Smoke generators");
        waitForPage(Screen.SMOKE_GEN_LIST);
    }

    @Test
    public void runsUtilityCommands() throws Exception {
        connect();
        tab("SYSTEM");
        click(R.id.sys_utility);
        waitForPage(Screen.UTILITY);
        click(R.id.llManut);
        // Maintenance and sensor walk test each set their flag in systemData.
        waitFor(() -> AppState.systemData.maintActive);
        click(R.id.llTestSensor);
        waitFor(() -> AppState.systemData.sensorWalkActive);
        click(R.id.llTestSiren);
        waitForToast("Command executed");
        click(R.id.llLocUsrTastDeafult);
        confirm();
        waitForToast("Command executed");
        click(R.id.llLocUsrTastDelete);
        confirm();
        waitForToast("Command executed");
        click(R.id.llRadioCom);
        waitFor(() -> AppState.systemData.radiocomActive);
        click(R.id.llOnDemand);
        waitFor(() -> AppState.systemData.onDemandActive);
        // The first tag tap asks for confirmation and turns tag off; the second turns it back on
        // without a dialog.
        click(R.id.llTag);
        confirm();
        waitFor(() -> !AppState.systemData.tagActive);
        click(R.id.llTag);
        waitFor(() -> AppState.systemData.tagActive);
        // Setting the password asks twice, entry then confirmation, with the same value.
        click(R.id.llUtilSetPw);
        confirm("admin2");
        confirm("admin2");
        waitForToast("Password set");
        click(R.id.llUtilSetUser);
        // The user name is saved at position 1.
        confirm("boss");
        waitForToast("User set at position 1");
    }

    @Test
    public void managesUsers() throws Exception {
        connect();
        tab("SYSTEM");
        click(R.id.sys_utility);
        click(R.id.llManageUsers);
        waitForPage(Screen.USERS_LIST);
        tapRow("anna");
        waitForPage(Screen.USER_DETAIL);
        // users.get(2) is the user shown in the tapped row.
        SystemData.User anna = AppState.systemData.users.get(2);
        click(R.id.llUserAbil);
        waitFor(() -> anna.enableState == SystemData.UserEnableState.USER_ENABLE_NO);
        click(R.id.llTastDeafult);
        confirm();
        waitForToast("Command executed");
        click(R.id.llTastDelete);
        confirm();
        waitForToast("Command executed");
        click(R.id.llRemAccDeafult);
        confirm();
        waitForToast("Command executed");
        click(R.id.llRemAccDelete);
        confirm();
        waitForToast("Command executed");
        // Registering a tag needs no confirmation and relabels the row Delete tag; deleting asks
        // first.
        click(R.id.llUsrTag);
        waitFor(() -> anna.tagRegistered == SystemData.UserTagRegisteredState.USER_TAG_REGISTERED_YES);
        assertEquals("Delete tag", ((TextView) activity.findViewById(R.id.utilUsrTagTv)).getText().toString());
        click(R.id.llUsrTag);
        confirm();
        waitFor(() -> anna.tagRegistered == SystemData.UserTagRegisteredState.USER_TAG_REGISTERED_NO);
        // The radiocom toggle turns that user's radiocom off.
        click(R.id.llUsrRadiocomSet);
        waitFor(() -> anna.radiocomEnable == SystemData.UserRadiocomState.USER_RC_ENABLE_NO);
    }
}
