/*
 * Robolectric tests of the video account flows. They cover registering and joining accounts,
 * start-up checks and token renewal, deleting accounts, authorising phones and an installer's
 * maintenance visits. Each test starts a KeymasterServer with accounts given as JSON and a
 * VideoCloudServer with two tokens. The app is pointed at them through the "keymaster.host" and
 * ApiClient.HOST_PROPERTY system properties, and then MainActivity is driven. Everything the
 * account server prints, including one-time codes, goes into one buffer that tests search. Because
 * the app works on other threads, checks use await, which idles the main looper and sleeps until a
 * condition holds or its tries run out.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import stubs.keymaster.KeymasterServer;
import stubs.videocloud.VideoCloudServer;
import videoapi.ApiClient;

/**
 * Video accounts through the account server: MainActivity, PhoneListPresenter and
 * VideoAccountManager against the account server's and the video cloud's stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAccountTest {
    /**
     * Video cloud data. video-token-1 has one device with one channel and video-token-2 has none.
     * It is written with single quotes, which are turned into double quotes before use.
     */
    private static final String CLOUD = "{'tokens': {'video-token-1': {'devices': [{'deviceId': 'CAM1', 'name': 'Garden',"
            + " 'deviceModel': 'IPC-C22E', 'catalog': 'IPC', 'ability': '', 'channels': [{'channelId': '0', 'channelName': 'Garden'}]}]},"
            + " 'video-token-2': {'devices': []}}}";
    /**
     * Receives all of the account server's output, both request lines and the mails with codes. It
     * is read through log().
     */
    private final ByteArrayOutputStream mail = new ByteArrayOutputStream();
    private KeymasterServer keymaster;
    private VideoCloudServer cloud;
    /**
     * The default HTTPS socket factory from before the test. stop() puts it back.
     */
    private SSLSocketFactory trusted;

    @Before
    public void trustTheStandIn() throws Exception {
        trusted = trustStandIns();
        // Port 0 lets the cloud server choose a free port, which is read back with getPort.
        cloud = new VideoCloudServer(0, new StringReader(CLOUD.replace('\'', '"')));
        System.setProperty(ApiClient.HOST_PROPERTY, "http://127.0.0.1:" + cloud.getPort());
    }

    /** Trusts the stand-ins' certificate for HTTPS, as the start command's javax.net.ssl.trustStore does; returns the factory to put back. */
    static SSLSocketFactory trustStandIns() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The path is resolved against the working directory, not the classpath.
        try (FileInputStream in = new FileInputStream("stubs/certs/server.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        // No key managers are given, so only trust changes. The client presents no certificate.
        tls.init(null, trust.getTrustManagers(), null);
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // This changes the default for every HttpsURLConnection in the JVM. That is why stop()
        // puts back the factory saved here.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return before;
    }

    @After
    public void stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        System.clearProperty("keymaster.host");
        System.clearProperty(ApiClient.HOST_PROPERTY);
        // keymaster is only set by start(). Every test therefore has to call start, or this line
        // throws.
        keymaster.stop();
        cloud.stop();
    }

    /** Starts the account server with these accounts, stores the app's accounts, starts the app. */
    private MainActivity start(String serverAccounts, String appAccounts, int otpSeconds) throws Exception {
        // otpSeconds goes to the server. It is 600 by default, and anExpiredCodeDropsTheAccount
        // passes 0 and expects the expired-code message.
        keymaster = new KeymasterServer(0, new StringReader(("{'accounts': [" + serverAccounts + "]}").replace('\'', '"')), otpSeconds, new PrintStream(mail, true));
        System.setProperty("keymaster.host", "https://127.0.0.1:" + keymaster.getPort());
        // With null, no accounts are stored, so the app starts with none.
        if (appAccounts != null)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("device_video_accounts", ("{'emails': [" + appAccounts + "]}").replace('\'', '"')).commit();
        return StartUpTest.start();
    }

    private MainActivity start(String serverAccounts, String appAccounts) throws Exception {
        return start(serverAccounts, appAccounts, 600);
    }

    static String appAccount(String email, String accid, String token, long secondsLeft) {
        // Builds an account in the app's stored form: id holds the e-mail, deviceName the account
        // id, deviceSerial the video token and deviceType an epoch-second time. That time is
        // secondsLeft from now: with 240 the start-up test expects the token to be renewed, and
        // with 3600 it expects no renewal.
        return "{'id': '" + email + "', 'deviceName': '" + accid + "', 'deviceSerial': '" + token
                + "', 'deviceType': " + (System.currentTimeMillis() / 1000 + secondsLeft) + "}";
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds, each with at least 20 ms of real sleep, so the wait lasts at least about 10
        // s before it fails.
        await(condition, 500);
    }

    private static void await(BooleanSupplier condition, int tries) throws InterruptedException {
        // Each round runs 100 ms of the main looper's fake time, then sleeps 20 ms so the servers
        // and the app's worker threads can move on. The condition is asserted once more at the
        // end, so a condition never met fails the test.
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            StartUpTest.idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private synchronized String log() {
        return mail.toString();
    }

    private void awaitLog(String text) throws InterruptedException {
        await(() -> log().contains(text));
    }

    private static int count(String text, String of) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts. For
        // example, "aXbX" split on "X" gives 3 pieces, which is a count of 2. Quoting makes braces
        // and dots in the text literal.
        return text.split(Pattern.quote(of), -1).length - 1;
    }

    /** Points the app at a port where no server listens. */
    private static void unreachable() throws IOException {
        // The socket takes a free port and is closed when the try block ends. Requests then go to
        // a port where nothing listens.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("keymaster.host", "https://127.0.0.1:" + free.getLocalPort());
        }
    }

    /** The last one-time code the server sent to that e-mail. */
    private String code(String email) {
        // Every matching line is found, and the loop keeps the last one, so a resent code wins.
        // The result is null if no code was sent to that e-mail.
        Matcher m = Pattern.compile("one-time code (\\d+) for " + Pattern.quote(email)).matcher(log());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog other than the one shown before. */
    private static Dialog nextDialog(Dialog before) throws InterruptedException {
        // Dialogs are compared by identity. The wait ends only when a different dialog is the
        // latest one and it is showing.
        await(() -> dialog() != before && dialog().isShowing());
        return dialog();
    }

    /** Types into the dialog's field (if text is given) and presses one of its buttons. */
    private static void answer(Dialog dialog, String text, int which) {
        // The field is found by walking the dialog's decor view.
        if (text != null) field(dialog.getWindow().getDecorView()).setText(text);
        // The app shows both platform and AppCompat alert dialogs, so the button is fetched
        // through whichever class this one is. Any other Dialog type fails the cast.
        View button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        StartUpTest.idle();
    }

    /** The first text field in view. */
    static EditText field(View view) {
        // Depth-first in child order. The result is null when the view holds no EditText.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static void menu(MainActivity activity, int item) {
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        StartUpTest.idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Settings → account list → new, with that role and e-mail; returns the dialog that follows. */
    private static Dialog register(MainActivity activity, int role, String email) throws InterruptedException {
        // The account list page is opened directly with openPage, not through the drawer.
        activity.openPage(Screen.VIDEO_ACCOUNT_LIST, null);
        StartUpTest.idle();
        menu(activity, R.id.action_new);
        // The first dialog asks for a role. The tests press positive to register a new account and
        // negative to join an existing one.
        answer(dialog(), null, role);
        Dialog emailDialog = dialog();
        answer(emailDialog, email, DialogInterface.BUTTON_POSITIVE);
        // The e-mail dialog is returned so callers can pass it to nextDialog and wait for whatever
        // follows.
        return emailDialog;
    }

    @Test
    public void aNewAccountIsAddedWithTheEmailedCode() throws Exception {
        MainActivity activity = start("", null);
        Dialog otp = nextDialog(register(activity, DialogInterface.BUTTON_POSITIVE, "me@example.com"));
        answer(otp, code("me@example.com"), DialogInterface.BUTTON_POSITIVE);
        // Both must be true: one account, and its device list loaded from the cloud, where
        // video-token-1 has one device.
        await(() -> AppState.instance.accounts.size() == 1 && AppState.instance.accounts.get(0).allDevices.size() == 1);
        DeviceDetail account = AppState.instance.accounts.get(0);
        assertEquals("OK", account.label);
        assertEquals(1, account.state);
        assertEquals(1, account.index);
        assertEquals("video-token-1", account.deviceSerial);
        assertEquals("Garden", account.allDevices.get(0).name);
        // The stored JSON must contain the account's deviceName, which holds its account id.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("device_video_accounts", "").contains(account.deviceName));
        assertEquals("me@example.com", text(StartUpTest.list(activity).getChildAt(0), R.id.accountName));
    }

    @Test
    public void aWrongCodeIsAskedAgainOnceThenTheAccountIsDropped() throws Exception {
        MainActivity activity = start("", null);
        Dialog otp = nextDialog(register(activity, DialogInterface.BUTTON_POSITIVE, "me@example.com"));
        // Picks a code sure to differ from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        String wrong = code("me@example.com").equals("000000") ? "111111" : "000000";
        answer(otp, wrong, DialogInterface.BUTTON_POSITIVE);
        // The first wrong code brings a new code dialog with the otp_verification_fail2 toast. The
        // second wrong code drops the account with otp_verification_fail.
        Dialog again = nextDialog(otp);
        assertEquals(activity.getString(R.string.otp_verification_fail2), ShadowToast.getTextOfLatestToast());
        answer(again, wrong, DialogInterface.BUTTON_POSITIVE);
        await(() -> activity.getString(R.string.otp_verification_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppState.instance.accounts.isEmpty());
    }

    @Test
    public void anExpiredCodeDropsTheAccount() throws Exception {
        // otpSeconds is 0 here, so the correct code is answered with otp_verification_expired and
        // the account is dropped.
        MainActivity activity = start("", null, 0);
        Dialog otp = nextDialog(register(activity, DialogInterface.BUTTON_POSITIVE, "me@example.com"));
        answer(otp, code("me@example.com"), DialogInterface.BUTTON_POSITIVE);
        await(() -> activity.getString(R.string.otp_verification_expired).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppState.instance.accounts.isEmpty());
    }

    @Test
    public void joiningAnUnknownOrAnInstallersAccountIsRefused() throws Exception {
        // The server knows only an installer account.
        MainActivity activity = start("{'email': 'fitter@example.com', 'kind': 'installer'}", null);
        // Joining an e-mail the server does not know gives titMailNotFound. Joining the
        // installer's e-mail gives titAccountRegisterd. Neither adds an account.
        register(activity, DialogInterface.BUTTON_NEGATIVE, "nobody@example.com");
        await(() -> activity.getString(R.string.titMailNotFound).equals(ShadowToast.getTextOfLatestToast()));
        register(activity, DialogInterface.BUTTON_NEGATIVE, "fitter@example.com");
        await(() -> activity.getString(R.string.titAccountRegisterd).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppState.instance.accounts.isEmpty());
    }

    @Test
    public void joiningAnAccountWaitsForItsOwner() throws Exception {
        MainActivity activity = start("{'email': 'family@example.com', 'kind': 'owner', 'phones': [{'descr': 'Anna', 'status': 'owner'}]}", null);
        Dialog pending = nextDialog(register(activity, DialogInterface.BUTTON_NEGATIVE, "family@example.com"));
        // Confirming the dialog that follows adds the account labelled "pending", and its row's
        // status ends with video_setup_pending.
        answer(pending, null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("pending", AppState.instance.accounts.get(0).label);
        assertTrue(text(StartUpTest.list(activity).getChildAt(0), R.id.accountStatus).endsWith(activity.getString(R.string.video_setup_pending)));
    }

    @Test
    public void startUpVerifiesEachAccountAndRenewsOnlyATokenAboutToExpire() throws Exception {
        // On the server there is an owner with token 1, a suspended account with token 2 and a
        // pending account with no token. The app holds these three, with their tokens ending in
        // 240 s, 3600 s and no time.
        MainActivity activity = start("{'email': 'a@example.com', 'kind': 'owner', 'token': 'video-token-1', 'phones': [{'accid': 'acc-a', 'status': 'owner'}]},"
                        + "{'email': 'b@example.com', 'kind': 'owner', 'suspended': true, 'token': 'video-token-2', 'phones': [{'accid': 'acc-b', 'status': 'allow'}]},"
                        + "{'email': 'c@example.com', 'kind': 'owner', 'phones': [{'accid': 'acc-c', 'status': 'pending'}]}",
                appAccount("a@example.com", "acc-a", "video-token-1", 240) + "," + appAccount("b@example.com", "acc-b", "video-token-2", 3600)
                        + "," + appAccount("c@example.com", "acc-c", "", 0));
        // The wait is for acc-c's verify line, then for stepIndex to become -1, which the tests
        // take as the end of the start-up work.
        awaitLog("verify {\"accid\":\"acc-c\"}");
        await(() -> AppState.instance.stepIndex == -1);
        // gettoken is sent only for the token 240 s from its end, not for the one 3600 s away.
        assertTrue(log().contains("gettoken {\"accid\":\"acc-a\"}"));
        assertFalse(log().contains("gettoken {\"accid\":\"acc-b\"}"));
        // After renewal, the first account's time lies more than an hour from now, and its device
        // list is loaded again.
        assertTrue(AppState.instance.accounts.get(0).deviceType > System.currentTimeMillis() / 1000 + 3600);
        assertEquals(1, AppState.instance.accounts.get(0).allDevices.size());
        assertEquals("suspended", AppState.instance.accounts.get(1).label);
        assertEquals("pending", AppState.instance.accounts.get(2).label);

        activity.openPage(Screen.VIDEO_ACCOUNT_LIST, null);
        StartUpTest.idle();
        ListView list = StartUpTest.list(activity);
        assertTrue(text(list.getChildAt(1), R.id.accountStatus).endsWith(activity.getString(R.string.video_setup_disabled)));
        assertTrue(text(list.getChildAt(2), R.id.accountStatus).endsWith(activity.getString(R.string.video_setup_pending)));
        // A refresh verifies the accounts again, so acc-c's verify line is expected twice in the
        // log.
        menu(activity, R.id.action_refresh);
        // the refresh is waited for to its end, so no answer of it reaches the next case
        await(() -> count(log(), "verify {\"accid\":\"acc-c\"}") == 2 && AppState.instance.stepIndex == -1);
    }

    @Test
    public void theAccountListShowsLevelsAndDeletesThroughTheServer() throws Exception {
        MainActivity activity = start("{'email': 'a@example.com', 'kind': 'owner', 'token': 'video-token-1', 'phones': [{'accid': 'acc-a', 'status': 'owner'}]},"
                        + "{'email': 't@example.com', 'kind': 'tenant', 'token': 'video-token-2', 'phones': [{'accid': 'acc-t', 'status': 'owner'}]}",
                appAccount("a@example.com", "acc-a", "video-token-1", 3600) + "," + appAccount("t@example.com", "acc-t", "video-token-2", 3600));
        // The wait also covers the tenant account's OK label, so the list is read only once both
        // rows have their final state.
        await(() -> AppState.instance.stepIndex == -1 && "OK".equals(AppState.instance.accounts.get(1).label));
        activity.openPage(Screen.VIDEO_ACCOUNT_LIST, null);
        StartUpTest.idle();
        ListView list = StartUpTest.list(activity);
        // The owner's row ends with video_setup_admin. The tenant's row contains video_setup_loan
        // and hides its delete button.
        assertTrue(text(list.getChildAt(0), R.id.accountStatus).endsWith(activity.getString(R.string.video_setup_admin)));
        assertTrue(text(list.getChildAt(1), R.id.accountStatus).contains(activity.getString(R.string.video_setup_loan)));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.deleteAccount).getVisibility());

        // Deleting asks for confirmation. The server is then sent unregister with the account id,
        // and the account leaves both memory and preferences.
        list.getChildAt(0).findViewById(R.id.deleteAccount).performClick();
        answer(dialog(), null, DialogInterface.BUTTON_POSITIVE);
        await(() -> AppState.instance.accounts.size() == 1);
        assertTrue(log().contains("unregister {\"accid\":\"acc-a\"} -> {\"result\":\"OK\"}"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getString("device_video_accounts", "").contains("acc-a"));
    }

    @Test
    public void anOwnerAuthorisesAndRemovesTheAccountsPhones() throws Exception {
        // One account with three phones: this app's own phone with status owner, one pending and
        // one allowed.
        MainActivity activity = start("{'email': 'a@example.com', 'kind': 'owner', 'token': 'video-token-1', 'phones': [{'accid': 'acc-a', 'status': 'owner', 'descr': 'This phone'},"
                + "{'descr': 'Marco', 'status': 'pending'}, {'descr': 'Old phone', 'status': 'allow'}]}", appAccount("a@example.com", "acc-a", "video-token-1", 3600));
        await(() -> AppState.instance.stepIndex == -1 && "OK".equals(AppState.instance.accounts.get(0).label));
        activity.openPage(Screen.VIDEO_ACCOUNT_LIST, null);
        StartUpTest.idle();
        StartUpTest.list(activity).getChildAt(0).findViewById(R.id.accountGoToPhoneList).performClick();
        // The list is expected to show two rows, the pending phone first. This phone's own entry
        // is not listed.
        await(() -> StartUpTest.list(activity).getCount() == 2);
        ListView phones = StartUpTest.list(activity);
        assertEquals("Marco", text(phones.getChildAt(0), R.id.phoneName));
        // The switch authorises the pending phone. The server's client list is then read a second
        // time, and the switch is hidden.
        phones.getChildAt(0).findViewById(R.id.switchPhone).performClick();
        await(() -> count(log(), "keymaster: clientlist") == 2);
        await(() -> StartUpTest.list(activity).getChildAt(0).findViewById(R.id.switchPhone).getVisibility() == View.GONE);
        // Deleting the second row, the allowed phone, leaves one row.
        StartUpTest.list(activity).getChildAt(1).findViewById(R.id.deletePhone).performClick();
        await(() -> StartUpTest.list(activity).getCount() == 1);
        assertEquals("Marco", text(StartUpTest.list(activity).getChildAt(0), R.id.phoneName));

        // a change the server does not answer ends its progress, and the list stays
        unreachable();
        // With no server listening, the delete shows a progress dialog. The dialog closes when the
        // request fails, and the row stays.
        StartUpTest.list(activity).getChildAt(0).findViewById(R.id.deletePhone).performClick();
        assertTrue(dialog().isShowing());
        await(() -> !dialog().isShowing());
        assertEquals(1, StartUpTest.list(activity).getCount());
    }

    @Test
    public void aServerThatStallsIsGivenUpAndTheNextRequestGoesThrough() throws Exception {
        MainActivity activity = start("{'email': 'a@example.com', 'kind': 'owner', 'token': 'video-token-1', 'phones': [{'accid': 'acc-a', 'status': 'owner'}]}",
                appAccount("a@example.com", "acc-a", "video-token-1", 3600));
        await(() -> AppState.instance.stepIndex == -1 && "OK".equals(AppState.instance.accounts.get(0).label));
        activity.openPage(Screen.VIDEO_ACCOUNT_LIST, null);
        StartUpTest.idle();
        // accepts the connection and never answers
        try (ServerSocket stalled = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The backlog of 5 lets the client's TCP connection complete without accept() being
            // called, so the request connects and never gets an answer.
            System.setProperty("keymaster.host", "https://127.0.0.1:" + stalled.getLocalPort());
            menu(activity, R.id.action_refresh);
            // 1500 rounds give at least 30 s of real time for the app to give up and mark the
            // account "?".
            await(() -> "?".equals(AppState.instance.accounts.get(0).label), 1500);
        }
        // Pointing back at the account server makes the next refresh set the label to OK again.
        System.setProperty("keymaster.host", "https://127.0.0.1:" + keymaster.getPort());
        menu(activity, R.id.action_refresh);
        await(() -> "OK".equals(AppState.instance.accounts.get(0).label));
    }

    @Test
    public void theServersCertificateIsStillCheckedOnceTheRequestQueueIsMade() throws Exception {
        // the platform's trust only, which lacks the stand-in's certificate
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        // as the on-demand countdown makes it
        AppController.getInstance().getRequestQueue();
        // With only the platform's trust, the app's HTTPS requests are expected to fail.
        start("{'email': 'a@example.com', 'kind': 'owner', 'token': 'video-token-1', 'phones': [{'accid': 'acc-a', 'status': 'owner'}]}",
                appAccount("a@example.com", "acc-a", "video-token-1", 3600));
        // The label becomes "?" and the server logs no verify, which shows the certificate check
        // failed before any request was handled.
        await(() -> "?".equals(AppState.instance.accounts.get(0).label));
        assertFalse(log().contains("verify"));
    }

    /**
     * The first %s is the video token's number. The second is inserted into the worklist entry:
     * extra client fields, or "" for an entry with no client.
     */
    private static final String INSTALLER = "{'email': 'fitter@example.com', 'kind': 'installer', 'token': 'video-token-%s', 'phones': [{'accid': 'acc-i', 'status': 'owner'}],"
            + " 'worklist': [{'vig': 'guard@example.com', 'nomevig': 'Guard Co'%s}]}";

    /** Starts an installer whose video account is that token, and shows its installations list. */
    private MainActivity installations(int token, String client) throws Exception {
        MainActivity activity = start(String.format(INSTALLER, token, client), appAccount("fitter@example.com", "acc-i", "video-token-" + token, 3600));
        // The installer's start-up must be over and the first device selected on the device list.
        // Then tv_close_installation opens INSTALLATIONS_LIST.
        await(() -> AppState.instance.stepIndex == -1 && AppState.instance.selectedIndex == 0 && AppState.currentPage == Screen.DEVICE_LIST);
        activity.findViewById(R.id.tv_close_installation).performClick();
        StartUpTest.idle();
        assertEquals(Screen.INSTALLATIONS_LIST, AppState.currentPage);
        return activity;
    }

    /** As installations, then opens the first installation. */
    private MainActivity installer(int token, String client) throws Exception {
        MainActivity activity = installations(token, client);
        // Opening the first installation starts its maintenance visit.
        StartUpTest.list(activity).performItemClick(null, 0, 0);
        StartUpTest.idle();
        return activity;
    }

    @Test
    public void anInstallerServicesAClientAndHandsTheCamerasBack() throws Exception {
        MainActivity activity = installations(1, ", 'cli': 'shop@example.com', 'nomecli': 'Corner shop'");
        // a maintenance the server does not answer ends its progress with a message
        unreachable();
        StartUpTest.list(activity).performItemClick(null, 0, 0);
        // When the begin request fails, the app shows connError, closes its progress dialog and
        // stays on the installations list.
        await(() -> activity.getString(R.string.connError).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog().isShowing());
        assertEquals(Screen.INSTALLATIONS_LIST, AppState.currentPage);
        System.setProperty("keymaster.host", "https://127.0.0.1:" + keymaster.getPort());
        StartUpTest.list(activity).performItemClick(null, 0, 0);
        StartUpTest.idle();
        await(() -> AppState.currentPage == Screen.VIDEO_LIST_INST && StartUpTest.list(activity).getCount() > 0);
        // maintenance/begin carries the installer's account id and both e-mails of the worklist
        // entry.
        assertTrue(log().contains("maintenance/begin {\"accid\":\"acc-i\",\"vig_email\":\"guard@example.com\",\"cli_email\":\"shop@example.com\"} -> {\"result\":\"OK\"}"));
        assertEquals("Corner shop", ((TextView) activity.findViewById(R.id.clientName)).getText().toString());
        activity.findViewById(R.id.tv_close_installation).performClick();
        // Closing a visit that has cameras shows titTransferCameraOK and sends maintenance/end.
        // The installer's account is then verified a second time.
        await(() -> activity.getString(R.string.titTransferCameraOK).equals(ShadowToast.getTextOfLatestToast()));
        awaitLog("maintenance/end");
        await(() -> count(log(), "verify {\"accid\":\"acc-i\"}") == 2);
    }

    @Test
    public void withoutCamerasTheVisitIsDismissed() throws Exception {
        // Token 2 has no cameras in the cloud data, so closing this visit is expected to send
        // maintenance/dismiss rather than end.
        MainActivity activity = installer(2, ", 'cli': 'shop@example.com', 'nomecli': 'Corner shop'");
        await(() -> AppState.currentPage == Screen.VIDEO_LIST_INST);
        // an end the server does not answer ends its progress with a message
        unreachable();
        activity.findViewById(R.id.tv_close_installation).performClick();
        await(() -> activity.getString(R.string.connError).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog().isShowing());
        System.setProperty("keymaster.host", "https://127.0.0.1:" + keymaster.getPort());
        activity.findViewById(R.id.tv_close_installation).performClick();
        // The close is tried again after the failed one, and the dismiss goes through once the
        // server is reachable again.
        awaitLog("maintenance/dismiss {\"accid\":\"acc-i\",\"vig_email\":\"guard@example.com\",\"cli_email\":\"shop@example.com\"} -> {\"result\":\"OK\"}");
    }

    @Test
    public void aNewInstallationIsHandedToAClientRegisteredByEmail() throws Exception {
        // A worklist entry with no client makes closing ask for a client e-mail, then for the code
        // mailed to it.
        MainActivity activity = installer(1, "");
        await(() -> AppState.currentPage == Screen.VIDEO_LIST_INST);
        // A refresh loads the cameras before the visit is closed.
        menu(activity, R.id.action_refresh);
        await(() -> StartUpTest.list(activity).getCount() > 0);
        Dialog before = dialog();
        activity.findViewById(R.id.tv_close_installation).performClick();
        Dialog email = nextDialog(before);
        answer(email, "client@example.com", DialogInterface.BUTTON_POSITIVE);
        Dialog otp = nextDialog(email);
        answer(otp, code("client@example.com"), DialogInterface.BUTTON_POSITIVE);
        await(() -> activity.getString(R.string.titTransferCameraOK).equals(ShadowToast.getTextOfLatestToast()));
        // checkotp carries the installer's account id, the code and the client's e-mail.
        assertTrue(log().contains("checkotp {\"accid\":\"acc-i\",\"otp\":\"" + code("client@example.com") + "\",\"email\":\"client@example.com\"} -> {\"result\":\"OK\"}"));
    }

    @Test
    public void anAccountTheServerNoLongerKnowsIsDroppedAtStartUp() throws Exception {
        // The server has no accounts, so the stored one cannot be verified.
        MainActivity activity = start("", appAccount("gone@example.com", "acc-gone", "video-token-1", 3600));
        // Start-up is expected to show accid_access_fail, finish its work, and drop the account
        // from memory and preferences.
        await(() -> activity.getString(R.string.accid_access_fail).equals(ShadowToast.getTextOfLatestToast()) && AppState.instance.stepIndex == -1);
        assertTrue(AppState.instance.accounts.isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getString("device_video_accounts", "").contains("acc-gone"));
    }
}
