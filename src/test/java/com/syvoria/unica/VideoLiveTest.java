/*
 * Drives the app end to end under Robolectric against two local servers that each test starts: an
 * account server on HTTPS and a video cloud server built from a JSON seed, which a test may change
 * before the server starts. start() stores one account in preferences, launches the app and waits
 * for the device list. Helpers then tap rows, swipe and tap views with synthetic MotionEvents, and
 * read what the play windows show through their TextViews. Every operation the cloud server
 * receives is logged in memory; tests poll that log with await(), and device() reads the cloud's
 * resulting state directly. stop() runs after each test to restore the HTTPS socket factory and
 * the system properties that start() replaced.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvoria.mytertrais.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stubs.keymaster.KeymasterServer;
import stubs.videocloud.VideoCloudServer;
import videoapi.ApiClient;

/**
 * Live view, playback and a camera's settings: from the device list through MainActivity, the
 * video pages and the video cloud client, against the account server's and the video cloud's
 * stand-ins (the cloud seeded with stubs/videocloud-seed.json).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLiveTest {
    /**
     * Serial numbers of the two cameras seeded under video-token-1; play window texts and logged
     * cloud requests are matched against them.
     */
    private static final String GARDEN = "5K0A1B2CAZ00001", RECORDER = "6M0B3C4DNV00002";
    private KeymasterServer keymaster;
    private VideoCloudServer cloud;
    /**
     * The default HTTPS socket factory from before start() replaced it; stop() puts it back.
     */
    private SSLSocketFactory trusted;
    private MainActivity activity;
    /**
     * Filled by the cloud server's PrintStream with one line per operation, such as "videocloud:
     * deviceAlarmParam" followed by its JSON params; it is written from server threads while the
     * test reads it.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /** The operations the cloud stand-in was sent, one a line. */
    private synchronized String calls() {
        // Returns everything logged so far; callers search it with contains or count operations
        // with split.
        return log.toString();
    }

    /**
     * Undoes start(): it restores HTTPS trust, clears both host properties so the next test's
     * start() sets its own ports, then shuts both servers down.
     */
    @After
    public void stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        System.clearProperty("keymaster.host");
        System.clearProperty(ApiClient.HOST_PROPERTY);
        keymaster.stop();
        cloud.stop();
    }

    /** Starts both stand-ins and the app with one stored account of that video token, on the device list. */
    private void start(String token) throws Exception {
        // A no-op consumer leaves the seed's recorder channels as they are.
        start(token, channels -> { });
    }

    /** As start(token), after that change to the seed's list of video-token-1's recorder channels. */
    private void start(String token, Consumer<JsonArray> recorderChannels) throws Exception {
        trusted = VideoAccountTest.trustStandIns();
        JsonObject seed;
        try (FileReader in = new FileReader("stubs/videocloud-seed.json")) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        // The consumer edits the parsed seed in place, here devices[1] of video-token-1, so its
        // changes are part of the JSON the cloud server reads on the next line.
        recorderChannels.accept(seed.getAsJsonObject("tokens").getAsJsonObject("video-token-1").getAsJsonArray("devices").get(1).getAsJsonObject().getAsJsonArray("channels"));
        // Port 0 lets the system pick a free port, which is read back with getPort(); the
        // autoflushing PrintStream makes each logged line visible in calls() as soon as it is
        // written.
        cloud = new VideoCloudServer(0, new StringReader(seed.toString()), new PrintStream(log, true));
        System.setProperty(ApiClient.HOST_PROPERTY, "http://127.0.0.1:" + cloud.getPort());
        // The JSON is written with single quotes, which replace turns into double quotes; the
        // account carries the same token the stored app account uses below.
        keymaster = new KeymasterServer(0, new StringReader(("{'accounts': [{'email': 'a@example.com', 'kind': 'owner', 'token': '" + token
                + "', 'phones': [{'accid': 'acc-a', 'status': 'owner'}]}]}").replace('\'', '"')), 600, new PrintStream(new ByteArrayOutputStream(), true));
        System.setProperty("keymaster.host", "https://127.0.0.1:" + keymaster.getPort());
        // commit() writes synchronously, so the stored account exists before the activity starts
        // and reads preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("device_video_accounts",
                ("{'emails': [" + VideoAccountTest.appAccount("a@example.com", "acc-a", token, 3600) + "]}").replace('\'', '"')).commit();
        // Granted up front so no permission request interrupts snapshots, recordings or talk.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        activity = StartUpTest.start();
        // Ready once the start-up steps are done (stepIndex -1), the account's devices have loaded
        // and its row is laid out in the list.
        await(() -> AppState.instance.stepIndex == -1 && !AppState.instance.accounts.get(0).allDevices.isEmpty() && row("a@example.com") != null);
    }

    /**
     * Polls up to 300 times, running the main looper and then sleeping 20 ms each time, about six
     * seconds in all. Server answers arrive on other threads, hence the real sleep; the final
     * assert checks the condition again, so a timeout fails the test here.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            StartUpTest.idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The device list's row whose first line contains that text. */
    private View row(String text) {
        // Only laid-out children are searched, so a row that is not laid out is not found and null
        // is returned.
        ListView list = StartUpTest.list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView first = list.getChildAt(i).findViewById(R.id.firstLine);
            if (first != null && first.getText().toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    private void tapRow(String text) {
        ListView list = StartUpTest.list(activity);
        View row = row(text);
        // The position comes from the row view itself, so the click reaches the list's item
        // listener as a real tap would.
        list.performItemClick(row, list.getPositionForView(row), 0);
        StartUpTest.idle();
    }

    /** Swipe row → Edit: the camera's settings page. */
    private void edit(String name) throws InterruptedException {
        // Clicks the row's edit button directly, with no swipe gesture.
        row(name).findViewById(R.id.bEdit).performClick();
        StartUpTest.idle();
        assertEquals(Screen.NEW_EDIT_VIDEO_DEVICE, AppState.currentPage);
    }

    /** The host turns the screen as the app requested (MainActivity handles orientation changes itself). */
    private void rotate(String qualifier, int orientation) {
        // "+land" or "+port" is added to the current qualifiers, so resources resolve for the new
        // orientation before the activity hears of it.
        RuntimeEnvironment.setQualifiers("+" + qualifier);
        // A copy of the current configuration with only the orientation changed is passed to
        // onConfigurationChanged, as the system does on rotation.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = orientation;
        activity.onConfigurationChanged(config);
        StartUpTest.idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        StartUpTest.idle();
    }

    /** The texts the play windows show now, in grid order ("" for a stopped window). */
    private List<String> frames() {
        // Children are walked depth first, so the list holds each window's texts in grid order.
        List<String> texts = new ArrayList<>();
        ViewGroup grid = activity.findViewById(R.id.GridLayout);
        for (int i = 0; i < grid.getChildCount(); i++) collect(grid.getChildAt(i), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // EditTexts are skipped, and only empty texts or those starting with "live" or "playback"
        // are kept; a stopped window adds "", while labels and buttons add nothing.
        if (view instanceof TextView && !(view instanceof EditText)) {
            String text = ((TextView) view).getText().toString();
            if (text.isEmpty() || text.startsWith("live") || text.startsWith("playback")) texts.add(text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** A tap on the grid's window of that index, once the time for a second tap has passed. */
    private void select(int window) {
        // Two points at the same place give a DOWN and then an UP 20 ms later: a tap.
        touch(((ViewGroup) activity.findViewById(R.id.GridLayout)).getChildAt(window), new float[][]{{100, 100}, {100, 100}});
        // Moving the looper's clock on 400 ms lets a pending single-tap callback run instead of
        // waiting for a second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private List<String> live() {
        // Drops the "" of stopped windows and any playback text, leaving only the live windows
        // that are playing.
        return frames().stream().filter(t -> t.startsWith("live")).collect(Collectors.toList());
    }

    private static void touch(View view, float[][] points) {
        // All events share one down time and are 20 ms apart; the first is DOWN, the last is UP,
        // and any in between are MOVE. For example, {{300,100},{250,100},{150,100},{50,100}} is a
        // leftward swipe of 250 px over 60 ms, and the same points reversed swipe right.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, action, points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            // recycle returns the event to MotionEvent's pool once it has been dispatched.
            event.recycle();
        }
        StartUpTest.idle();
    }

    /** One operation straight to the cloud stand-in, to read the state the app left there. */
    private JsonObject cloud(String operation, String params) throws Exception {
        // POSTs to /openapi/<operation> with a JSON body holding a token and a params object.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + cloud.getPort() + "/openapi/" + operation).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The token is read from the first stored account's deviceSerial, so the request uses
            // whatever the app holds for that account.
            out.write(("{'token': '" + AppState.instance.accounts.get(0).deviceSerial + "', 'params': " + params + "}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            // Only result.data is returned; a response without those objects makes getAsJsonObject
            // throw.
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("result").getAsJsonObject("data");
        }
    }

    private static void answer(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be either a framework or an AppCompat AlertDialog, and each class
        // has its own getButton, so its type decides which one is called; which is a
        // DialogInterface.BUTTON_* constant.
        View button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which) : ((AlertDialog) dialog).getButton(which);
        button.performClick();
        StartUpTest.idle();
    }

    @Test
    public void liveViewPlaysPausesSwitchesQualitySoundSplitPagesAndFullScreen() throws Exception {
        // Tapping the account row opens live view of all its cameras.
        start("video-token-1");
        tapRow("a@example.com");
        assertEquals(Screen.VIDEO_LIVE, AppState.currentPage);
        // Page one shows GARDEN ch 0 and recorder channels up to ch 2, all in SD at first.
        await(() -> frames().contains("live\n" + GARDEN + " ch 0 SD"));
        assertTrue(frames().contains("live\n" + RECORDER + " ch 2 SD"));

        View window = ((ViewGroup) activity.findViewById(R.id.GridLayout)).getChildAt(0);
        // A leftward swipe on window 0 moves to the next page, which starts at RECORDER ch 3 and
        // no longer plays GARDEN; the rightward swipe after it comes back.
        touch(window, new float[][]{{300, 100}, {250, 100}, {150, 100}, {50, 100}});
        await(() -> frames().contains("live\n" + RECORDER + " ch 3 SD") && !frames().contains("live\n" + GARDEN + " ch 0 SD"));
        touch(window, new float[][]{{50, 100}, {100, 100}, {200, 100}, {300, 100}});
        await(() -> frames().contains("live\n" + GARDEN + " ch 0 SD"));

        // The layout button toggles between one window and four: 1 live window after the first
        // tap, 4 after the second.
        tap(R.id.live_layout_portrait);
        assertEquals(1, frames().stream().filter(t -> t.startsWith("live")).count());
        // Quality, pause/play and sound then act on the single window: SD becomes HD, pausing
        // leaves no live window, and HD comes back once play resumes.
        tap(R.id.live_mode_portrait);
        assertTrue(frames().contains("live\n" + GARDEN + " ch 0 HD"));
        tap(R.id.live_pauseplay_portrait);
        assertEquals(0, frames().stream().filter(t -> t.startsWith("live")).count());
        tap(R.id.live_pauseplay_portrait);
        await(() -> frames().contains("live\n" + GARDEN + " ch 0 HD"));
        tap(R.id.live_sound_portrait);
        assertEquals(activity.getString(R.string.video_monitor_sound_open), ShadowToast.getTextOfLatestToast());
        tap(R.id.live_layout_portrait);
        assertEquals(4, frames().stream().filter(t -> t.startsWith("live")).count());

        // Full screen requests landscape and hides the action bar; the request alone does not
        // change the configuration, so rotate() delivers it. The landscape scale button reverses
        // both.
        tap(R.id.live_scale_portrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(activity.getSupportActionBar().isShowing());
        rotate("land", Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.live_menu_land).getVisibility());
        tap(R.id.live_scale_land);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.getSupportActionBar().isShowing());
        rotate("port", Configuration.ORIENTATION_PORTRAIT);
        assertEquals(View.GONE, activity.findViewById(R.id.live_menu_land).getVisibility());
    }

    @Test
    public void onAFifthPageTheSelectedChannelPausesSwitchesAndOpensPtzInItsOwnWindow() throws Exception {
        // the recorder's channels 4 to 19, able to pan and tilt
        start("video-token-1", channels -> {
            // Appended after the seed's own channels, these give the recorder enough channels for
            // the swipes below to reach a fifth page.
            for (int i = 4; i < 20; i++)
                channels.add(JsonParser.parseString("{'channelId': '" + i + "', 'channelName': 'Camera " + i + "', 'ability': 'PT'}"));
        });
        tapRow("a@example.com");
        await(() -> frames().contains("live\n" + GARDEN + " ch 0 SD"));
        View window = ((ViewGroup) activity.findViewById(R.id.GridLayout)).getChildAt(0);
        for (int page = 2; page <= 5; page++) {
            touch(window, new float[][]{{300, 100}, {250, 100}, {150, 100}, {50, 100}});
            // Page 1 holds GARDEN ch 0 and recorder ch 0 to 2, so each later page starts one below
            // a multiple of four. Page 2 starts at ch 3, and page 5 at (5-1)*4-1 = 15, showing ch
            // 15 to 18.
            int first = (page - 1) * 4 - 1;
            await(() -> live().equals(List.of("live\n" + RECORDER + " ch " + first + " SD", "live\n" + RECORDER + " ch " + (first + 1) + " SD",
                    "live\n" + RECORDER + " ch " + (first + 2) + " SD", "live\n" + RECORDER + " ch " + (first + 3) + " SD")));
        }
        // PTZ collapses the page onto its selected channel; closing it brings the page back
        tap(R.id.live_main_ptz);
        // The page's first window is the selected one, so PTZ leaves only ch 15 playing.
        assertEquals(List.of("live\n" + RECORDER + " ch 15 SD"), live());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.live_main_layout_ptz).getVisibility());
        tap(R.id.live_main_ptz_close);
        assertEquals(4, live().size());
        // the second window alone: pause, play and quality act on the window shown
        select(1);
        tap(R.id.live_layout_portrait);
        // Ch 16 is the page's second window, so after select(1) the one-window layout shows it
        // rather than the page's first channel.
        assertEquals(List.of("live\n" + RECORDER + " ch 16 SD"), live());
        tap(R.id.live_pauseplay_portrait);
        assertEquals(List.of(), live());
        tap(R.id.live_pauseplay_portrait);
        assertEquals(List.of("live\n" + RECORDER + " ch 16 SD"), live());
        tap(R.id.live_mode_portrait);
        assertEquals(List.of("live\n" + RECORDER + " ch 16 HD"), live());
    }

    @Test
    public void aSnapshotAndARecordingAreFilesPublishedToTheGallery() throws Exception {
        start("video-token-1");
        // Opens live view from the camera's own row.
        tapRow("Garden");
        await(() -> frames().contains("live\n" + GARDEN + " ch 0 SD"));
        // The gallery: what the app publishes is written to the media collection's new rows.
        ByteArrayOutputStream image = new ByteArrayOutputStream(), video = new ByteArrayOutputStream();
        ShadowContentResolver gallery = shadowOf(activity.getContentResolver());
        // With the insert counter set to 0, the image's insert is expected to get row 1 and the
        // recording's row 2, the URIs registered below; bytes the app writes to those rows land in
        // these streams.
        gallery.setNextDatabaseIdForInserts(0);
        gallery.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), image);
        gallery.registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/2"), video);
        tap(R.id.live_main_snapshot);
        assertEquals(activity.getString(R.string.video_monitor_image_capture_success), ShadowToast.getTextOfLatestToast());
        // The snapshot is also kept in the app's external pictures directory under a name that
        // starts with the camera's name, and the gallery copy must have the same length.
        File[] pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().startsWith("Garden_") && pictures[0].length() > 0);
        assertEquals(pictures[0].length(), image.size());
        assertEquals("image/jpeg", gallery.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The first tap starts recording and the second stops it, after which the movie is written
        // and published.
        tap(R.id.live_main_record);
        tap(R.id.live_main_record);
        assertEquals(activity.getString(R.string.video_monitor_video_record_success), ShadowToast.getTextOfLatestToast());
        File[] movies = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).listFiles();
        assertEquals(1, movies.length);
        assertTrue(movies[0].length() > 0);
        assertEquals(movies[0].length(), video.size());
    }

    @Test
    public void talkOpensOnACameraThatCanTalkOnly() throws Exception {
        start("video-token-1");
        tapRow("Garden");
        await(() -> frames().contains("live\n" + GARDEN + " ch 0 SD"));
        // Talk opens on GARDEN, and the button shows the active drawable once that has happened; a
        // second tap closes it with a toast and the normal icon.
        tap(R.id.live_main_talk);
        await(() -> talkIcon() == R.drawable.ic_live_talk_active);
        tap(R.id.live_main_talk);
        assertEquals(activity.getString(R.string.video_monitor_media_talk_close), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_live_talk_n, talkIcon());
        // Back returns to the device list to open the recorder, where talk is refused with a
        // toast.
        activity.onBackPressed();
        StartUpTest.idle();
        tapRow("Recorder");
        await(() -> frames().contains("live\n" + RECORDER + " ch 0 SD"));
        tap(R.id.live_main_talk);
        assertEquals(activity.getString(R.string.video_monitor_media_talk_impossible), ShadowToast.getTextOfLatestToast());
        // talk closes the sound another window had open
        activity.onBackPressed();
        StartUpTest.idle();
        // The account row opens the grid. Window 1 opens sound, then talk opens and closes on
        // window 0; after that, sound on window 1 reports opening again.
        tapRow("a@example.com");
        await(() -> frames().contains("live\n" + RECORDER + " ch 0 SD"));
        select(1);
        tap(R.id.live_sound_portrait);
        assertEquals(activity.getString(R.string.video_monitor_sound_open), ShadowToast.getTextOfLatestToast());
        select(0);
        tap(R.id.live_main_talk);
        await(() -> talkIcon() == R.drawable.ic_live_talk_active);
        tap(R.id.live_main_talk);
        select(1);
        tap(R.id.live_sound_portrait);
        assertEquals(activity.getString(R.string.video_monitor_sound_open), ShadowToast.getTextOfLatestToast());
    }

    private int talkIcon() {
        // The resource id the drawable was created from, so the icon's state can be compared with
        // drawable resource ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.live_main_talk)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void thePtzPadMovesWhileHeldStopsOnReleaseAndATapMovesBriefly() throws Exception {
        start("video-token-1");
        tapRow("Garden");
        await(() -> frames().contains("live\n" + GARDEN + " ch 0 SD"));
        tap(R.id.live_main_ptz);
        View pad = activity.findViewById(R.id.live_main_ptz_pad);
        // The pad gets 300x300 bounds so the touch points below fall inside it; (150,150) is its
        // centre.
        pad.layout(0, 0, 300, 300);
        // A press at the centre is dragged to (150,20) and held there; the test expects a
        // controlMovePTZ for GARDEN ch 0 with operation "10", then a call ending in operation "0"
        // with duration 30000.
        touch(pad, new float[][]{{150, 150}, {150, 20}, {150, 20}, {150, 20}});
        await(() -> calls().contains("controlMovePTZ {\"deviceId\":\"" + GARDEN + "\",\"channelId\":\"0\",\"operation\":\"10\""));
        // the move and the stop are sent on separate threads, so the move may reach the cloud last
        await(() -> calls().contains("\"operation\":\"0\",\"duration\":30000}"));
        // The finger goes down and stays at the centre, and only the UP lands at (290,150), so the
        // gesture counts as a tap: one call with operation "3" and duration 200 is expected.
        touch(pad, new float[][]{{150, 150}, {150, 150}, {150, 150}, {290, 150}});
        await(() -> calls().contains("\"operation\":\"3\",\"duration\":200}"));
        assertFalse(calls().endsWith("\"operation\":\"10\",\"duration\":200}\n"));
        // a drag on the picture in landscape leaves PTZ open
        rotate("land", Configuration.ORIENTATION_LANDSCAPE);
        // Landscape shows its own PTZ panel; after a swipe on window 0 and turning back, the
        // portrait PTZ layout is still visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.live_land_ptz).getVisibility());
        touch(((ViewGroup) activity.findViewById(R.id.GridLayout)).getChildAt(0), new float[][]{{300, 100}, {250, 100}, {150, 100}, {50, 100}});
        rotate("port", Configuration.ORIENTATION_PORTRAIT);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.live_main_layout_ptz).getVisibility());
    }

    @Test
    public void playbackPlaysTheRecordingFromTheAlarmsTimeOrTheDaysStartAndBackReturnsToLive() throws Exception {
        start("video-token-1");
        // A zone alarm's camera, opened as MainActivity opens it from the notification.
        android.os.Bundle alarm = new android.os.Bundle();
        // The keys are passed to openPage as they stand, "channell_id" included; the alarm time is
        // parsed in the default time zone.
        alarm.putString("video_device_sn", GARDEN);
        alarm.putString("coming_from", "notification");
        alarm.putInt("channell_id", 0);
        alarm.putLong("playback_time", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse("13/12/2026 00:30:00").getTime());
        activity.openPage(Screen.VIDEO_LIVE, alarm);
        StartUpTest.idle();
        await(() -> frames().contains("live\n" + GARDEN + " ch 0 SD"));
        // Playback opened from this live page starts at the alarm's time, shown to the minute.
        assertEquals(List.of("playback\n" + GARDEN + " ch 0 from 13/12/2026 00:30"), playback());
        ArrayList<View> pause = new ArrayList<>();
        // The pause control is found by its content description, the ui_live_pause string, inside
        // the fragment container.
        activity.findViewById(R.id.fragment_container).findViewsWithText(pause, activity.getString(R.string.ui_live_pause), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        pause.get(0).performClick();
        List<String> shown = new ArrayList<>();
        collect(activity.findViewById(R.id.fragment_container), shown);
        // Once paused, the only text collected from the playback window is "", a stopped window.
        assertEquals(List.of(""), shown);
        // Back leaves playback for the live page it came from; a second back returns to the device
        // list.
        activity.onBackPressed();
        StartUpTest.idle();
        assertEquals(Screen.VIDEO_LIVE, AppState.currentPage);
        await(() -> frames().contains("live\n" + GARDEN + " ch 0 SD"));
        activity.onBackPressed();
        StartUpTest.idle();
        tapRow("Garden");
        await(() -> frames().contains("live\n" + GARDEN + " ch 0 SD"));
        // Opened from the device list with no alarm time, playback starts at midnight of today's
        // date in the default time zone.
        assertEquals(List.of("playback\n" + GARDEN + " ch 0 from " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " 00:00"), playback());
    }

    /** Opens playback from the live page's menu; the texts its window shows once it plays. */
    private List<String> playback() {
        // Simulates choosing the playback item from the options menu, using a RoboMenuItem that
        // carries its id.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_video_playback));
        StartUpTest.idle();
        assertEquals(Screen.VIDEO_PLAYBACK, AppState.currentPage);
        List<String> shown = new ArrayList<>();
        collect(activity.findViewById(R.id.fragment_container), shown);
        return shown;
    }

    /** The settings page of that camera once its seven readings have arrived. */
    private void settings(String name) throws InterruptedException {
        // Waits until both operations are logged and tv_sub_record has changed from "-".
        edit(name);
        await(() -> calls().contains("videocloud: deviceAlarmParam") && calls().contains("videocloud: localRecordPlan")
                && !((TextView) activity.findViewById(R.id.tv_sub_record)).getText().toString().equals("-"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void press(int id) {
        View box = activity.findViewById(id);
        // The view is marked pressed only for the click, as during a finger press, then released.
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
        StartUpTest.idle();
    }

    @Test
    public void aCamerasSettingsPageShowsAndChangesItsSettings() throws Exception {
        start("video-token-1");
        // left before its readings arrive, the page takes none of them
        row("Garden").findViewById(R.id.bEdit).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        // Waiting for a reading request and the list, then 300 ms and a looper run, lets the late
        // answers reach the app after the page is gone.
        await(() -> calls().contains("videocloud: deviceAlarmParam") && AppState.currentPage == Screen.DEVICE_LIST);
        Thread.sleep(300);
        StartUpTest.idle();
        settings("Garden");
        // Values from the seeded GARDEN device: firmware version, new-version tip, SD status,
        // storage use, flip off, LED on and continuous recording.
        assertEquals("2.800.0000000.5.R", text(R.id.tv_device_version));
        assertEquals(activity.getString(R.string.lc_demo_device_version_new_tip2), text(R.id.tv_device_version2));
        assertTrue(text(R.id.subSD).endsWith(" normal - " + activity.getString(R.string.formatSDCard)));
        assertEquals(activity.getString(R.string.titUsedStorage) + " 4.0 GB / 29.7 GB", text(R.id.usedBytes));
        assertFalse(((CheckBox) activity.findViewById(R.id.checkbox_reverse)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkboxLedStatus)).isChecked());
        assertEquals(activity.getString(R.string.continuos_record), text(R.id.tv_sub_record));

        // Each change is made in turn (name, flip, LED, record frame, motion slider, SD format,
        // restart) and checked against the cloud afterwards.
        tap(R.id.rlModifyName);
        VideoAccountTest.field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Front garden");
        answer(DialogInterface.BUTTON_POSITIVE);
        press(R.id.checkbox_reverse);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Flipping shows a framework ProgressDialog; the test waits for it to close before
        // pressing the LED.
        assertTrue(progress instanceof android.app.ProgressDialog);
        await(() -> !progress.isShowing());
        press(R.id.checkboxLedStatus);
        tap(R.id.cellRecordFrame);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        StartUpTest.idle();
        Slider slider = activity.findViewById(R.id.sliderMotion);
        // The slider gets 500x48 bounds; a tap at x=499 sets it near its right end, which the
        // cloud stores as sensitivity 100.
        slider.layout(0, 0, 500, 48);
        touch(slider, new float[][]{{499, 24}, {499, 24}});
        await(() -> calls().contains("videocloud: setDeviceAlarmSensitivity"));
        tap(R.id.cellSD);
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> "success".equals(ShadowToast.getTextOfLatestToast()));
        tap(R.id.cellMaintenance);
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> activity.getString(R.string.titRestartDeviceOK).equals(ShadowToast.getTextOfLatestToast()));

        // The cloud's own record of GARDEN and its channel 0 after the changes; usedBytes is 0
        // after the format.
        JsonObject device = device(GARDEN), channel = device.getAsJsonArray("channels").get(0).getAsJsonObject();
        assertEquals("Front garden", device.get("name").getAsString());
        assertEquals("off", device.get("breathingLight").getAsString());
        assertEquals(0, device.get("usedBytes").getAsLong());
        assertEquals("reverse", channel.get("direction").getAsString());
        assertEquals(100, channel.get("sensitive").getAsInt());
        assertEquals("00:00:00", channel.getAsJsonArray("rules").get(6).getAsJsonObject().get("endTime").getAsString());
        // the page is left before the answers to a format and a restart arrive
        for (int cell : new int[]{R.id.cellSD, R.id.cellMaintenance}) {
            activity.findViewById(cell).performClick();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        activity.onBackPressed();
        await(() -> AppState.instance.findDeviceById(GARDEN).name.equals("Front garden"));
        // split gives one more piece than there are matches when text follows the last one, as
        // each log line's params do, so 3 pieces means two restartDevice calls: the earlier one
        // and this one.
        await(() -> calls().split("videocloud: restartDevice").length == 3);
        // Leaves time for the last answers to arrive after the page has closed.
        Thread.sleep(300);
        StartUpTest.idle();
    }

    @Test
    public void theFirmwareUpgradesOnceThenTheCloudsRefusalIsShown() throws Exception {
        start("video-token-1");
        settings("Garden");
        // The upgrade page shows the cloud's newer version and its notes.
        tap(R.id.cellUpgrade);
        assertEquals(Screen.UPGRADE_VIDEO_DEVICE, AppState.currentPage);
        assertEquals("2.800.0000000.7.R", text(R.id.tv_device_version));
        assertEquals("Fixes night vision switching.", text(R.id.tv_device_version2));
        tap(R.id.tv_upgrade);
        answer(DialogInterface.BUTTON_POSITIVE);
        // After a confirmed upgrade the cloud reports the device at the new version; a second
        // attempt shows the cloud's refusal as a toast.
        await(() -> activity.getString(R.string.lc_demo_device_update_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2.800.0000000.7.R", device(GARDEN).get("version").getAsString());
        tap(R.id.tv_upgrade);
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> "The device firmware is up to date.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theTimeZoneChosenFromTheListIsSetOnTheCamera() throws Exception {
        start("video-token-1");
        settings("Garden");
        tap(R.id.cellTimeSettings);
        assertEquals(Screen.VIDEO_TIME_SETTINGS, AppState.currentPage);
        // The page is looked up by its fragment tag, and its first child opens the time zone list.
        ViewGroup page = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("timeSettingsVideoFragment").getView();
        page.getChildAt(0).performClick();
        StartUpTest.idle();
        assertEquals(Screen.TIME_ZONE_LIST, AppState.currentPage);
        // Item 14 of the list is sent as areaIndex "14", and the time settings page is shown
        // again.
        StartUpTest.list(activity).performItemClick(null, 14, 14);
        StartUpTest.idle();
        assertEquals(Screen.VIDEO_TIME_SETTINGS, AppState.currentPage);
        await(() -> calls().contains("videocloud: setDeviceTimeZone {\"deviceId\":\"" + GARDEN + "\",\"areaIndex\":\"14\"}"));
        activity.onBackPressed();
        StartUpTest.idle();
        tap(R.id.cellTimeSettings);
        List<String> shown = new ArrayList<>();
        await(() -> {
            // Cleared on each poll so texts from earlier attempts don't count; the reopened page
            // must show the tz14 string.
            shown.clear();
            collectAll(activity.getSupportFragmentManager().findFragmentByTag("timeSettingsVideoFragment").getView(), shown);
            return shown.contains(activity.getString(R.string.tz14));
        });
    }

    private static void collectAll(View view, List<String> texts) {
        // Unlike collect, keeps the text of every TextView, EditTexts included.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectAll(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void aRecordersChannelIsRenamedWhenItsFieldLosesFocus() throws Exception {
        // Garage's channel id is not its place in the list
        start("video-token-1", channels -> channels.get(1).getAsJsonObject().addProperty("channelId", "5"));
        // The recorder's settings lead to its channel list, where row 1 is Garage, whose id is now
        // "5".
        edit("Recorder");
        tap(R.id.channelListRL);
        assertEquals(Screen.CHANNEL_LIST_NAME_VIDEO, AppState.currentPage);
        EditText garage = VideoAccountTest.field(StartUpTest.list(activity).getChildAt(1));
        assertEquals("Garage", garage.getText().toString());
        garage.requestFocus();
        garage.setText("Driveway");
        // Losing focus sends the rename; the cloud's channel at index 1 must then hold the new
        // name.
        garage.clearFocus();
        await(() -> "Driveway".equals(device(RECORDER).getAsJsonArray("channels").get(1).getAsJsonObject().get("channelName").getAsString()));
        // laid out again, the list shows the new name; the old name is sent back, then the new one, and an unchanged field sends nothing
        garage = VideoAccountTest.field(StartUpTest.list(activity).getChildAt(1));
        assertEquals("Driveway", garage.getText().toString());
        for (String name : new String[]{"Garage", "Driveway"}) {
            garage.requestFocus();
            garage.setText(name);
            garage.clearFocus();
            await(() -> name.equals(device(RECORDER).getAsJsonArray("channels").get(1).getAsJsonObject().get("channelName").getAsString()));
        }
        garage.requestFocus();
        garage.clearFocus();
        Thread.sleep(300); // the cloud's answer reaches the page
        StartUpTest.idle();
        // split gives one piece more than there are occurrences here, so 3 means three renames
        // (Driveway, Garage, Driveway); the final focus change with unchanged text adds none.
        assertEquals(3, calls().split("videocloud: modifyDeviceName").length - 1);
        activity.onBackPressed();
        // After back, the app's own channel list holds the new name.
        await(() -> AppState.instance.findChannelsByDeviceId(RECORDER).get(1).channelName.equals("Driveway"));
    }

    @Test
    public void aMissingStorageMediumIsNotReportedButOtherCloudErrorsAre() throws Exception {
        // Shop under video-token-2 reports a storage status of "empty", and the cloud's no-medium
        // error is not shown as a toast.
        start("video-token-2");
        settings("Shop");
        assertTrue(calls().contains("videocloud: deviceStorage"));
        assertEquals(activity.getString(R.string.video_setup_status) + " empty", text(R.id.subSD));
        assertFalse(ShadowToast.showedToast("The device has no storage medium."));
        // Unbinding the device on the cloud directly makes the next change, the LED press, fail,
        // and the cloud's error appears as a toast.
        cloud("unBindDevice", "{'deviceId': '5K0A9E8FAZ00003'}");
        press(R.id.checkboxLedStatus);
        await(() -> ShadowToast.showedToast("The device 5K0A9E8FAZ00003 does not exist."));
        // its readings fail now: a move of the slider has no threshold to send
        activity.onBackPressed();
        StartUpTest.idle();
        edit("Shop");
        // 3 pieces means a second deviceAlarmParam request, made when the page is opened again.
        await(() -> calls().split("videocloud: deviceAlarmParam").length == 3);
        Thread.sleep(300);
        StartUpTest.idle();
        Slider slider = activity.findViewById(R.id.sliderMotion);
        slider.layout(0, 0, 500, 48);
        touch(slider, new float[][]{{499, 24}, {499, 24}});
        // The slider move sends no setDeviceAlarmSensitivity.
        assertFalse(calls().contains("videocloud: setDeviceAlarmSensitivity"));
    }

    private JsonObject device(String id) {
        try {
            // Reads only page 1 of the cloud's device list and returns the device with that id.
            return cloud("deviceList", "{'page': 1}").getAsJsonArray("deviceList").asList().stream().map(d -> d.getAsJsonObject())
                    .filter(d -> d.get("deviceId").getAsString().equals(id)).findFirst().get();
        } catch (Exception e) {
            // Any failure, including NoSuchElementException from get() when no device has that id,
            // becomes an AssertionError that fails the test.
            throw new AssertionError(e);
        }
    }
}
