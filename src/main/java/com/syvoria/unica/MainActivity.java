package com.syvoria.unica;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import app.net.model.ServerRequest2;
import app.net.model.ServerResponse2;
import app.net.model.ZoneInfoResponse;

import app.live.LiveFragment;
import app.live.PlaybackFragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.mm.android.deviceaddmodule.LCDeviceEngine;
import com.mm.android.deviceaddmodule.mobilecommon.base.IActivityResultDispatch;
import com.mm.android.deviceaddmodule.mobilecommon.eventbus.event.BaseEvent;
import com.mm.android.deviceaddmodule.mobilecommon.eventbus.event.CommonEvent;
import com.mm.android.deviceaddmodule.utils.SDsolutionUtility;
import com.syvoria.common.CommonUtils;
import com.syvoria.common.ReverseChronometer;
import com.syvoria.common.SlidingTabLayout;
import com.syvoria.mytertrais.R;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import android.content.BroadcastReceiver;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Implements the callback interfaces of many fragments and helpers, so fragments call back into
 * this activity for navigation, cloud commands, progress dialogs and connection state instead of
 * talking to each other.
 */
public class MainActivity extends AppCompatActivity implements HomeFragment.OnHomeEventListener, SmsFragment.ButtonActionListener, SetupFragment.SetupListener, DeviceEditFragment.DeviceEditListener,
        DeviceListFragment.DeviceListListener, AnomaliesListFragment.AnomaliesEventListener, MemAlarmFragment.OnMemAlarmEventListener, MemAlarmAreaFragment.MemAlarmAreaListener,
        AlarmedZonesFragment.AlarmedZonesListener,
        HistoryEventFragment.HistoryEventListener, ForceInsFragment.ForceInsListener, AddPhoneButtonFragment.AddPhoneButtonListener,
        AddHomeSmsButtonFragment.FragmentInteractionListener, AddOutSmsButtonFragment.OutSmsButtonListener, PhotoFragment.PhotoListener,
        TaskFragment.TaskCallbacks, UsersListFragment.OnUsersListEventListener, UserDetailFragment.UserDetailListener, MqttHelper.MqttUi, NavigationDrawerFragment.NavigationDrawerCallbacks,
        OutputListFragment.OutputListener, ScenariosListFragment.ScenariosListener, EventProgramListFragment.ConnectionStateProvider,
        MotorListFragment.OnMotorListListener,
        SmokeGenListFragment.SmokeGenListListener, QuickActionsFragment.QuickActionsListener,
        ZonesFragment.ZonesListener, UtilityFragment.OnUtilityListener, PhotoListFragment.PhotoListListener,
        DeviceVideoListFragment.DeviceVideoListListener, NewEditVideoFragment.OnNewEditDeviceListener,
        PhoneListFragment.PhoneListListener, IActivityResultDispatch,
        PhoneListPresenter.ResultCallback, UpgradeVideoDeviceFragment.UpgradeListener, TimeSettingsFragment.OnTimeSettingsListener,
        TimezoneListFragment.OnTimezoneSelectedListener, ChannelNameFragment.ChannelNameListener,
        InstallationsListFragment.InstallationsListListener, AccountListFragment.AccountListListener
{
    // Listeners added through addOnActivityResultListener; onActivityResult passes every result to
    // each non-null entry while holding this list's lock, so add and remove calls from other
    // threads wait until dispatch ends.
    private final List<IActivityResultDispatch.OnActivityResultListener> activityResultListeners = new ArrayList<>();

    //instance views
    public DeviceListFragment deviceListFragment;

    // Fragment fields start null. openPage or replaceFragment creates each one on first use and
    // then reuses it, so opening the same screen again shows the same instance with new arguments.
    // newEditDeviceFragment is the exception: it is rebuilt on every NEW_EDIT_DEVICE request.
    public PhotoFragment photoFragment;
    public AnomaliesListFragment anomaliesFragment;
    private MemAlarmFragment memAlarmFragment;
    public AlarmedZonesFragment infoAlarmedZoneFragment;
    private HistoryEventFragment historyEventFragment;
    private GsmFragment gsmFragment;
    public OutputListFragment outputsListFragment;
    public ScenariosListFragment scenariosListFragment;
    private EventProgramListFragment evProgListFragment;
    private MotorListFragment motorsListFragment;
    private EditVigilPrefFragment editVigilFragment;
    private SmokeGenListFragment smokeGenListFragment;
    public UtilityFragment utilityFragment;
    public ZonesFragment zonesFragment;
    public MemAlarmAreaFragment memAlarmAreaFragment;
    private QuickActionsFragment quickActionsFragment;
    // A second DeviceListFragment instance, used only for the VIDEO_LIST_INST screen, so its
    // arguments never reach the main device list held in deviceListFragment.
    public DeviceListFragment deviceListVideoInstFragment;
    public DeviceVideoListFragment zoneDeviceVideoListFragment;
    public PhotoListFragment photoListFragment;
    private SetupFragment setupFragment;
    public ForceInsFragment forceInsFragment;
    private AboutFragment aboutFragment;
    public UserDetailFragment userDetailFragment;
    private EmptyFragment emptyFragment;
    private PhoneListFragment phoneListFragment;
    private UpgradeVideoDeviceFragment upgradeFirmwareVideoFragment;
    private TimeSettingsFragment timeSettingsFragment;
    private TimezoneListFragment timezoneListFragment;
    private ChannelNameFragment channelListVideoFragment;
    private AccountListFragment accountListFragment;
    public AddPhoneButtonFragment addPhotoSmsButtonFragment;
    public AddHomeSmsButtonFragment addHomeSmsButtonFragment;
    public AddOutSmsButtonFragment addOutSmsButtonFragment;
    public DeviceEditFragment newEditDeviceFragment;
    private NewEditVideoFragment newEditVideoFragment;
    public HomeFragment homeFragment;
    private SmsFragment homeSmsFragment;
    // Headless fragment added in onCreate under the tag "task_fragment". It holds the connection
    // status read by connectionState() and the MQTT helper that every cloud command here publishes
    // through.
    public TaskFragment taskFragment;
    private UsersListFragment userListFragment;
    private LiveFragment mediaPlayOnlineFragment;
    private PlaybackFragment mediaPlayBackFragment;
    private InstallationsListFragment installationsListFragment;

    // Used by the background receiver to schedule the delayed close broadcast, and by the start
    // and close receivers to cancel it.
    private AlarmManager alarmManager;
    // Close broadcast scheduled 20 seconds after the app goes to the background. It is null
    // whenever no close is pending, which lets the receivers and the alarm cancel code test it
    // before use.
    private PendingIntent appBackgroundPendingIntent;
    // Created in onCreate, so it is bound to the UI thread's looper; work posted from showMessage
    // and cloudCloseTunnel therefore runs on that thread, and it also times timeoutRunnable.
    private Handler handler;
    // Set to 2 in onCreate and passed as both type arguments of CountDownActivity.showNotification
    // when a countdown notification arrives before login.
    private int countDownType;
    // Read in onCreate from the key_autologin preference. Together with comeFromLoginPage it
    // decides whether notifications may open devices and countdowns, or must send the user to
    // login first.
    private boolean okAutoLogin;
    // True only when the launching intent carried loginok, meaning the user has just passed the
    // login page.
    private boolean comeFromLoginPage;
    // Account id chosen in the list step of showVideoAccountDialog. The confirm step reads it
    // later, after the list callback has returned.
    private String selectedAccount;

    // Time in epoch milliseconds at which the countdown ends, taken from the "current_time_value"
    // extra. onCreateOptionsMenu shows the chronometer only while this lies in the future and a
    // countdown is stored.
    private long deadline;
    // Device slot requested through the "idPerSharedPref" extra, with -1 meaning none. It is
    // cleared back to -1 each time openDevice is called for it, and it also stops onBackPressed on
    // HOME from reopening the slot.
    private int idPerSharedPref;
    // Number of status-bar notifications that scanActiveNotifications re-sent and still expects to
    // come back. onNewIntent subtracts one per arriving intent and calls tryAutoConnect when the
    // count reaches zero.
    private int activeNotificationsCount;
    // Makes the connection-thread start and the first device-list setup in tryAutoConnect happen
    // only once per activity instance.
    private boolean startupDone;
    // Slot of the device that sent the last notification, set by saveNotificationDeviceIndex. The
    // cached-config camera lookups and the fallback openDevice call use it.
    private int currentDeviceIndex;
    // Set by openDevice for Cloud slots before it closes any old tunnel. When the tunnel_close
    // reply arrives, this flag makes it open a fresh tunnel instead of dropping the MQTT
    // connection, and the flag is cleared at that point.
    private boolean tunnelRequested;

    // Set by a "reload_list" intent. The next initHomeFragment then only refreshes the existing
    // list and clears the flag, instead of adding the fragment again.
    private boolean reloadListPending;
    // Zone index, type and event time from a notification's custom_data. It stays here until
    // tryOpenCameraFromConfig consumes it or clearPendingZoneBundle drops it, and while it is set
    // manageIntent ignores new zone notifications.
    private Bundle pendingZoneBundle;
    // Countdown data parsed from a notification id carrying the "#OD# " marker. While it is
    // non-null, tryAutoConnect opens the countdown instead of a device and the menu may show the
    // chronometer.
    private PendingNotification pendingNotification;

    // The unnumbered "device_data_" file. It holds app-wide settings (language, auto-login,
    // first-run flags, FCM and sound flags, the session uid) and the PIN token.
    private SharedPreferences defaultPrefs;
    // At most one dialog is referenced here: showProgress always dismisses the previous one
    // through onScenarioCancelled before creating a new one.
    private ProgressDialog progressDialog;
    // Created first thing in onCreate because setupStep, the add-account dialogs and onResult all
    // pass it along. Its asynchronous replies come back through onResult.
    private PhoneListPresenter keymasterHelper;

    // Taken from the layout in onCreate. onBackPressed uses selectItem(0) to return from settings,
    // about and list pages to the first drawer entry.
    private NavigationDrawerFragment navigationDrawerFragment;

    // The three receivers are registered in onCreate through registerAppReceiver and unregistered
    // in onDestroy; the fields are nulled there so a second unregister is skipped.
    private BroadcastReceiver newNotificationReceiver;
    private BroadcastReceiver appBackgroundReceiver;
    private BroadcastReceiver closeAppReceiver;

    // When false, back on HOME or HOME_SMS switches to the first tab instead of leaving the
    // device. openPage sets it to true when it first creates those fragments, and setHomeFlag
    // changes it.
    private boolean homeBackEnabled;

    static
    {
        // Loads the native library named UnicaProt when the class is first initialized, so it is
        // loaded before any instance code runs.
        System.loadLibrary("UnicaProt");
    }

    // Counts the notifications this app currently shows in the status bar. On API levels below 23
    // getActiveNotifications does not exist, so the count is always 0 there.
    private int getActiveNotificationCount()
    {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            return activeNotifications.length;
        }

        return 0;
    }

    // From API 33 the receiver is registered as not exported, so only broadcasts sent from inside
    // this app reach it. Older versions use the plain registration, which takes no such flag.
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    // Reads the cached cloud reply of the slot in currentDeviceIndex. When nothing is cached, Gson
    // returns null for the empty string, so the result is false without trying the camera.
    private boolean tryOpenCameraFromCache()
    {
        String json = getSharedPreferences("device_data_" + currentDeviceIndex, 0).getString("remote_config_cache", "");
        Gson converter = new Gson();
        ServerResponse2 cloudResponse = converter.fromJson(json, ServerResponse2.class);
        if (cloudResponse != null && cloudResponse.cfg_file != null)
            return tryOpenCameraFromConfig(cloudResponse.cfg_file);
        return false;
    }

    // returns the index of the device preferences holding the given cloud id, or -1
    public static int findDevicePrefIndex(Context context, String idUnit_par)
    {
        // Scans all 50 slots in order and returns the first match. An empty stored id never
        // matches, so a null or empty idUnit_par always gives -1; for example an id stored only in
        // slot 7 returns 7.
        for (int i = 0; i < 50; i++)
        {
            String idCloudDevice = context.getSharedPreferences("device_data_" + i, 0).getString(context.getString(R.string.keyCloudIdDevice), "");
            if (idCloudDevice.length() > 0 && idCloudDevice.equals(idUnit_par))
            {
                return i;
            }
        }
        return -1;
    }

    //to get Locale from the stored language
    static Locale loadLocale(SharedPreferences pref, String key)
    {
        // A missing or unknown language code falls back to English. Spanish is built with the ES
        // country code, while the other languages use the language-only constants.
        String language = pref.getString(key, "");
        switch (language)
        {
            case "fr":
                return Locale.FRENCH;
            case "it":
                return Locale.ITALIAN;
            case "es":
                return new Locale("es", "ES");
            case "de":
                return Locale.GERMAN;
            default:
                return Locale.ENGLISH;
        }
    }

    @Override
    public InputStream getRawResource(int id)
    {
        return this.getResources().openRawResource(id);
    }

    @Override
    public MainActivity getMainActivity()
    {
        return this;
    }

    // load and decrypt all items in sharedpreferences
    private void loadAllDeviceData()
    {
        // The unnumbered file goes first with index -1, which only loads the PIN token and adds no
        // entries to the user or password lists.
        decryptCurrentToken("device_data_", -1);
        // Compaction must run before the loop: decryptCurrentToken appends one list entry per
        // non-empty slot, so only when the non-empty slots are numbered 0 to k-1 without gaps do
        // list positions equal slot numbers, as openDevice and checkAndSaveDevice expect.
        compactDeviceSlots();
        for (int i = 0; i < 50; i++)
            decryptCurrentToken("device_data_" + i, i);
    }

    // Moves the first non-empty slot found after the first empty one into that hole, clears the
    // moved slot and calls itself again to rescan from 0. Example: slots 0, 2 and 5 in use; slot 2
    // moves to 1, then slot 5 moves to 2, and the order of devices is kept.
    public void compactDeviceSlots()
    {
        for (int i = 0; i < 50; i++)
        {
            // A file that was never written also has an empty map, so a slot that never existed
            // counts as a hole like a cleared one.
            Map<String, ?> keys = getSharedPreferences("device_data_" + i, 0).getAll();
            if (keys.isEmpty()) //Check if there are any values
            {
                boolean pos_found = false;
                int posFound = 0;
                for (int j = i + 1; j < 50; j++)
                {
                    Map<String, ?> keysInner = getSharedPreferences("device_data_" + j, 0).getAll();
                    if (!keysInner.isEmpty())
                    {
                        pos_found = true;
                        posFound = j;
                        break;
                    }
                }
                if (pos_found)
                {
                    //trovato buco, reimposto ordine preferenze duplicando preferenza successiva
                    SharedPreferences spHole = getSharedPreferences("device_data_" + i, 0);
                    SharedPreferences spNext = getSharedPreferences("device_data_" + posFound, 0);
                    // The later slot is passed first and the hole second, and the later slot is
                    // cleared just after. The moved device therefore lives only in its new, lower
                    // slot.
                    DeviceListFragment.replacePreferences(spNext, spHole);
                    // commit writes synchronously, so the recursive rescan already sees the moved
                    // slot as empty.
                    spNext.edit().clear().commit();
                    compactDeviceSlots();
                }
                // Only the first hole is handled in this pass; the recursive call deals with the
                // rest. A hole with no non-empty slot after it ends compaction.
                break;
            }
        }
    }

    @Override
    public void restartTask()
    {
        // Relies on emptyFragment having been created earlier by openPage(Screen.EMPTY).
        emptyFragment.updateNoDevicesText();
    }

    // pendingNotification must be non-null here, because every extra of the countdown intent is
    // copied from it.
    private void goToCountDown()
    {
        // Aborts a local or cloud connection that is still being set up, closes the cloud tunnel
        // and dismisses the progress dialog, so no connection attempt stays open behind the
        // countdown activity.
        if (taskFragment.getConnectionStatus() == ConnectionState.isCloudConnecting || taskFragment.getConnectionStatus() == ConnectionState.isConnecting)
        {
            AppState.connect.jDisconnect();
            cloudCloseTunnel(AppState.deviceIndex);
            onScenarioCancelled();
        }

        Intent intent_count_down = new Intent(this, CountDownActivity.class);
        intent_count_down.putExtra("eventId", pendingNotification.eventId);
        intent_count_down.putExtra("ip", pendingNotification.ip);
        intent_count_down.putExtra("port", pendingNotification.port);
        intent_count_down.putExtra("perCode", pendingNotification.perCode);
        intent_count_down.putExtra("source", pendingNotification.source);
        intent_count_down.putExtra("body", pendingNotification.body);
        intent_count_down.putExtra("notification_id", pendingNotification.notificationId);
        intent_count_down.putExtra("intro", pendingNotification.intro);
        intent_count_down.putExtra("event_time", pendingNotification.eventTime);
        startActivity(intent_count_down);
    }

    private void initSdSolution()
    {
        SDsolutionUtility.initContext(getApplicationContext());
        SDsolutionUtility.createDir(CommonUtils.getAppName(this));
    }

    // When run, it removes itself from the handler, drops the current device connection,
    // terminates the application controller and closes this activity.
    Runnable closeAppRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            handler.removeCallbacks(this);
            taskFragment.disconnectDevice(AppState.deviceIndex);
            AppController.getInstance().onTerminate();
            finish();
        }
    };

    // Interprets a notification or navigation intent. It returns true only when a countdown
    // notification was just stored and no re-sent notifications are outstanding; the caller then
    // calls goToCountDown. The checks run in order: countdown closed on demand, deadline update,
    // slot request, countdown closed, notification data, device opening for a logged-in user, and
    // finally the zone camera path. isTouched_par forces the branch that refreshes the device
    // list.
    private boolean manageIntent(final Intent newIntent, boolean isTouched_par)
    {
        if (newIntent.getExtras() != null)
        {
            Bundle bundle = newIntent.getExtras();
            if (bundle != null)
            {
                for (String key : bundle.keySet())
                {
                    Object value = bundle.get(key);
                    if (value != null)
                    {
                        String.format("MainActivity manageIntent extras %s %s (%s)", key, value.toString(), value.getClass().getName());
                    }
                }
            }
        }

        // A countdown closed on demand drops the stored notification and rebuilds the menu, so the
        // chronometer disappears from the action bar.
        boolean on_demand_closed = newIntent.getBooleanExtra("on_demand_closed", false);
        if (on_demand_closed)
        {
            pendingNotification = null;
            supportInvalidateOptionsMenu();
            return false;
        }

        // -1 means the extra is absent. Any other value replaces the deadline, and rebuilding the
        // menu lets onCreateOptionsMenu recompute the remaining time from it.
        long receivedDeadline = newIntent.getLongExtra("current_time_value", -1);
        if (receivedDeadline != -1)
        {
            deadline = receivedDeadline;
            supportInvalidateOptionsMenu();
        }

        // The slot is stored before the checks below, so even when it is not opened now it stays
        // in idPerSharedPref and the logged-in branch of a later call opens it.
        int receivedIdPerSharedPref = newIntent.getIntExtra("idPerSharedPref", -1);
        if (receivedIdPerSharedPref >= 0)
        {
            idPerSharedPref = receivedIdPerSharedPref;
            // While a local connection is being set up, a second device is not started; the user
            // is asked to wait instead.
            if (connectionState() == ConnectionState.isConnecting)
            {
                Toast.makeText(this, getString(R.string.waitConnectTermination), Toast.LENGTH_LONG).show();
                return false;
            }

            // On the device editor or settings page, back is pressed instead of opening the slot.
            // For the editor, back also validates and saves the device being edited.
            if (AppState.currentPage == Screen.NEW_EDIT_DEVICE || AppState.currentPage == Screen.SETTINGS)
            {
                onBackPressed();
                return false;
            }

            // When a device is already connected nothing is opened, and the method still returns
            // false.
            if (connectionState() == ConnectionState.isNotConnected)
            {
                // Opening requires a logged-in session; otherwise login is shown, and that
                // activity finishes this one.
                if (okAutoLogin || comeFromLoginPage)
                {
                    AppState.useLocalIp = false;
                    openDevice(idPerSharedPref);
                    idPerSharedPref = -1;
                }
                else
                    goToLogin();
            }

            return false;
        }

        // A countdown that was closed returns to login only for a user who is not logged in and
        // when the connection has no error.
        boolean countDownClosed = newIntent.getBooleanExtra("closed_count_down",false);
        if (countDownClosed)
        {
            redirectToLoginIfNeeded();
            return false;
        }

        // The "source" extra is the cloud id of the sending device. Marking its slot here records
        // currentDeviceIndex for the camera path further down.
        String idUnit = newIntent.getStringExtra("source");
        if (idUnit != null)
        {
            saveNotificationDeviceIndex(idUnit);
        }

        String event_time = newIntent.getStringExtra("event_time");
        // "touched" comes from the notification that was tapped. Later it lets the intent open a
        // device even while re-sent notifications are still being counted, and it forces the list
        // refresh.
        boolean updateDeviceListFragment = newIntent.getBooleanExtra("touched", false);

        if (event_time != null)
        {
            String notificationId = newIntent.getStringExtra("notification_id");
            String source = newIntent.getStringExtra("source");
            String intro = newIntent.getStringExtra("intro");
            String body = newIntent.getStringExtra("body");
            String cdJson = newIntent.getStringExtra("custom_data");

            // removes the cloud registration of a notification source not stored on this device
            handleNotificationSource(source);

            if (notificationId != null)
            {
                // Only ids carrying the "#OD# " marker hold countdown data. Any other notification
                // id skips the countdown handling entirely.
                if (notificationId.length() > 0 && notificationId.contains("#OD# ")) // notification to open countdown
                {
                    // Before login the countdown is not stored. The notification is posted again
                    // through CountDownActivity.showNotification so it is not lost, and the login
                    // page is opened.
                    if (!okAutoLogin && !comeFromLoginPage)
                    {
                        CountDownActivity.showNotification(this, countDownType, countDownType, source,
                                notificationId, body, intro, event_time, cdJson, false);

                        if (!okAutoLogin && !comeFromLoginPage)
                            goToLogin();
                    }
                    else
                    {
                        // A notification replaces the stored one only when its time is not before
                        // the stored time, so equal times also replace it. An unparseable time
                        // leaves the flag false, and the intent stores nothing.
                        boolean newEventIsYounger = false;
                        try
                        {
                            // Without a stored countdown, or with an empty stored time, there is
                            // nothing to compare, so the new data is always taken.
                            if (pendingNotification != null && pendingNotification.eventTime != null && pendingNotification.eventTime.length() > 0)
                            {
                                // Both times must use the day/month/year with hour:minute:second
                                // pattern; a notification time without seconds fails to parse and
                                // is not stored.
                                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                Date event_desc_date = formatter.parse(event_time);
                                Date desc_from_notification_date = formatter.parse(pendingNotification.eventTime);
                                if (!event_desc_date.before(desc_from_notification_date))
                                    newEventIsYounger = true;
                            } else
                                newEventIsYounger = true; //so i update notification data
                        } catch (ParseException par)
                        {
                        }

                        //store countdown data
                        if (event_time.length() > 0 && newEventIsYounger)
                        {
                            // A fresh object is built each time, so fields not present in this
                            // notification (ip, port, perCode, eventId) are null rather than left
                            // over from the previous one.
                            pendingNotification = new PendingNotification();
                            pendingNotification.eventTime = event_time;
                            if (source != null)
                                pendingNotification.source = source;
                            if (intro != null)
                                pendingNotification.intro = intro;
                            if (body != null && body.length() > 0)
                                pendingNotification.body = body;
                            pendingNotification.notificationId = notificationId;
                            if (notificationId.contains("#OD# "))
                            {
                                // The text after the five-character marker is a list of entries
                                // separated by a comma and a space. Each entry's first two
                                // characters name the field, and its value starts at index 3,
                                // skipping one separator character. For example "ID:17, PO:80"
                                // gives eventId "17" and port "80".
                                String data_entries = notificationId.substring(notificationId.indexOf("#OD# ") + 5);
                                String[] data_entries_list = data_entries.split(", ");
                                for (int i = 0; i < data_entries_list.length; ++i)
                                {
                                    // Entries whose two-letter prefix is not ID, IP, PO or CP are
                                    // ignored.
                                    String data_entry_name = data_entries_list[i].substring(0, 2);
                                    switch (data_entry_name)
                                    {
                                        case "ID":
                                            pendingNotification.eventId = data_entries_list[i].substring(3);
                                            break;
                                        case "IP":
                                            pendingNotification.ip = data_entries_list[i].substring(3);
                                            break;
                                        case "PO":
                                            pendingNotification.port = data_entries_list[i].substring(3);
                                            break;
                                        case "CP":
                                            pendingNotification.perCode = data_entries_list[i].substring(3);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // With no re-sent notifications outstanding, the caller should
                                // open the countdown at once. While scanActiveNotifications'
                                // re-sent intents are still arriving, the method continues
                                // instead, and tryAutoConnect later opens the countdown when the
                                // count reaches zero.
                                if (activeNotificationsCount == 0 && pendingNotification != null)
                                    return true;
                                //else continue checking procedure
                            } else // not countdown notification
                                pendingNotification = null;
                        }
                    }
                }
            }
        }

        // The rest of the notification handling opens devices, so it runs only for a logged-in
        // user.
        if (comeFromLoginPage || okAutoLogin)
        {
            if (idPerSharedPref != -1) // mi sono arrivato qui per fare parte della sessione precedente
            {
                // Clearing useLocalIp lets openDevice try the device's local address first again
                // when Wi-Fi is available.
                AppState.useLocalIp = false;
                openDevice(idPerSharedPref);
                idPerSharedPref = -1;
            } else
            {
                // While re-sent notifications are still being processed, only a tapped
                // notification may go on to open a device.
                if (activeNotificationsCount > 0 && !updateDeviceListFragment)
                    return false;

                // A zone notification that is already waiting blocks handling of a second one
                // until it is consumed or cleared.
                if (pendingZoneBundle != null)
                    return false;

                //come from closed app
                int idShared = findDevicePrefIndex(this, idUnit);
                // A null or unknown source gives -1 here, so no device is opened and no zone data
                // is stored.
                if (idShared >= 0)
                {
                    // The device is already the connected one, so nothing needs to be opened.
                    if (AppState.deviceIndex == idShared && taskFragment.getConnectionStatus() == ConnectionState.isConnected)
                        return false;

                    // Without zone info the device is simply opened and any older zone data is
                    // dropped. With zone info, the data is parked in pendingZoneBundle for the
                    // camera path below instead of connecting.
                    ZoneInfoResponse cd = ZoneInfoResponse.fromJson(newIntent.getStringExtra("custom_data"));
                    if (cd == null)
                    {
                        clearPendingZoneBundle();

                        AppState.useLocalIp = false;
                        openDevice(idShared);
                        return false;
                    }

                    new StringBuilder().append("manageIntent zone info index= ").append(cd.zone_info.index);

                    pendingZoneBundle = new Bundle();
                    pendingZoneBundle.putInt("notification_zone_id", cd.zone_info.index);
                    pendingZoneBundle.putString("notification_zone_type", cd.zone_info.type);

                    // This pattern has no seconds, unlike the countdown comparison. If parsing
                    // fails the bundle has no notification_zone_time, and getLong later returns 0
                    // as the playback time.
                    SimpleDateFormat formatterDate = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    try
                    {
                        Date event_desc_date = formatterDate.parse(event_time);
                        long time2 = event_desc_date.getTime();
                        pendingZoneBundle.putLong("notification_zone_time", time2);
                    } catch (ParseException par)
                    {
                    }
                }
            }
        }

        int newArrive = newIntent.getIntExtra("new_arrive", 0);

        // && binds tighter than ||, so this reads (new_arrive is 1 and the device list is shown)
        // or isTouched_par or touched. For example a tapped notification takes this branch on any
        // page.
        if (newArrive == 1 && AppState.currentPage == Screen.DEVICE_LIST || isTouched_par || updateDeviceListFragment)
        {
            new StringBuilder().append("manageIntent updateDeviceListFragment receivedZoneAlarmNotification=").append(pendingZoneBundle);
            if (deviceListFragment != null)
                deviceListFragment.refreshList();

            // A waiting zone first needs login. After login it needs a cached config whose master
            // account is known; if opening the camera from the cache fails, the device itself
            // opens and the zone data is dropped. Without such an account the data stays for
            // checkZoneAlarmWaiting.
            if (pendingZoneBundle != null)
            {
                if (!comeFromLoginPage && !okAutoLogin)
                    goToLogin();
                else
                {
                    if (hasCachedCameraAccount())
                    {
                        if (!tryOpenCameraFromCache())
                        {
                            openDevice(currentDeviceIndex);
                            clearPendingZoneBundle();
                        }
                    }
                }
            }
        } else
            checkZoneAlarmWaiting();

        return false;
    }

    // removes the cloud registration of a notification source not stored on this device
    private void handleNotificationSource(String source)
    {
        //check index from google cloud id
        int idShared = findDevicePrefIndex(this, source);
        // A source stored in no slot means this phone no longer knows the device, so its cloud
        // registration for this phone is removed. A null source also gives -1 and is passed on as
        // the system.
        if (idShared == -1)
        {
            cloudRemoveNotPresent(source);
        }
    }

    // Re-delivers every notification still in the status bar by firing its content PendingIntent;
    // each one comes back through onNewIntent and manageIntent. activeNotificationsCount is the
    // number of intents expected back.
    private void scanActiveNotifications()
    {
        // The count is zero unless the scan succeeds; any other exception is swallowed and keeps
        // the count reached so far. An intent whose send() fails comes back through no
        // onNewIntent, so it is not counted.
        activeNotificationsCount = 0;
        NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            StatusBarNotification[] activeNotifications = new StatusBarNotification[0];
            try
            {
                activeNotifications = notificationManager.getActiveNotifications();

                activeNotificationsCount = activeNotifications.length;
                if (activeNotifications.length > 0)
                {
                    for (int i = 0, l = activeNotifications.length; i < l; i++)
                    {
                        Notification notification = activeNotifications[i].getNotification();
                        notification.extras.getString(Notification.EXTRA_TITLE);
                        notification.extras.getString(Notification.EXTRA_BIG_TEXT);

                        PendingIntent pendingIntent = notification.contentIntent;
                        try
                        {
                            if (pendingIntent != null)
                                pendingIntent.send();
                        } catch (PendingIntent.CanceledException e)
                        {
                            activeNotificationsCount--;
                        }
                    }
                    // cancelAll runs only after all sends, so the notifications leave the status
                    // bar while their intents are still queued for onNewIntent.
                    notificationManager.cancelAll();
                }
            } catch (Exception par)
            {
            }
        }
    }

    // returns true when the login page was opened
    private boolean tryAutoConnect()
    {
        // The first call starts the connection thread. Unless a saved session can be resumed
        // through reconnectFromUid, it also adds the device list to the container.
        if (!startupDone)
        {
            startupDone = true;
            taskFragment.startConnectThread();

            if (!reconnectFromUid())
                initHomeFragment();
        }

        // With auto-login, a stored countdown wins. Otherwise slot 0 opens only when autoconnect
        // is on and at least one device is loaded. Login is never shown on this path, so the
        // result is false.
        if (okAutoLogin)
        {
            if (pendingNotification != null)
            {
                goToCountDown();
                return false;
            }

            // Slot 0 is only valid when the user list is non-empty, which the size check ensures.
            if (defaultPrefs.getBoolean(getString(R.string.key_autoconnect), false) && AppState.userList.size() > 0)
            {
                openDevice(0);
            }

            return false;
        }

        // A connection error stops every later step, including the jump to login.
        if (AppState.connect.hasError)
            return false;

        if (pendingNotification != null)
        {
            goToCountDown();
            return false;
        }

        // Not logged in by either route: login opens and finishes this activity, and true tells
        // onCreate to skip the account setup that follows.
        if (!comeFromLoginPage)
        {
            goToLogin();
            return true;
        }

        if (defaultPrefs.getBoolean(getString(R.string.key_autoconnect), false) && AppState.userList.size() > 0)
        {
            openDevice(0);
        }

        return false;
    }

    private void redirectToLoginIfNeeded()
    {
        // Same condition as the last steps of tryAutoConnect: login only when the user is not
        // logged in and the connection reported no error.
        if (!okAutoLogin && !comeFromLoginPage && !AppState.connect.hasError)
            goToLogin();
    }

    // Publishes the FCM registration token with command notify_token_report on "<device
    // id>/notification". The reply handler then clears new_app_fcm_token and continues with
    // cloudSendNotifyOptions.
    private void registerFcmToken()
    {
        if (!CommonUtils.isInternetAvailable(this))
        {
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }
        // The helper is created lazily; initCloudClient also installs the reply callback, so the
        // token report's reply is handled.
        if (taskFragment.helper == null)
            initCloudClient();

        // The token arrives asynchronously on the listener, so this method returns before anything
        // is published.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
        {
            @Override
            public void onComplete(Task<String> task)
            {
                // A failed token request publishes nothing, and the new_app_fcm_token flag stays
                // set, so the next start retries.
                if (!task.isSuccessful())
                    return;

                // Get new FCM registration token
                String token = task.getResult();
                String device_id = CommonUtils.getDeviceId(MainActivity.this);

                ServerRequest2 cloudRequest = new ServerRequest2();
                cloudRequest.command = "notify_token_report";
                cloudRequest.fcm_token = token;
                cloudRequest.device = device_id;
                String jsonString = cloudRequest.toJson();

                taskFragment.helper.connectAndPublish(jsonString, device_id + "/notification");
            }
        });
    }

    static void setAppLocale(Locale locale, Context context)
    {
        // Changes the default locale and the resources of the given context. onCreate calls it
        // before setContentView, so the inflated layout uses the stored language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());
    }

    // Records the slot of the notifying device in currentDeviceIndex and sets its
    // notification_mark flag. Unknown ids, and the slot that is already connected, are left
    // unchanged.
    private void saveNotificationDeviceIndex(String idUnit)
    {
        int idShared = findDevicePrefIndex(this, idUnit);
        if (idShared < 0)
            return;

        if (AppState.deviceIndex == idShared && taskFragment.getConnectionStatus() == ConnectionState.isConnected)
            return;

        currentDeviceIndex = idShared;
        SharedPreferences sp = getSharedPreferences("device_data_" + idShared, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("notification_mark", true);
        editor.commit();
    }

    private void goToLogin()
    {
        // Passes the PIN that decryptCurrentToken loaded; finish then removes this activity, so
        // login becomes the only screen.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("loginpin", AppState.connect.Pin);
        startActivity(intent);
        finish();
    }

    // True when any of the 50 slots has a cloud id and its communication mode is "Cloud"; empty
    // slots fail the cloud id check.
    public static boolean hasCloudDevice(Context context)
    {
        for (int i = 0; i < 50; i++)
        {
            SharedPreferences sp_run = context.getSharedPreferences("device_data_" + i, 0);
            String communication = sp_run.getString(context.getString(R.string.keyCommunication), "");
            if (sp_run.getString(context.getString(R.string.keyCloudIdDevice), "").length() > 0 &&
                    (CommonUtils.isEqual(communication, "Cloud")))
            {
                return true;
            }
        }

        return false;
    }

    // Installs the callback that handles every cloud reply; the connection callbacks are empty and
    // only messageArrived acts. Without a helper nothing is installed, which is why
    // initCloudClient calls this right after creating one.
    private void setupMqttListener()
    {
        if (taskFragment == null || taskFragment.helper == null)
            return;

        taskFragment.helper.setCallback(new MqttCallbackExtended()
        {
            @Override
            public void connectionLost(Throwable cause)
            {
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI)
            {
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token)
            {
            }

            @Override
            public void messageArrived(String topic, final MqttMessage message) throws JSONException
            {
                // A payload that is not a JSON object throws JSONException out of messageArrived,
                // so such a message is handled no further.
                JSONObject json = new JSONObject(message.toString());
                new StringBuilder().append("mqttHelper messageArrived topic= ").append(topic).append("  message= ").append(json.toString(4)).append(" qos=").append(message.getQos());
                final ServerResponse2 cloudResponse = ServerResponse2.fromJson(message.toString());

                // A non-empty error_message marks a status reply. Codes other than 200 show a
                // message and close the connection, while 200 replies move the FCM and options
                // sequence on. Either way the method returns without reaching the command switch.
                if (cloudResponse.error_message != null && cloudResponse.error_message.length() > 0)
                {
                    // Code 423 on system_config_get is dropped silently, and the connection is not
                    // closed.
                    if (cloudResponse.error_code.equals("423") && cloudResponse.command.equals("system_config_get"))
                        return;
                    else if (!cloudResponse.error_code.equals("200"))
                    {
                        try
                        {
                            // A numeric code without an entry in errorMessages gets the generic
                            // message.
                            int code = Integer.parseInt(cloudResponse.error_code);
                            String res = getString(TaskFragment.errorMessages.get(code, R.string.errGeneric));
                            showMessage(res, 0);
                        } catch (NumberFormatException e)
                        {
                            showMessage(getString(R.string.errGeneric), 0);
                        }

                        closeCloudConnection();
                    }
                    // After the token report is confirmed, the notification options are sent over
                    // the same helper.
                    if (cloudResponse.error_code.equals("200") && cloudResponse.command.equals("notify_token_report"))
                    {
                        defaultPrefs.edit().putBoolean("new_app_fcm_token", false).commit();
                        cloudSendNotifyOptions();
                    }
                    // Writing set_sound_notification makes later cloudSendNotifyOptions calls
                    // close the connection instead of sending again.
                    if (cloudResponse.error_code.equals("200") && cloudResponse.command.equals("notify_options_set"))
                    {
                        defaultPrefs.edit().putBoolean("set_sound_notification", false).commit();
                        closeCloudConnection();
                    }
                    return;
                }

                switch (cloudResponse.command)
                {
                    // The video configuration is requested first. When the reply carries both
                    // address and port, "address:port" is stored in the slot's keyIP, copied into
                    // the connection, and connectDevice(true) starts the tunneled link.
                    case "tunnel_params":
                        cloudDownloadConfig(AppState.deviceIndex);
                        if (cloudResponse.ip_address != null && cloudResponse.port != null)
                        {
                            SharedPreferences spRun = getSharedPreferences("device_data_" + AppState.deviceIndex, 0);
                            spRun.edit().putString(getString(R.string.keyIP), cloudResponse.ip_address + ":" + cloudResponse.port).commit();
                            AppState.connect.Ip = cloudResponse.ip_address;
                            AppState.connect.port = cloudResponse.port;
                            taskFragment.connectDevice(true);
                        }
                        break;

                    // A close reply caused by openDevice's Cloud path opens a new tunnel using the
                    // target and source from the reply. Any other close reply ends the MQTT
                    // connection.
                    case "tunnel_close":
                        if (tunnelRequested)
                        {
                            tunnelRequested = false;
                            cloudOpenTunnel(cloudResponse.target, cloudResponse.source);
                        }
                        else
                            closeCloudConnection();
                        break;

                    // Sends this phone's status report and caches the whole reply under
                    // remote_config_cache of the current slot, also making it the active video
                    // settings.
                    case "system_config_report":
                        //eventually update status report
                        cloudSendStatusReport();
                        //update json config
                        if (cloudResponse.cfg_file != null)
                        {
                            SharedPreferences sp = getSharedPreferences("device_data_" + AppState.deviceIndex, 0);
                            AppState.videoSettings = cloudResponse.cfg_file;
                            if (AppState.videoSettings.zone_video_mapping_array == null)
                                AppState.videoSettings.zone_video_mapping_array = new ArrayList<>();
                            String saveString = cloudResponse.toJson();
                            // The whole response is cached as JSON so tryOpenCameraFromCache and
                            // hasCachedCameraAccount can work offline, and a null mapping list
                            // becomes an empty one.
                            sp.edit().putString("remote_config_cache", saveString).apply();
                        }
                        break;

                    // An empty message only dismisses the waiting dialog. With a system id in the
                    // reply, the local device link is dropped and the one-time password is shown
                    // to the user.
                    case "register_device_otp":
                        showMessage("", 0);
                        if (cloudResponse.system != null)
                        {
                            disconnectCurrentDevice();
                            showOtpDialog(cloudResponse.otp);
                        }
                        break;

                    // An id not yet stored in any slot is written into the slot being registered,
                    // and the device is then saved and the FCM token registered. An id already
                    // stored elsewhere reports the registration as failed.
                    case "register_device_confirm":
                        if (cloudResponse.system != null)
                        {
                            int index = findDevicePrefIndex(MainActivity.this, cloudResponse.system);
                            if (index < 0)
                            {
                                // The slot comes from AppState.registeringDeviceIndex, not from
                                // the current deviceIndex.
                                SharedPreferences sp = getSharedPreferences("device_data_" + AppState.registeringDeviceIndex, 0);
                                sp.edit().putString(getString(R.string.keyCloudIdDevice), cloudResponse.system).commit();

                                // Cloud mode skips field validation but still reads
                                // newEditDeviceFragment.isAdding and AppState.deviceIndex, so the
                                // editor must be open.
                                checkAndSaveDevice(true);
                                registerFcmToken();

                                showMessage(getString(R.string.registrationCloudOk), 0);
                                // The editor is closed only if it is still on screen.
                                if (newEditDeviceFragment != null && newEditDeviceFragment.isVisible())
                                    getSupportFragmentManager().popBackStackImmediate();
                            }
                            else
                            {
                                showMessage(getString(R.string.registrationCloudFail), 0);
                            }
                        }
                        break;

                    case "dcc":
                        if (cloudResponse.data != null && cloudResponse.data.geo_fence_check != null && cloudResponse.data.geo_fence_check.assigned_areas != null)
                        {
                            for (int i = 0; i < cloudResponse.data.geo_fence_check.assigned_areas.size(); i++)
                            {
                                new StringBuilder().append("messageArrived ").append(cloudResponse.data.geo_fence_check.assigned_areas.get(i).name).append(" state=").append(cloudResponse.data.geo_fence_check.assigned_areas.get(i).state);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    // Yes calls onBackPressed again. homeSmsFragment's selection flag was cleared before this
    // dialog was shown, so the second back press passes that check and leaves the page.
    private void showConfirmIgnoreDialog()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        onBackPressed();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_ignore_change)).setPositiveButton(getString(R.string.confirm_action_yes),
                dialogClickListener).setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    // The button listener is empty; the dialog closes through the default dismissal of its button.
    private void showOtpDialog(String otp)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog ad = builder.setMessage(getString(R.string.titOTP) + ":    " + otp).setPositiveButton(getString(R.string.new_config_ok_ok), dialogClickListener).show();

        // The message view exists only after show(), which is why the text size, 25 scaled pixels,
        // is set afterwards.
        TextView textView = (TextView) ad.findViewById(android.R.id.message);
        textView.setTextSize(25);
    }

    // Saves the device being edited and moves its credentials into the connection. Returns true
    // only when the device list is not shown, telling callers to go back themselves. Cloud mode
    // skips validation but still needs newEditDeviceFragment for isAdding.
    private boolean checkAndSaveDevice(boolean isCloudMode)
    {
        // checkAndSaveDevice: valid data moves the slot's user and password into AppState's lists
        // and out of the file, then encrypts them through the connection. Returns true only in
        // single-pane mode, telling the caller to go back itself; dual pane shows the EMPTY page
        // and returns false. Invalid data changes nothing and returns false.
        boolean dataIsOk = false;
        if (isCloudMode || (newEditDeviceFragment != null && newEditDeviceFragment.validate()))
            dataIsOk = true;

        //save data
        if (dataIsOk)
        {
            SharedPreferences sp = getSharedPreferences("device_data_" + AppState.deviceIndex, 0);
            if (newEditDeviceFragment.isAdding) //is new
            {
                // A new device is appended, so its list index must equal AppState.deviceIndex,
                // which openNewAlarmDevice set to users.size().
                AppState.userList.add(sp.getString(getString(R.string.keyUser), ""));
                AppState.passwords.add(sp.getString(getString(R.string.keyPassword), ""));
            } else //is edit
            {
                AppState.userList.set(AppState.deviceIndex, sp.getString(getString(R.string.keyUser), ""));
                AppState.passwords.set(AppState.deviceIndex, sp.getString(getString(R.string.keyPassword), ""));
            }
            SharedPreferences.Editor editor = sp.edit();
            // userlen stores the user name length; decryptCurrentToken later passes it to the
            // connection as Luser.
            editor.putInt("userlen", AppState.userList.get(AppState.deviceIndex).length());

            editor.putString(getString(R.string.keyUser), "");     //cleaning of unused editText fields
            editor.putString(getString(R.string.keyPassword), ""); //cleaning of unused editText fields
            editor.commit();
            // The slot, both credentials and TokMode 0 are loaded into the connection before
            // Gm8Crypt runs.
            AppState.connect.DeviceIndex = AppState.deviceIndex;

            AppState.connect.TokMode = 0;
            AppState.connect.User = AppState.userList.get(AppState.deviceIndex);
            AppState.connect.Passwd = AppState.passwords.get(AppState.deviceIndex);
            AppState.connect.UserBB = AppState.connect.jstrToC(AppState.userList.get(AppState.deviceIndex));
            AppState.connect.PasswdBB = AppState.connect.jstrToC(AppState.passwords.get(AppState.deviceIndex));
            AppState.connect.Gm8Crypt();
            // The slot is deselected after encryption, so no device counts as open afterwards.
            AppState.deviceIndex = -1;
            deviceListFragment.refreshList();
            // In dual pane the editor is replaced by the EMPTY page here; in single pane the
            // caller pops it.
            if (AppState.dualPane)
            {
                openPage(Screen.EMPTY, null);
                if (deviceListFragment != null)
                    deviceListFragment.uncheckSelection();
                return false;
            }
            else
                return true;
        }
        return false;
    }

    //CLOUD commands-----------------------------------------------------------------

    private void cloudOpenTunnel(String target, String source)
    {
        // Sent only from the tunnel_close reply, with target and source taken from that reply; it
        // goes to "<source>/tunnel" only when a helper exists.
        ServerRequest2 cloudRequest = new ServerRequest2();
        cloudRequest.command = "tunnel_open";
        cloudRequest.target = target;
        cloudRequest.source = source;
        String jsonString = cloudRequest.toJson();
        if(taskFragment.helper != null)
            taskFragment.helper.connectAndPublish(jsonString, source + "/tunnel");
    }

    // Offline, marks the connection as not connected and shows a toast. Otherwise publishes this
    // phone's id, app name and version and OS name and version on "<device id>/status".
    private void cloudSendStatusReport()
    {
        if (!CommonUtils.isInternetAvailable(this))
        {
            if (taskFragment != null)
                taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }
        if (taskFragment.helper == null)
            initCloudClient();

        String device_id = CommonUtils.getDeviceId(this);

        ServerRequest2 cloudRequest = new ServerRequest2();
        cloudRequest.command = "status_info_report";
        cloudRequest.device = device_id;
        cloudRequest.device_app_name = CommonUtils.getAppName(this);
        cloudRequest.device_app_version = CommonUtils.getAppVersion(this);
        cloudRequest.device_OS_name = "Android -- " + CommonUtils.getOsName();
        cloudRequest.device_OS_version = Build.VERSION.RELEASE;
        String jsonString = cloudRequest.toJson();

        if (taskFragment.helper != null)
            taskFragment.helper.connectAndPublish(jsonString, device_id + "/status");
    }

    // Sends notify_options_set at most until its 200 reply writes set_sound_notification. While
    // that key is absent and a cloud device exists, the alarm sound file name is sent; once the
    // key exists, the call only closes the cloud connection.
    private void cloudSendNotifyOptions()
    {
        if (!CommonUtils.isInternetAvailable(this))
        {
            if (taskFragment != null)
                taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }

        // If the key is absent but no cloud device exists, nothing is sent and the connection
        // stays as it is.
        if (defaultPrefs != null && !defaultPrefs.contains("set_sound_notification"))
        {
            if (hasCloudDevice(this))
            {
                if (taskFragment.helper == null)
                    initCloudClient();

                String device_id = CommonUtils.getDeviceId(this);

                ServerRequest2 cloudRequest = new ServerRequest2();
                cloudRequest.command = "notify_options_set";
                cloudRequest.device = device_id;

                cloudRequest.sound_alarm = "alarm_sound.mp3";
                String jsonString = cloudRequest.toJson();

                if (taskFragment.helper != null)
                    taskFragment.helper.connectAndPublish(jsonString, device_id+"/notification");
            }
        }
        else
            closeCloudConnection();
    }

    // Each cloud command calls this when the helper is missing. The broker address comes from the
    // mqtt.broker system property, and the reply callback is attached right away.
    private void initCloudClient()
    {
        taskFragment.helper = new MqttHelper(this, System.getProperty("mqtt.broker", ""));
        setupMqttListener();
    }

    // For a slot (index 0 or above) that has any data, empty user and password entries are
    // appended so list positions follow slot numbers; if a token is stored, the token, slot and
    // userlen are then passed to Gm8Decrypt. For the unnumbered file (index -1) the PIN token is
    // decrypted instead.
    private void decryptCurrentToken(String prefName, int indexDevices)
    {
        String tok;
        SharedPreferences sp = getSharedPreferences(prefName, 0);
        // Empty slots add no list entry; compactDeviceSlots makes sure they only occur after the
        // last used slot.
        if (indexDevices >= 0)
        {
            Map<String, ?> sharedMap = sp.getAll();
            if (sharedMap.isEmpty()) //Check if there are any values
                return;
            //empty passwords to avoid opening not initialized device
            AppState.userList.add("");
            AppState.passwords.add("");

            tok = sp.getString("token", "");
            if (tok == null || tok.length() <= 0)
            {
                return;
            }
        } else
        {
            //retrieve PIN token
            tok = sp.getString("token", "");

            // Without a PIN token a fixed default PIN is set and decryption is skipped.
            if (tok == null || tok.length() <= 0)
            {
                AppState.connect.Pin = "12345";
                return;
            }
        }

        // Code carries the slot number, or -1 for the PIN, so the decryption knows which value it
        // is restoring.
        AppState.connect.Code = indexDevices;
        AppState.connect.Luser = sp.getInt("userlen", 0);
        AppState.connect.Tok = tok;
        AppState.connect.Gm8Decrypt();
    }

    // Only a live helper is disconnected; the status is set to not connected before the
    // disconnect.
    public void closeCloudConnection()
    {
        if (taskFragment.helper != null)
        {
            taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
            taskFragment.helper.disconnect();
        }
    }

    public void saveToken(int idDev, String token)
    {
        // A negative idDev writes the token to the unnumbered file, the same file
        // decryptCurrentToken reads the PIN token from.
        SharedPreferences sp = getSharedPreferences(idDev >= 0 ? "device_data_" + idDev : "device_data_", 0);
        sp.edit().putString("token", token).commit();
    }

    // The new device takes the next list position, for example slot 3 when three devices are
    // loaded. checkAndSaveDevice relies on this when it appends to userList.
    public void openNewAlarmDevice()
    {
        AppState.deviceIndex = AppState.userList.size();
        Bundle b = new Bundle();
        b.putInt("position", AppState.userList.size());
        b.putBoolean("isadding", true);
        openPage(Screen.NEW_EDIT_DEVICE, b);
    }

    @Override
    public void onAccountDeleted()
    {
        // The progress dialog is dismissed unless a connection is still being set up, so a pending
        // connect keeps its spinner.
        if (connectionState() != ConnectionState.isCloudConnecting && connectionState() != ConnectionState.isConnecting)
            onScenarioCancelled();

        if (deviceListFragment != null)
        {
            deviceListFragment.refreshList();
            deviceListFragment.updatePage();
        }

        if (deviceListVideoInstFragment != null)
        {
            deviceListVideoInstFragment.refreshList();
        }

        if (installationsListFragment != null)
        {
            installationsListFragment.refreshList();
        }
    }

    public void updateSettingsAccountList()
    {
        if (setupFragment != null)
            setupFragment.updateAccountList();
    }

    // An account without a device name first asks for its role. Otherwise only an account with
    // label OK and index 1 may add a video device, and only while fewer than 40 devices exist;
    // suspended, pending and any other label each show their own message.
    public void alertVideoDeviceType(final int videoAccountIndex)
    {
        if(AppState.instance.accounts.get(videoAccountIndex).deviceName.isEmpty())
        {
            SetupFragment.showAccountRoleDialog(this, keymasterHelper);
            return;
        }

        if (AppState.instance.accounts.get(videoAccountIndex).label == "OK")
        {
            if (AppState.instance.accounts.get(videoAccountIndex).index == 1)
            {
                if (AppState.instance.getAllDevices().size() < 40)
                {
                    try
                    {
                        AppState.instance.initEngine(videoAccountIndex);
                        // The engine is initialized for this account before the add-device flow
                        // starts; DEVICE_ADD_SUCCESS_ACTION later arrives through onMessageEvent.
                        LCDeviceEngine.newInstance().addDevice(this);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } else
                    Toast.makeText(getApplicationContext(), R.string.maxDeviceNum, Toast.LENGTH_LONG).show();
            } else
            {
                Toast.makeText(getApplicationContext(), R.string.video_add_only_owner, Toast.LENGTH_LONG).show();
            }

        } else if (AppState.instance.accounts.get(videoAccountIndex).label.equals("suspended"))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.tit_account_video) + ": " + getString(R.string.video_setup_disabled), Toast.LENGTH_LONG).show();
        } else if (AppState.instance.accounts.get(videoAccountIndex).label == "pending")
        {
            Toast.makeText(getApplicationContext(), getString(R.string.tit_account_video) + ": " + getString(R.string.video_setup_pending), Toast.LENGTH_LONG).show();
        } else
        {
            Toast.makeText(getApplicationContext(), getString(R.string.errorKeymaster), Toast.LENGTH_LONG).show();
        }
    }

    // Dismisses the progress dialog unless a connection is being set up. With a list reload
    // pending it only refreshes the list; otherwise it adds the device list to the container and
    // runs the transaction at once.
    public void initHomeFragment()
    {
        if (connectionState() != ConnectionState.isCloudConnecting && connectionState() != ConnectionState.isConnecting)
            onScenarioCancelled();

        if (reloadListPending)
        {
            deviceListFragment.refreshList();
            reloadListPending = false;
            return;
        }

        // Creating the list also deselects any device, so a fresh list never shows an open slot.
        if (deviceListFragment == null)
        {
            deviceListFragment = new DeviceListFragment();
            AppState.deviceIndex = -1;
        }

        try
        {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The presence of fragment_container marks single-pane mode; a layout without it
            // leaves dualPane unchanged and adds no fragment.
            if (findViewById(R.id.fragment_container) != null)
            {
                AppState.dualPane = false;
                deviceListFragment.setHasOptionsMenu(true);
                fragmentTransaction.add(R.id.fragment_container, deviceListFragment, "hlFragment");
            }
            // The add runs at once; exceptions from a state-saved activity are ignored.
            fragmentTransaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        } catch (Exception e)
        {
        }
    }

    // Drawer navigation. A connected device is disconnected and deselected first, and a layout
    // without fragment_container does nothing more. Only HOME, SETTINGS and ABOUT swap the
    // content; other sections commit an empty transaction.
    void replaceFragment(NavigationSection page_par)
    {
        FragmentTransaction fragmentTransaction;

        if (connectionState() == ConnectionState.isConnected)
        {
            if (taskFragment != null)
                taskFragment.disconnectDevice(AppState.deviceIndex);
            supportInvalidateOptionsMenu();
            AppState.deviceIndex = -1;
            if (AppState.dualPane)
            {
                if (deviceListFragment != null)
                    deviceListFragment.uncheckSelection();
            }
        }

        int containerId = findViewById(R.id.fragment_container) != null ? R.id.fragment_container : -1;
        if (containerId < 0)
            return;

        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        switch (page_par)
        {
            case HOME:
                if (deviceListFragment == null)
                {
                    deviceListFragment = new DeviceListFragment();
                    deviceListFragment.setHasOptionsMenu(true);
                    AppState.deviceIndex = -1;
                }

                // Clearing the arguments makes the shared list show all devices, not whatever a
                // previous openPage passed.
                deviceListFragment.setArguments(null);
                if (findViewById(R.id.fragment_container) != null)
                    fragmentTransaction.replace(R.id.fragment_container, deviceListFragment);
                break;

            case SETTINGS:
                if (setupFragment == null)
                {
                    setupFragment = new SetupFragment();
                    AppState.deviceIndex = -1;
                }
                fragmentTransaction.replace(containerId, setupFragment, "setupFrag");
                break;

            case ABOUT:
                if (aboutFragment == null)
                    aboutFragment = new AboutFragment();
                fragmentTransaction.replace(containerId, aboutFragment);
                break;

            default:
                break;
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the action bar and the status bar for full-screen content; portrait
        // restores both.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().hide();
        }
        else
        {
            getSupportActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created before anything else so the account and add-device paths reached from this
        // method can use it.
        keymasterHelper = new PhoneListPresenter(this);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        initSdSolution();
        // Registration is needed for onMessageEvent to receive the device-add and device-model
        // events.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        handler = new Handler();
        comeFromLoginPage = false;
        okAutoLogin = false;
        idPerSharedPref = -1;
        startupDone = false;
        countDownType = 2;
        // The device list is the start page; onCreateOptionsMenu and onBackPressed read it from
        // AppState.
        AppState.currentPage = Screen.DEVICE_LIST;

        // The same unnumbered file that decryptCurrentToken and saveToken use for app-wide data.
        defaultPrefs = getApplicationContext().getSharedPreferences("device_data_", 0);
        if (defaultPrefs == null)
        {
            Toast.makeText(getApplicationContext(), " Error: Cannot get Shared Preferences", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Runs only on first install. The language is chosen from the system's display language
        // name, so only the French, Spanish, German and Italian self-names match, and anything
        // else becomes English. Auto-login is turned on, and first_install is written so this runs
        // once.
        if (!defaultPrefs.contains("first_install"))
        {
            String language;
            switch (Locale.getDefault().getDisplayLanguage())
            {
                case "fran\u00e7ais":
                    language = "fr";
                    break;
                case "espa\u00f1ol":
                    language = "es";
                    break;
                case "Deutsch":
                    language = "de";
                    break;
                case "italiano":
                    language = "it";
                    break;
                default:
                    language = "en";
                    break;
            }
            defaultPrefs.edit().putString(getString(R.string.keyLanguage), language).commit();
            defaultPrefs.edit().putBoolean("mode_crypt_instance_id", false).commit();
            defaultPrefs.edit().putBoolean(getResources().getString(R.string.key_autologin), true).commit();
            defaultPrefs.edit().putBoolean("first_install", false).commit();
        }

        // The TaskFragment is added headless with the tag "task_fragment", and executed at
        // once, because cloudSendNotifyOptions and loadAllDeviceData below already dereference
        // taskFragment and TaskFragment state.
        if (taskFragment == null)
        {
            taskFragment = new TaskFragment();
            getSupportFragmentManager().beginTransaction().add(taskFragment, "task_fragment").commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        // Needs taskFragment from just above. It runs before any login check, so a cloud user's
        // sound options go out on every start until confirmed.
        cloudSendNotifyOptions();
        // This must run before tryAutoConnect, since it fills AppState.userList and passwords,
        // which openDevice indexes by device slot.
        loadAllDeviceData();

        // Devices whose resources set portrait_only are locked to portrait before the layout is
        // set.
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // For one specific package name, a splash activity starts first unless skipsplash is set,
        // and this activity finishes without building its UI.
        if (getPackageName().equals("com.luxsecurity.luxsecur") && !getIntent().getBooleanExtra("skipsplash", false))
        {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        // Applied before setContentView so the layout is inflated in the stored language.
        setAppLocale(loadLocale(defaultPrefs, getString(R.string.keyLanguage)), getBaseContext());

        setContentView(R.layout.main_activity);
        // The drawer comes from the layout, so it exists only after setContentView.
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout);

        Intent intent = getIntent();
        comeFromLoginPage = intent.getBooleanExtra("loginok", false);
        // Read after the first-install block, so a new install starts with auto-login on.
        okAutoLogin = defaultPrefs.getBoolean(getResources().getString(R.string.key_autologin), false);

        IntentFilter newNotificationFilter = new IntentFilter("com.syvoria.unica.intent.action.NEW_NOTIFICATION_BROADCAST");
        // In-app notification broadcast. It is handled only for a logged-in user, and a true
        // result from manageIntent opens the countdown at once.
        newNotificationReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if ((okAutoLogin || comeFromLoginPage) && manageIntent(intent, false))
                    goToCountDown();
            }
        };
        registerAppReceiver(newNotificationReceiver, newNotificationFilter);

        IntentFilter appBackgroundFilter = new IntentFilter("com.syvoria.unica.intent.action.NOTIFICATION_APP_BACKGROUND");
        // A "start" extra cancels any pending close. A background broadcast schedules the close
        // broadcast 20 seconds (20000 ms) later, always with request code 10, so a new schedule
        // replaces the older one.
        appBackgroundReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                boolean isStart = intent.getBooleanExtra("start", false);
                if (isStart)
                {
                    handler.removeCallbacks(closeAppRunnable);
                    if (appBackgroundPendingIntent != null)
                    {
                        alarmManager.cancel(appBackgroundPendingIntent);
                        appBackgroundPendingIntent = null;
                    }
                }
                else
                {
                    // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
                    // is used there.
                    Intent closeIntent = new Intent("com.syvoria.unica.intent.action.NOTIFICATION_APP_CLOSE");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        appBackgroundPendingIntent = PendingIntent.getBroadcast(MainActivity.this, 10, closeIntent, PendingIntent.FLAG_IMMUTABLE);
                    else
                        appBackgroundPendingIntent = PendingIntent.getBroadcast(MainActivity.this, 10, closeIntent, 0);

                    // From API 23 setAlarmClock fires at the exact time even in idle modes; older
                    // versions use an exact wake-up alarm on wall-clock time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 20000, appBackgroundPendingIntent), appBackgroundPendingIntent);
                    else
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 20000, appBackgroundPendingIntent);
                }
            }
        };
        registerAppReceiver(appBackgroundReceiver, appBackgroundFilter);

        IntentFilter closeAppFilter = new IntentFilter("com.syvoria.unica.intent.action.NOTIFICATION_APP_CLOSE");
        // Clears the pending alarm. The activity closes only when a device is connected or
        // connecting; otherwise it stays open.
        closeAppReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (appBackgroundPendingIntent != null)
                {
                    alarmManager.cancel(appBackgroundPendingIntent);
                    appBackgroundPendingIntent = null;
                }
                if (taskFragment.getConnectionStatus() == ConnectionState.isConnected || taskFragment.getConnectionStatus() == ConnectionState.isConnecting)
                {
                    taskFragment.disconnectDevice(AppState.deviceIndex);
                    AppController.getInstance().onTerminate();
                    finish();
                }
            }
        };
        registerAppReceiver(closeAppReceiver, closeAppFilter);

        // A launch intent with event_time: before login the notification is posted again with
        // showNotification; after login manageIntent handles it as touched. Its return value is
        // not used here, because tryAutoConnect below sees any stored countdown.
        String event_time = intent.getStringExtra("event_time");
        if (event_time != null)
        {
            if (!okAutoLogin && !comeFromLoginPage)
            {
                String notificationId = intent.getStringExtra("notification_id");
                String source = intent.getStringExtra("source");
                String intro = intent.getStringExtra("intro");
                String body = intent.getStringExtra("body");
                String cdJson = intent.getStringExtra("custom_data");
                CountDownActivity.showNotification(this, 1, 0, source, notificationId, body, intro,
                        event_time, cdJson, true);
            }
            else
                manageIntent(intent, true);
        }

        // Only a logged-in user gets status-bar notifications re-delivered; their intents then
        // return through onNewIntent.
        if (okAutoLogin || comeFromLoginPage)
            scanActiveNotifications();

        // When login was not opened, the video accounts are verified starting with account 0. The
        // spinner is shown only if setupStep sent a request and no device connection is being set
        // up.
        if (!tryAutoConnect())
        {
            ArrayList<DeviceDetail> accounts = AppState.instance.accounts;
            if (accounts != null && accounts.size() > 0)
            {
                if (CommonUtils.isInternetAvailable(this))
                {
                    // loadFromCache false, no pending removals and step 0 set a fresh full
                    // refresh; the refresh menu action uses loadFromCache true instead.
                    AppState.instance.loadFromCache = false;
                    AppState.instance.pendingRemovals.clear();
                    AppState.instance.stepIndex = 0;
                    if (setupStep(0) && connectionState() != ConnectionState.isCloudConnecting && connectionState() != ConnectionState.isConnecting)
                        showProgress("", 0, false, 0, 0);
                }
                else
                    Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            }
        }

        // The FCM token is reported only when a new one is flagged and some slot uses the cloud.
        if (defaultPrefs.getBoolean("new_app_fcm_token", false) && hasCloudDevice(this))
            registerFcmToken();

        if (defaultPrefs.getBoolean("firstrun", true))
            defaultPrefs.edit().putBoolean("firstrun", false).commit();
    }

    // Rebuilding the menu lets the countdown item follow the new flag.
    public void setHomeFlag(boolean flag)
    {
        homeBackEnabled = flag;
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultListeners == null)
        {
            return;
        }
        // Dispatch runs while holding the same lock that add and remove contend on.
        synchronized (activityResultListeners){
            for (IActivityResultDispatch.OnActivityResultListener listener : activityResultListeners)
            {
                if (listener != null)
                    listener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Each screen may consume the back press, returning before super, or do its cleanup and
        // fall through.
        //before make back check device refresh
        switch (AppState.currentPage)
        {
            // Outstanding image requests are cancelled first, then the photo page goes back to its
            // list before the normal back.
            case PHOTO:
                if (AppState.connect.imageCounter > 0)
                    AppState.connect.reqAnnulla();
                if (photoFragment != null)
                {
                    photoFragment.onBackToList();
                }
                break;

            // Settings returns to the drawer's first entry instead of popping the back stack.
            case SETTINGS:
                navigationDrawerFragment.selectItem(0);
                return;

            case ABOUT:
            case INSTALLATIONS_LIST:
            case NOTIFICATIONS:
                navigationDrawerFragment.selectItem(0);
                return;

            // checkAndSaveDevice returns true only after saving in single pane. Invalid data, or
            // dual pane where it has already shown the EMPTY page, keeps super.onBackPressed from
            // running.
            case NEW_EDIT_DEVICE:
                if (!checkAndSaveDevice(false))
                    return;
                break;

            // Falls through to the normal back only when the back stack does not have exactly one
            // entry, no settings are selected and the account has no description; otherwise it
            // returns to the drawer's first entry.
            case VIDEO_LIST_INST:
                final int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
                DeviceDetail account = AppState.instance.getSelectedAccount();
                if (backStackEntryCount != 1 && AppState.instance.getSelectedSettings() == null && account.description.length() <= 0)
                {
                    break;
                }

                navigationDrawerFragment.selectItem(0);
                return;

            // With homeBackEnabled false, back only returns to the first tab. If
            // systemData.connected is set, the quick actions page opens once and the flag is
            // cleared.
            case HOME:
                if (!homeBackEnabled)
                {
                    if (homeFragment != null)
                    {
                        homeFragment.getViewPager().setCurrentItem(0);
                        if (AppState.systemData.connected)
                        {
                            openPage(Screen.MANAGE, null);
                            AppState.systemData.connected = Boolean.FALSE;
                        }
                    }
                    return;
                }

                // Leaving the device disconnects it and clears the pending slot request, so
                // manageIntent will not reopen it.
                if (taskFragment != null)
                {
                    taskFragment.disconnectDevice(AppState.deviceIndex);
                    idPerSharedPref = -1;
                }
                AppState.deviceIndex = -1;
                if (AppState.dualPane)
                {
                    if (deviceListFragment != null)
                        deviceListFragment.uncheckSelection();
                }

                supportInvalidateOptionsMenu();
                break;

            // The video list handles its own back first, then the normal back runs.
            case ZONE_DEVICE_VIDEO_LIST:
                zoneDeviceVideoListFragment.onBack();
                break;

            // With homeBackEnabled false, the first tab is clicked when the tab strip exists;
            // without the strip the normal back runs. With unsaved changes flagged, a confirm
            // dialog replaces the back, and its yes button calls back again.
            case HOME_SMS:
            {
                if (!homeBackEnabled)
                {
                    SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs_sms);
                    if (mSlidingTabLayout != null)
                    {
                        View tab = mSlidingTabLayout.getFirstTab();
                        if (tab != null)
                            tab.performClick();
                        return;
                    }
                    break;
                }

                if (homeSmsFragment != null && homeSmsFragment.getItemSelected())
                {
                    homeSmsFragment.setItemSelected(false);
                    showConfirmIgnoreDialog();
                    return;
                }

                AppState.deviceIndex = -1;
                supportInvalidateOptionsMenu();
                if (AppState.dualPane)
                {
                    if (deviceListFragment != null)
                        deviceListFragment.uncheckSelection();
                }
                break;
            }
            // Invalid button data keeps the page open; valid data is saved into the SMS panel
            // before going back.
            case ADD_PHOTO_BUTTON:
                if (addPhotoSmsButtonFragment == null || !addPhotoSmsButtonFragment.isDataValid())
                    return;
                homeSmsFragment.savePhotoButton();
                break;

            case ADD_HOME_SMS_BUTTON:
                if (addHomeSmsButtonFragment == null || !addHomeSmsButtonFragment.isDataValid())
                    return;
                homeSmsFragment.saveHomeButton();
                break;

            case ADD_OUT_SMS_BUTTON:
                if (addOutSmsButtonFragment == null || !addOutSmsButtonFragment.isDataValid())
                    return;
                homeSmsFragment.saveOutButton();
                break;

            // In landscape the first back only rotates to portrait. In portrait both video
            // fragments are removed and the back stack popped, without super.
            case VIDEO_LIVE:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                }

                FragmentManager manager = getSupportFragmentManager();
                if (mediaPlayOnlineFragment != null)
                {
                    FragmentTransaction transaction = manager
                            .beginTransaction();
                    transaction.remove(mediaPlayOnlineFragment);
                    transaction.commit();
                }

                if (mediaPlayBackFragment != null)
                {
                    FragmentTransaction transaction = manager
                            .beginTransaction();
                    transaction.remove(mediaPlayBackFragment);
                    transaction.commit();
                }
                manager.popBackStack();
                return;

            // Playback goes back to live video without adding a back stack entry.
            case VIDEO_PLAYBACK:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean("add_backstack", false);
                openPage(Screen.VIDEO_LIVE, bundle);
                return;

            // Stored events are reset so the next history visit loads them again.
            case HIS_EVENT:
                AppState.systemData.resetEvents();
                break;

            default:
                break;
        }

        super.onBackPressed();
    }

    // Dismisses the progress dialog if it is showing. Any exception from dismissing is ignored, so
    // the field may then keep the old dialog.
    @Override
    public void onScenarioCancelled()
    {
        try
        {
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e)
        {
        }
    }

    // The back press runs first; on HOME with homeBackEnabled false it selects tab 0, after which
    // the requested tab is selected.
    @Override
    public void showHomeTab(int position)
    {
        onBackPressed();
        if (homeFragment != null)
            homeFragment.getViewPager().setCurrentItem(position);
    }

    // Reply type 745 closes the progress dialog only on the HOME and USER_DETAIL pages.
    public void closeProgressOnReply(int type)
    {
        if (type == 745 && (AppState.currentPage == Screen.HOME || AppState.currentPage == Screen.USER_DETAIL))
            onScenarioCancelled();
    }

    // Always read from taskFragment, so it must exist, which onCreate ensures.
    @Override
    public ConnectionState connectionState()
    {
        return taskFragment.getConnectionStatus();
    }

    // Requires historyEventFragment, which openPage creates for HIS_EVENT.
    public void refreshHistory()
    {
        historyEventFragment.refresh();
    }

    public void refreshAccountList()
    {
        if (accountListFragment != null)
            accountListFragment.refreshList();
    }

    // From the device list: disconnect and deselect. On API 26 and up, with an active video
    // account and none selected, the user chooses between an alarm device and a video device;
    // otherwise the new alarm device form opens. From the video installer list, the selected
    // account is edited on API 26 and up.
    @Override
    public void onEmptyViewClicked2()
    {
        if (AppState.currentPage == Screen.DEVICE_LIST || AppState.previousScreen == Screen.DEVICE_LIST)
        {
            if (taskFragment != null)
                taskFragment.disconnectDevice(AppState.deviceIndex);
            if (deviceListFragment != null)
                deviceListFragment.uncheckSelection();

            //alert install type
            if (AppState.instance.hasActiveAccount()
                    && AppState.instance.selectedIndex == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.selectDeviceType);
                builder.setPositiveButton(R.string.alarmDeviceType, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        openNewAlarmDevice();
                    }
                });
                builder.setNegativeButton(R.string.videoDeviceType, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        showVideoAccountDialog();
                    }
                });

                builder.setNeutralButton(R.string.cancel, null);
                android.app.AlertDialog alert = builder.create();
                alert.show();
            } else
                openNewAlarmDevice();
        }

        if (AppState.currentPage == Screen.VIDEO_LIST_INST || AppState.previousScreen == Screen.VIDEO_LIST_INST)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                Toast.makeText(this, "Android version too old!", Toast.LENGTH_LONG).show();
            else
                AppState.instance.editAccount(AppState.instance.selectedIndex);
        }
    }

    // Counts zones that have a camera and allowed access. For example, three zones with two
    // cameras, only one of them accessible, give 1.
    @Override
    public int getManageableCount() //get photo buttons numbers
    {
        int numEnabledPhotoButton = 0;
        for (int i = 0; i < AppState.systemData.zones.size(); i++)
        {
            if (AppState.systemData.zones.get(i).camera == SystemData.CameraState.CAMERA_YES)
            {
                if (AppState.systemData.zones.get(i).access == SystemData.ZoneAccessState.ZONE_ACCESS_SI)
                    numEnabledPhotoButton++;
            }
        }
        return numEnabledPhotoButton;
    }

    // Publishes the current video settings as the slot's configuration on "<device
    // id>/configuration", and writes the same data as remote_config_cache so the notification
    // camera path can use it without a round trip. A slot without a cloud id sends and caches
    // nothing.
    @Override
    public void reloadDevice(int idDev)
    {
        if (!CommonUtils.isInternetAvailable(this))
        {
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }
        if (taskFragment.helper == null)
            initCloudClient();

        SharedPreferences sp_run = getSharedPreferences("device_data_" + idDev, 0);
        String device_id = CommonUtils.getDeviceId(this);
        String cloudDeviceId = sp_run.getString(getString(R.string.keyCloudIdDevice), "");
        if (cloudDeviceId.length() == 0)
            return;

        ServerRequest2 cloudRequest = new ServerRequest2();
        cloudRequest.command = "system_config_set";
        cloudRequest.device = device_id;
        cloudRequest.system = cloudDeviceId;
        cloudRequest.type = "video";
        cloudRequest.cfg_file = AppState.videoSettings;
        String jsonString = cloudRequest.toJson();

        // The cache uses the reply type ServerResponse2, matching what system_config_report stores
        // and what tryOpenCameraFromCache parses.
        ServerResponse2 cloudResponse = new ServerResponse2();
        cloudResponse.device = device_id;
        cloudResponse.system = cloudDeviceId;
        cloudResponse.type = "video";
        cloudResponse.cfg_file = AppState.videoSettings;
        String saveString = cloudResponse.toJson();
        sp_run.edit().putString("remote_config_cache", saveString).apply();

        if (taskFragment.helper != null)
            taskFragment.helper.connectAndPublish(jsonString, device_id + "/configuration");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Shows a waiting spinner and publishes register_device_start with the slot's cloud id and
    // credentials. The register_device_otp reply dismisses the spinner and shows the one-time
    // password. idDev must be a loaded list position.
    @Override
    public void requestOtp(int idDev)
    {
        if (!CommonUtils.isInternetAvailable(this))
        {
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }
        if (taskFragment.helper == null)
            initCloudClient();

        showProgress(getString(R.string.waitData), ProgressDialog.STYLE_SPINNER, false, 0, 0);
        SharedPreferences sp_run = getSharedPreferences("device_data_" + idDev, 0);
        String device_id = CommonUtils.getDeviceId(this);

        ServerRequest2 cloudRequest = new ServerRequest2();
        cloudRequest.command = "register_device_start";
        cloudRequest.system = sp_run.getString(getString(R.string.keyCloudIdDevice), "");
        cloudRequest.device = device_id;
        cloudRequest.user_name = AppState.userList.get(idDev);
        cloudRequest.user_password = AppState.passwords.get(idDev);
        String jsonString = cloudRequest.toJson();

        if (taskFragment.helper != null)
            taskFragment.helper.connectAndPublish(jsonString, device_id+"/registration");
    }

    // Sends register_device_remove only for a slot in Cloud mode with a stored cloud id; other
    // slots send nothing.
    @Override
    public void unbindDevice(int idDev)
    {
        if (!CommonUtils.isInternetAvailable(this))
        {
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }
        if (taskFragment.helper == null)
            initCloudClient();

        SharedPreferences sp_run = getSharedPreferences("device_data_" + idDev, 0);
        String cloudId = sp_run.getString(getString(R.string.keyCloudIdDevice), "");

        if (CommonUtils.isEqual(sp_run.getString(getString(R.string.keyCommunication), ""), "Cloud") && cloudId.length() > 0)
        {
            String device_id = CommonUtils.getDeviceId(this);

            ServerRequest2 cloudRequest = new ServerRequest2();

            cloudRequest.command = "register_device_remove";
            cloudRequest.device = device_id;
            cloudRequest.system = cloudId;
            String jsonString = cloudRequest.toJson();

            if (taskFragment.helper != null)
                taskFragment.helper.connectAndPublish(jsonString, device_id+"/registration");
        }
    }

    // Removes this phone's registration for a system id no slot holds; it is called from
    // handleNotificationSource.
    public void cloudRemoveNotPresent(String system)
    {
        if (!CommonUtils.isInternetAvailable(this))
        {
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }
        if (taskFragment.helper == null)
            initCloudClient();

        String device_id = CommonUtils.getDeviceId(this);

        ServerRequest2 cloudRequest = new ServerRequest2();
        cloudRequest.command = "register_device_remove";
        cloudRequest.device = device_id;
        cloudRequest.system = system;
        String jsonString = cloudRequest.toJson();

        if (taskFragment.helper != null)
            taskFragment.helper.connectAndPublish(jsonString, device_id + "/registration");
    }

    public void showBlankProgress()
    {
        showProgress("", 0, false, 0, 0);
    }

    // Replaces any open dialog. A non-empty message gets a standard dialog whose Cancel button
    // acts by cancelAction: 1 clears the request order and value and marks a cancel, 2 sets the
    // order to cancelValue and marks a user cancel, 3 drops the connection and closes the cloud
    // tunnel. An empty message gets a themed dialog with no text or button.
    @Override
    public void showProgress(String msg, int style, boolean cancelable, final int cancelAction, final int cancelValue)
    {
        onScenarioCancelled();

        if (msg.length() > 0)
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(msg);
            progressDialog.setProgressStyle(style);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (cancelAction)
                    {
                        case 1:
                            AppState.connect.ReqOrder = "";
                            AppState.connect.ReqValue = "";
                            AppState.connect.setTagCancel();
                            break;

                        case 2:
                            AppState.connect.ReqOrder = Integer.toString(cancelValue);
                            AppState.connect.ReqValue = "";
                            AppState.connect.setUsrTagCanc();
                            break;

                        case 3:
                            AppState.connect.jDisconnect();
                            cloudCloseTunnel(AppState.deviceIndex);
                            break;
                    }

                    dialog.dismiss();
                }
            });

        } else
        {
            progressDialog = new ProgressDialog(this
                    , R.style.MyTheme);

            // Action 4 starts a 10-second timeout (10000 ms) that shows command_timeout;
            // showMessage with action 4 stops it.
            if (cancelAction == 4)
                handler.postDelayed(timeoutRunnable, 10000);
        }

        // Back can dismiss the dialog only when cancelable is true; touching outside never does.
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        // Showing is skipped while the activity finishes, and the field still holds the dialog.
        if (!isFinishing())
            progressDialog.show();
    }

    Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            showMessage(getString(R.string.command_timeout), 0);
        }
    };

    // The toast and the dismissal are posted to the UI handler. An empty string only dismisses the
    // progress dialog, which register_device_otp uses.
    @Override
    public void showMessage(final String str, int actionType)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                onScenarioCancelled();
                if (str.length() == 0)
                    return;

                Toast.makeText(MainActivity.this, str, Toast.LENGTH_LONG).show();
            }
        });

        //stop timeout
        if (actionType == 4)
        {
            if (handler != null)
                handler.removeCallbacks(timeoutRunnable);
        }
    }

    // Builds one transaction per call. Most screens replace the container and reach the shared
    // tail, which adds a back stack entry unless a case cleared addToBackStack. PHOTO, HOME,
    // HOME_SMS, EDIT_VIGIL, HIS_EVENT and the single-instance list screens commit themselves and
    // return; when already shown they refresh or do nothing. Any exception is swallowed, and the
    // page then stays unchanged.
    @Override
    public void openPage(Screen page, Bundle bundle)
    {
        try
        {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            boolean addToBackStack = true;
            switch (page)
            {
                case PHOTO:
                    if (photoFragment == null)
                    {
                        photoFragment = new PhotoFragment();
                        photoFragment.setHasOptionsMenu(true);
                    }
                    // On the photo page, only the current photo is refreshed and no new entry is
                    // added.
                    if (AppState.currentPage == Screen.PHOTO)
                        photoFragment.refreshCurrentPhoto();
                    else
                    {
                        fragmentTransaction.replace(R.id.fragment_container, photoFragment, "photoFrag");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case SETTINGS:
                    if (setupFragment == null)
                        setupFragment = new SetupFragment();
                    setupFragment.setHasOptionsMenu(true);
                    fragmentTransaction.replace(R.id.fragment_container, setupFragment, "setupFrag");
                    break;

                case PHONE_LIST:
                    if (phoneListFragment == null)
                        phoneListFragment = new PhoneListFragment();
                    phoneListFragment.setHasOptionsMenu(true);
                    phoneListFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment_container, phoneListFragment, "phoneListFragmentFrag");
                    break;

                case INSTALLATIONS_LIST:
                    if (installationsListFragment == null)
                    {
                        installationsListFragment = new InstallationsListFragment();
                        AppState.deviceIndex = -1;
                    }
                    fragmentTransaction.replace(R.id.fragment_container, installationsListFragment, "installationsListFragment");
                    break;

                case UPGRADE_VIDEO_DEVICE:
                    if (upgradeFirmwareVideoFragment == null)
                        upgradeFirmwareVideoFragment = new UpgradeVideoDeviceFragment();
                    upgradeFirmwareVideoFragment.setArguments(bundle);
                    upgradeFirmwareVideoFragment.setHasOptionsMenu(true);
                    fragmentTransaction.replace(R.id.fragment_container, upgradeFirmwareVideoFragment, "upgradeFirmwareVideoFragment");
                    break;

                case VIDEO_TIME_SETTINGS:
                    if (timeSettingsFragment == null)
                        timeSettingsFragment = new TimeSettingsFragment();
                    timeSettingsFragment.setArguments(bundle);
                    timeSettingsFragment.setHasOptionsMenu(true);
                    fragmentTransaction.replace(R.id.fragment_container, timeSettingsFragment, "timeSettingsVideoFragment");
                    break;

                case CHANNEL_LIST_NAME_VIDEO:
                    if (channelListVideoFragment == null)
                        channelListVideoFragment = new ChannelNameFragment();
                    channelListVideoFragment.setArguments(bundle);
                    channelListVideoFragment.setHasOptionsMenu(true);
                    fragmentTransaction.replace(R.id.fragment_container, channelListVideoFragment, "channelListVideoFragment");
                    break;

                // In dual pane the whole back stack is cleared first. A new editor is built each
                // time, so the isAdding value comes from the new arguments.
                case NEW_EDIT_DEVICE:
                    if (AppState.dualPane)
                        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    newEditDeviceFragment = new DeviceEditFragment();
                    newEditDeviceFragment.setArguments(bundle);
                    newEditDeviceFragment.setHasOptionsMenu(true);
                    fragmentTransaction.replace(R.id.fragment_container, newEditDeviceFragment, "newEditDeviceFragment");
                    break;

                case NEW_EDIT_VIDEO_DEVICE:
                    if (AppState.dualPane)
                        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    if (newEditVideoFragment == null)
                        newEditVideoFragment = new NewEditVideoFragment();
                    newEditVideoFragment.setArguments(bundle);
                    newEditVideoFragment.setHasOptionsMenu(true);
                    fragmentTransaction.replace(R.id.fragment_container, newEditVideoFragment, "newEditVideoFrag");
                    break;

                case VIDEO_LIST_INST:
                    if (deviceListVideoInstFragment == null)
                    {
                        deviceListVideoInstFragment = new DeviceListFragment();
                        deviceListVideoInstFragment.setHasOptionsMenu(true);
                    }
                    deviceListVideoInstFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment_container, deviceListVideoInstFragment, "deviceListVideoInstFragment");
                    break;

                // First creation enables back-to-list. Entering HOME clears the back stack; single
                // pane adds the entry so back returns to the list, while dual pane adds it only
                // when coming from EMPTY. Tab 0 and the tabs are refreshed in every case.
                case HOME:
                    if (homeFragment == null)
                    {
                        homeBackEnabled = true;
                        homeFragment = new HomeFragment();
                        homeFragment.setHasOptionsMenu(true);
                    }
                    if (AppState.currentPage != Screen.HOME)
                    {
                        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        fragmentTransaction.replace(R.id.fragment_container, homeFragment, "homeFrag");
                        if (!AppState.dualPane)
                            fragmentTransaction.addToBackStack(null);
                        if (AppState.dualPane && AppState.currentPage == Screen.EMPTY)
                            fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    if (homeFragment.getTabLayout() != null && homeFragment.getViewPager() != null)
                    {
                        homeFragment.getViewPager().setCurrentItem(0);
                        homeFragment.getTabLayout().refreshTabs();
                        supportInvalidateOptionsMenu();
                    }
                    return;

                // When already on this list, nothing is replaced and addToBackStack is cleared, so
                // the commit is empty and the shown list keeps its arguments.
                case ZONE_DEVICE_VIDEO_LIST:
                    if (zoneDeviceVideoListFragment == null)
                    {
                        zoneDeviceVideoListFragment = new DeviceVideoListFragment();
                        zoneDeviceVideoListFragment.setHasOptionsMenu(true);
                    }
                    if (AppState.currentPage != Screen.ZONE_DEVICE_VIDEO_LIST)
                    {
                        zoneDeviceVideoListFragment.setArguments(bundle);
                        fragmentTransaction.replace(R.id.fragment_container, zoneDeviceVideoListFragment, "zoneDeviceVideoListFragment");
                    }
                    else
                        addToBackStack = false;
                    break;

                case HOME_SMS:
                    // The SMS button state is rebuilt on every call, even when the page is already
                    // shown.
                    AppState.buttons = new SmsPanelState();
                    if (homeSmsFragment == null)
                    {
                        homeBackEnabled = true;
                        homeSmsFragment = new SmsFragment();
                        homeSmsFragment.setHasOptionsMenu(true);
                    }
                    // Already on the page, detach and attach rebuild its view against the new
                    // state instead of adding a second entry.
                    if (AppState.currentPage != Screen.HOME_SMS)
                    {
                        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        fragmentTransaction.replace(R.id.fragment_container, homeSmsFragment, "homeSmsFrag");
                        if (!AppState.dualPane)
                            fragmentTransaction.addToBackStack(null);
                        if (AppState.dualPane && AppState.currentPage == Screen.EMPTY)
                            fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    else
                        fragmentTransaction.detach(homeSmsFragment).attach(homeSmsFragment).commit();
                    return;

                // The back stack is always cleared and no entry is added. Returning to EMPTY when
                // it is already shown with an existing fragment commits nothing.
                case EMPTY:
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    addToBackStack = false;
                    if (emptyFragment == null)
                    {
                        emptyFragment = new EmptyFragment();
                        emptyFragment.setHasOptionsMenu(true);
                    }
                    else if (AppState.currentPage == Screen.EMPTY)
                        break;
                    fragmentTransaction.replace(R.id.fragment_container, emptyFragment, "emptyFrag");
                    break;

                case ADD_PHOTO_BUTTON:
                    if (addPhotoSmsButtonFragment == null)
                    {
                        addPhotoSmsButtonFragment = new AddPhoneButtonFragment();
                        addPhotoSmsButtonFragment.setHasOptionsMenu(true);
                    }
                    fragmentTransaction.replace(R.id.fragment_container, addPhotoSmsButtonFragment, "addPhotoSmsButtonFragment");
                    break;

                case ADD_HOME_SMS_BUTTON:
                    if (addHomeSmsButtonFragment == null)
                    {
                        addHomeSmsButtonFragment = new AddHomeSmsButtonFragment();
                        addHomeSmsButtonFragment.setHasOptionsMenu(true);
                    }
                    fragmentTransaction.replace(R.id.fragment_container, addHomeSmsButtonFragment, "addHomeSmsButtonFragment");
                    break;

                case ADD_OUT_SMS_BUTTON:
                    if (addOutSmsButtonFragment == null)
                    {
                        addOutSmsButtonFragment = new AddOutSmsButtonFragment();
                        addOutSmsButtonFragment.setHasOptionsMenu(true);
                    }
                    fragmentTransaction.replace(R.id.fragment_container, addOutSmsButtonFragment, "addOutSmsButtonFragment");
                    break;

                case EDIT_VIGIL:
                    if (editVigilFragment == null)
                    {
                        editVigilFragment = new EditVigilPrefFragment();
                        editVigilFragment.setHasOptionsMenu(true);
                    }
                    if (AppState.currentPage != Screen.EDIT_VIGIL)
                    {
                        fragmentTransaction.replace(R.id.fragment_container, editVigilFragment, "editVigilFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case VIDEO_ACCOUNT_LIST:
                    if (accountListFragment == null)
                        accountListFragment = new AccountListFragment();
                    accountListFragment.setArguments(bundle);
                    accountListFragment.setHasOptionsMenu(true);
                    fragmentTransaction.replace(R.id.fragment_container, accountListFragment, "accountListFragment");
                    break;

                case VIDEO_LIVE:
                    // The bundle's add_backstack decides, defaulting to true; the live/playback
                    // switch and back from playback pass false so the two video pages replace each
                    // other.
                    addToBackStack = bundle != null ? bundle.getBoolean("add_backstack", true) : true;
                    if (mediaPlayOnlineFragment == null)
                    {
                        mediaPlayOnlineFragment = new LiveFragment();
                        mediaPlayOnlineFragment.setHasOptionsMenu(true);
                    }
                    mediaPlayOnlineFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment_container, mediaPlayOnlineFragment, "mediaPlayOnlineFragment");
                    break;

                case VIDEO_PLAYBACK:
                    addToBackStack = bundle != null ? bundle.getBoolean("add_backstack", true) : true;
                    if (mediaPlayBackFragment == null)
                    {
                        mediaPlayBackFragment = new PlaybackFragment();
                        mediaPlayBackFragment.setHasOptionsMenu(true);
                    }
                    mediaPlayBackFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment_container, mediaPlayBackFragment, "mediaPlayBackFragment");
                    break;

                case HIS_EVENT:
                    if (historyEventFragment == null)
                    {
                        historyEventFragment = new HistoryEventFragment();
                        historyEventFragment.setHasOptionsMenu(true);
                    }
                    if (AppState.currentPage == Screen.HIS_EVENT)
                        historyEventFragment.refresh();
                    else
                    {
                        fragmentTransaction.replace(R.id.fragment_container, historyEventFragment, "historyEventFrag");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case TIME_ZONE_LIST:
                    if (timezoneListFragment == null)
                        timezoneListFragment = new TimezoneListFragment();
                    timezoneListFragment.setArguments(bundle);
                    timezoneListFragment.setHasOptionsMenu(true);
                    fragmentTransaction.replace(R.id.fragment_container, timezoneListFragment, "timezoneListFragment");
                    break;

                case ANOMALIES:
                    if (anomaliesFragment == null)
                    {
                        anomaliesFragment = new AnomaliesListFragment();
                        anomaliesFragment.setHasOptionsMenu(true);
                    }
                    fragmentTransaction.replace(R.id.fragment_container, anomaliesFragment, "anomFrag");
                    break;

                case INFO_ALARMED_ZONE:
                    if (infoAlarmedZoneFragment == null)
                    {
                        infoAlarmedZoneFragment = new AlarmedZonesFragment();
                        infoAlarmedZoneFragment.setHasOptionsMenu(true);
                    }
                    fragmentTransaction.replace(R.id.fragment_container, infoAlarmedZoneFragment, "infoAlarmedFrag");
                    break;

                case MEM_ALARM:
                    if (memAlarmFragment == null)
                    {
                        memAlarmFragment = new MemAlarmFragment();
                        memAlarmFragment.setHasOptionsMenu(true);
                    }
                    fragmentTransaction.replace(R.id.fragment_container, memAlarmFragment, "memAlarmFrag");
                    break;

                case MEM_ALARM_AREA:
                    if (memAlarmAreaFragment == null)
                    {
                        memAlarmAreaFragment = new MemAlarmAreaFragment();
                        memAlarmAreaFragment.setHasOptionsMenu(true);
                    }
                    memAlarmAreaFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment_container, memAlarmAreaFragment, "memAlarmAreaFrag");
                    break;

                case USERS_LIST:
                    if (userListFragment == null)
                    {
                        userListFragment = new UsersListFragment();
                        userListFragment.setHasOptionsMenu(true);
                    }
                    fragmentTransaction.replace(R.id.fragment_container, userListFragment, "userListFragment");
                    break;

                case PHOTO_LIST:
                    if (photoListFragment == null)
                    {
                        photoListFragment = new PhotoListFragment();
                        photoListFragment.setHasOptionsMenu(true);
                    }
                    fragmentTransaction.replace(R.id.fragment_container, photoListFragment, "photoListFragment");
                    break;

                case USER_DETAIL:
                {
                    // The caller must pass a bundle with "position"; it is forwarded to the detail
                    // page as curr_user.
                    int position = bundle.getInt("position");
                    if (userDetailFragment == null)
                    {
                        userDetailFragment = new UserDetailFragment();
                        userDetailFragment.setHasOptionsMenu(true);
                    }
                    Bundle b = new Bundle();
                    b.putInt("curr_user", position);
                    userDetailFragment.setArguments(b);
                    fragmentTransaction.replace(R.id.fragment_container, userDetailFragment, "userDetailFragment");
                    break;
                }

                case OUTPUTS_LIST:
                    if (outputsListFragment == null)
                    {
                        outputsListFragment = new OutputListFragment();
                        outputsListFragment.setHasOptionsMenu(true);
                    }
                    if (AppState.currentPage != Screen.OUTPUTS_LIST)
                    {
                        fragmentTransaction.replace(R.id.fragment_container, outputsListFragment, "outputsListFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case SCENARIOS_LIST:
                    if (scenariosListFragment == null)
                    {
                        scenariosListFragment = new ScenariosListFragment();
                        scenariosListFragment.setHasOptionsMenu(true);
                    }
                    if (AppState.currentPage != Screen.SCENARIOS_LIST)
                    {
                        fragmentTransaction.replace(R.id.fragment_container, scenariosListFragment, "scenariosListFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case SMOKE_GEN_LIST:
                    if (smokeGenListFragment == null)
                    {
                        smokeGenListFragment = new SmokeGenListFragment();
                        smokeGenListFragment.setHasOptionsMenu(true);
                    }
                    if (AppState.currentPage != Screen.SMOKE_GEN_LIST)
                    {
                        fragmentTransaction.replace(R.id.fragment_container, smokeGenListFragment, "smokeGenListFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case UTILITY:
                    if (utilityFragment == null)
                    {
                        utilityFragment = new UtilityFragment();
                        utilityFragment.setHasOptionsMenu(true);
                    }
                    if (AppState.currentPage != Screen.UTILITY)
                    {
                        fragmentTransaction.replace(R.id.fragment_container, utilityFragment, "utilityFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case ZONES:
                    if (zonesFragment == null)
                    {
                        zonesFragment = new ZonesFragment();
                        zonesFragment.setHasOptionsMenu(true);
                    }
                    if (AppState.currentPage != Screen.ZONES)
                    {
                        fragmentTransaction.replace(R.id.fragment_container, zonesFragment, "zonesListFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case GSM:
                    if (gsmFragment == null)
                    {
                        gsmFragment = new GsmFragment();
                        gsmFragment.setHasOptionsMenu(true);
                    }
                    if (AppState.currentPage != Screen.GSM)
                    {
                        fragmentTransaction.replace(R.id.fragment_container, gsmFragment, "gsmFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case EV_PROG_LIST:
                    if (evProgListFragment == null)
                    {
                        evProgListFragment = new EventProgramListFragment();
                        evProgListFragment.setHasOptionsMenu(true);
                    }
                    if (AppState.currentPage != Screen.EV_PROG_LIST)
                    {
                        fragmentTransaction.replace(R.id.fragment_container, evProgListFragment, "evProgListFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case MOTORS_LIST:
                    if (motorsListFragment == null)
                    {
                        motorsListFragment = new MotorListFragment();
                        motorsListFragment.setHasOptionsMenu(true);
                    }
                    if (AppState.currentPage != Screen.MOTORS_LIST)
                    {
                        fragmentTransaction.replace(R.id.fragment_container, motorsListFragment, "motorsListFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                case MANAGE:
                    if (quickActionsFragment == null)
                    {
                        quickActionsFragment = new QuickActionsFragment();
                        quickActionsFragment.setHasOptionsMenu(true);
                    }
                    if (AppState.currentPage != Screen.MANAGE)
                    {
                        fragmentTransaction.replace(R.id.fragment_container, quickActionsFragment, "quickActionsFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return;

                // The reused fragment keeps its original arguments Bundle, and only the area value
                // inside it is changed.
                case FORCE_INS:
                {
                    int position = bundle.getInt("position");
                    if (forceInsFragment == null)
                    {
                        forceInsFragment = new ForceInsFragment();
                        forceInsFragment.setHasOptionsMenu(true);
                        Bundle b = new Bundle();
                        b.putInt("area", position);
                        forceInsFragment.setArguments(b);
                    }
                    else
                        forceInsFragment.getArguments().putInt("area", position);
                    fragmentTransaction.replace(R.id.fragment_container, forceInsFragment, "forceInsFrag");
                    break;
                }

                // Unhandled screens commit an empty transaction with no back stack entry.
                default:
                    addToBackStack = false;
                    break;
            }

            if (addToBackStack)
                fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception e)
        {
        }
    }

    // Publishes register_device_setup with the one-time password and credentials on "<device
    // id>/registration"; offline it only marks the connection as not connected.
    @Override
    public void registerCloud(String otp, String userName, String userPassword)
    {
        if (!CommonUtils.isInternetAvailable(this))
        {
            if (taskFragment != null)
                taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }
        if (taskFragment.helper == null)
            initCloudClient();

        String device_id = CommonUtils.getDeviceId(this);

        ServerRequest2 cloudRequest = new ServerRequest2();
        cloudRequest.command = "register_device_setup";
        cloudRequest.device = device_id;
        cloudRequest.otp = otp;
        cloudRequest.user_name = userName;
        cloudRequest.user_password = userPassword;
        String jsonString = cloudRequest.toJson();

        if (taskFragment.helper != null)
            taskFragment.helper.connectAndPublish(jsonString, device_id + "/registration");
    }

    // Loads the slot's settings into AppState and the connection, then picks a route. Web models,
    // Unknown models over Tunnel, and any Cloud slot connect over the network; everything else
    // opens the SMS panel. It does nothing for -1 or while a cloud connection is being set up.
    @Override
    public void openDevice(int idDev)
    {
        if (idDev == -1)
            return;

        if (taskFragment.getConnectionStatus() == ConnectionState.isCloudConnecting)
            return;

        // The previous device is always disconnected first, using the old index before it is
        // overwritten.
        taskFragment.disconnectDevice(AppState.deviceIndex); //disconnect previous connection

        SharedPreferences sp_run = getSharedPreferences("device_data_" + idDev, 0);

        String communication = sp_run.getString(getString(R.string.keyCommunication), "");
        String model = sp_run.getString(getString(R.string.keyModel), "");
        String strCode = sp_run.getString(getString(R.string.keyCode), "");
        String deviceName = sp_run.getString(getString(R.string.keyDeviceName), "");
        String localIp = sp_run.getString(getString(R.string.keyLocIP), "");
        AppState.deviceIndex = idDev;
        AppState.model = model;

        AppState.connect.refreshPending = false;
        AppState.deviceName = sp_run.getString(getString(R.string.keyDeviceName), "");
        AppState.connect.User = AppState.userList.get(idDev);
        AppState.connect.Passwd = AppState.passwords.get(idDev);

        // Each device starts from empty system data.
        AppState.systemData = null;
        AppState.systemData = new SystemData();

        // Models of this family use the Web route when their communication is "Web".
        boolean isUnica = CommonUtils.isEqual(model, "Unica") || CommonUtils.isEqual(model, "Dogma") ||
                CommonUtils.isEqual(model, "Icon") || CommonUtils.isEqual(model, "SELENE") ||
                CommonUtils.isEqual(model, "VEGA/HUB");

        if ((isUnica && CommonUtils.isEqual(communication, "Web")) ||
                (CommonUtils.isEqual(model, "Unknown") && CommonUtils.isEqual(communication, "Tunnel")) ||
                CommonUtils.isEqual(communication, "Cloud"))
        {
            // On Wi-Fi with a stored local address, the first attempt goes straight to it on port
            // 8002 and sets useLocalIp. The next call, with useLocalIp still true, skips this
            // branch and uses the remote route.
            if (CommonUtils.isWifiConnected(this) && !AppState.useLocalIp && localIp.length() > 0) // try to use available local ip
            {
                AppState.useLocalIp = true;
                AppState.connect.Ip = localIp;
                AppState.connect.port = 8002;
                AppState.connect.connectionMode = ConnectionMode.DEVICE_DIRECT;
            } else
            {
                // The remote route always clears the flag, so the call after it may try the local
                // address again.
                if (AppState.useLocalIp)
                    AppState.useLocalIp = false;

                if (CommonUtils.isEqual(communication, "Tunnel"))
                {
                    // Missing credentials or a missing device name open the editor for the slot
                    // instead of connecting.
                    if (AppState.userList.get(idDev).length() == 0 || AppState.passwords.get(idDev).length() == 0 || deviceName.length() == 0)
                    {
                        AppState.deviceIndex = idDev;
                        Bundle b = new Bundle();
                        b.putInt("position", idDev);
                        b.putBoolean("isadding", false);
                        openPage(Screen.NEW_EDIT_DEVICE, b);
                        deviceListFragment.getListView().setItemChecked(AppState.deviceIndex, true);
                        return;
                    } else
                    {
                        // The tunnel route connects with the saved session (uid and session id)
                        // instead of the device credentials, so user and password are blanked.
                        SharedPreferences sp_globals = getSharedPreferences("device_data_", 0);
                        AppState.connect.User = "";
                        AppState.connect.Passwd = "";
                        // "ipco" holds the session server as address and port; the port defaults
                        // to 9001 when none is given.
                        AppState.connect.Ip = CommonUtils.getIpAddress(sp_globals.getString("ipco", ""));
                        AppState.connect.userId = sp_globals.getString("uid", "");
                        AppState.connect.sessionId = sp_globals.getString("mvsNetSid", "");
                        AppState.connect.port = CommonUtils.getIpPort(sp_globals.getString("ipco", ""), 9001);
                        AppState.connect.connectionMode = ConnectionMode.DEVICE_MVSNET;
                        AppState.connect.connectTo = sp_run.getString("device_id", "");
                        // The device code is the part after the first '-', for example "A-123"
                        // gives "123".
                        String[] parti = strCode.split("-");
                        strCode = parti[1];
                    }
                } else if (CommonUtils.isEqual(communication, "Cloud"))
                {
                    // The status is set before the checks, so a missing cloud id or bad code must
                    // reset it; the missing-id path does.
                    taskFragment.setConnectionStatus(ConnectionState.isCloudConnecting);
                    String cloudId = sp_run.getString(getString(R.string.keyCloudIdDevice), "");
                    if (cloudId == null || cloudId.length() == 0)
                    {
                        taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
                        Toast.makeText(this, R.string.cloud_not_registered, Toast.LENGTH_LONG).show();
                        return;
                    }
                    AppState.connect.connectionMode = ConnectionMode.DEVICE_CLOUD;
                    try
                    {
                        AppState.connect.Code = Integer.parseInt(strCode);
                    } catch (NumberFormatException e)
                    {
                        Toast.makeText(getApplicationContext(), "Error: Device Code not a Int " + strCode, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // tunnelRequested makes the coming tunnel_close reply open a new tunnel.
                    // Cancel action 3 on the spinner drops the connection and closes the tunnel.
                    // The method returns before the direct connection below.
                    tunnelRequested = true;
                    showProgress(getString(R.string.connectingCloud), ProgressDialog.STYLE_SPINNER, false, 3, 0);
                    cloudCloseTunnel(AppState.deviceIndex);
                    return;
                } else
                {
                    // keyIP holds "address:port"; the port defaults to 8002.
                    AppState.connect.Ip = CommonUtils.getIpAddress(sp_run.getString(getString(R.string.keyIP), ""));
                    AppState.connect.port = CommonUtils.getIpPort(sp_run.getString(getString(R.string.keyIP), ""), 8002);
                    AppState.connect.connectionMode = ConnectionMode.DEVICE_DIRECT;
                }
            }

            // A non-numeric code stops here with a toast, so no connection starts.
            try
            {
                AppState.connect.Code = Integer.parseInt(strCode);
            } catch (NumberFormatException e)
            {
                Toast.makeText(getApplicationContext(), "Error: Device Code not a Int " + strCode, Toast.LENGTH_LONG).show();
                return;
            }

            AppState.connect.User = AppState.userList.get(idDev);
            AppState.connect.Passwd = AppState.passwords.get(idDev);

            AppState.systemData = null;
            AppState.systemData = new SystemData();

            // false marks a direct connection; the tunnel_params reply uses true.
            taskFragment.connectDevice(false);
        }
        else
            openPage(Screen.HOME_SMS, null);
    }

    // MQTT failures only reset the connection status; any open progress dialog is left as it is.
    @Override
    public void onMqttFailure()
    {
        taskFragment.setConnectionStatus(ConnectionState.isNotConnected);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    // Dismisses the progress dialog, detaches the MQTT callback so late replies no longer reach
    // this activity, removes the close task, unregisters the three receivers, drops the device
    // connection, stops the connection thread, closes the helper and leaves EventBus.
    @Override
    public void onDestroy()
    {
        onScenarioCancelled();

        if (taskFragment != null)
        {
            if (taskFragment.helper != null)
                taskFragment.helper.setCallback(null);
        }

        if (handler != null && closeAppRunnable!=null)
        {
            handler.removeCallbacks(closeAppRunnable);
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; each one is guarded separately so the others are still unregistered.
        try
        {
            if (appBackgroundReceiver != null)
            {
                unregisterReceiver(appBackgroundReceiver);
                appBackgroundReceiver = null;
            }
        } catch (IllegalArgumentException ex)
        {
        }

        try
        {
            if (closeAppReceiver != null)
            {
                unregisterReceiver(closeAppReceiver);
                closeAppReceiver = null;
            }
        } catch (IllegalArgumentException ex)
        {
        }

        try
        {
            if (newNotificationReceiver != null)
            {
                unregisterReceiver(newNotificationReceiver);
                newNotificationReceiver = null;
            }
        } catch (IllegalArgumentException ex)
        {
        }

        if (taskFragment != null)
        {
            taskFragment.disconnectDevice(AppState.deviceIndex);
            taskFragment.stopConnectThread();
        }

        if (taskFragment != null)
        {
            if (taskFragment.helper != null)
                taskFragment.helper.close();
        }
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    // Runs on the main thread. A successful device add shows a blank spinner and reloads the
    // device list. A model query is answered with a DEVICE_GET_MODEL_RES event carrying the vendor
    // model name.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BaseEvent event)
    {
        if (event instanceof CommonEvent)
        {
            String code = event.getCode();
            if (CommonEvent.DEVICE_ADD_SUCCESS_ACTION.equals(code))
            {
                showProgress("", 0, false, 0, 0);
                AppState.instance.requestDeviceList();
            }
            if (CommonEvent.DEVICE_GET_MODEL.equals(code))
            {
                String modelName = ((CommonEvent) event).getBundle().getString("device_model_name_param");
                Bundle b = new Bundle();
                b.putString("device_model_name_param", AppState.instance.getVendorModel(modelName));
                CommonEvent resultEvent = new CommonEvent(CommonEvent.DEVICE_GET_MODEL_RES);
                resultEvent.setBundle(b);
                EventBus.getDefault().post(resultEvent);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        new StringBuilder().append("onNewIntent log manageIntent getActiveNotificationsNumber()=").append(getActiveNotificationCount());

        // Counts the non-null extras and reads "profile", which defaults to 0 when the key is
        // absent.
        int bundle_size = 0;
        int bundle_profile = -1;
        BaseBundle extras = intent.getExtras();
        if (extras != null)
        {
            bundle_profile = extras.getInt("profile");
            bundle_size = 0;
            for (String key : extras.keySet())
            {
                Object value = extras.get(key);
                if (value != null)
                {
                    bundle_size++;
                    String.format("onNewIntent extras %s %s (%s)", key, value.toString(), value.getClass().getName());
                }
            }
        }

        String cdJson = intent.getStringExtra("custom_data");
        ZoneInfoResponse cd = ZoneInfoResponse.fromJson(cdJson);
        if(cd != null)
        {
            new StringBuilder().append("onNewIntent zone info index").append(cd.zone_info.index);
        }

        int receivedIdPerSharedPref = intent.getIntExtra("idPerSharedPref", -1);
        // While re-sent notifications are outstanding, each arriving intent is handled without the
        // touched flag and decrements the count; the last one calls tryAutoConnect. Otherwise the
        // intent is handled as touched when it has extras other than exactly one with profile 0,
        // when no notifications remain posted, or when it names a slot. Any other intent triggers
        // a new scan.
        if (activeNotificationsCount > 0)
        {
            manageIntent(intent, false);
            activeNotificationsCount--;
            if (activeNotificationsCount == 0)
                tryAutoConnect();
        } else if (intent.getExtras() != null && (bundle_size != 1 || bundle_profile != 0) || getActiveNotificationCount() <= 0 || receivedIdPerSharedPref != -1)
        {
            if (manageIntent(intent, true))
                goToCountDown();
        } else
            scanActiveNotifications();

        // "reload_list" marks a pending list refresh and tries to resume the saved session, whose
        // result later calls initHomeFragment.
        if (intent.getAction() != null && intent.getAction().equals("reload_list"))
        {
            reloadListPending = true;
            reconnectFromUid();
        }
    }

    // Menu actions are dispatched by the current page; the result of super is always returned.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Bundle b;
        Screen screen;
        switch (item.getItemId())
        {
            case R.id.action_new:
                screen = AppState.currentPage;
                switch (screen)
                {
                    case DEVICE_LIST:
                    case VIDEO_LIST_INST:
                    case EMPTY:
                        // 50 is the number of device slots, so the list is full.
                        if (AppState.userList.size() == 50)
                        {
                            Toast.makeText(getApplicationContext(), R.string.maxDeviceNum, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        onEmptyViewClicked2();
                        break;

                    case VIDEO_ACCOUNT_LIST:
                        SetupFragment.showAccountRoleDialog(this, keymasterHelper);
                        break;

                    case ZONE_DEVICE_VIDEO_LIST:
                        onEmptyViewClicked();
                        break;

                    // The add action depends on the SMS panel's active tab.
                    case HOME_SMS:
                        if (homeSmsFragment == null)
                            break;

                        PhotoButton photoButton;
                        OutSmsButton outSmsButton;

                        // This model family has three tabs (home SMS, output SMS, photo buttons);
                        // other models have two, with photo buttons on tab 1.
                        if (AppState.model.equals("Unica") || AppState.model.equals("Dogma")
                                || AppState.model.equals("Icon") || AppState.model.equals("VEGA/HUB")
                                || AppState.model.equals("SELENE"))
                        {
                            int activeTab = homeSmsFragment.viewPager.getCurrentItem();
                            switch (activeTab)
                            {
                                case 0:
                                    AppState.homeSmsButton = new HomeSmsButton();
                                    AppState.selectedItem = -1;
                                    openPage(Screen.ADD_HOME_SMS_BUTTON, null);
                                    break;

                                case 1:
                                    outSmsButton = new OutSmsButton();
                                    AppState.outSmsButton = outSmsButton;
                                    AppState.selectedItem = -1;
                                    openPage(Screen.ADD_OUT_SMS_BUTTON, null);
                                    break;

                                case 2:
                                    photoButton = new PhotoButton();
                                    AppState.phoneButton = photoButton;
                                    AppState.selectedItem = -1;
                                    openPage(Screen.ADD_PHOTO_BUTTON, null);
                                    break;
                            }
                        }
                        else
                        {
                            int activeTab = homeSmsFragment.viewPager.getCurrentItem();
                            switch (activeTab)
                            {
                                case 0:

                                    AppState.homeSmsButton = new HomeSmsButton();
                                    AppState.selectedItem = -1;
                                    openPage(Screen.ADD_HOME_SMS_BUTTON, null);
                                    break;

                                case 1:
                                    photoButton = new PhotoButton();
                                    AppState.phoneButton = photoButton;
                                    AppState.selectedItem = -1;
                                    openPage(Screen.ADD_PHOTO_BUTTON, null);
                                    break;
                            }
                        }
                        break;
                }
                break;

            //===================================== DELETE

            case R.id.action_delete:
                screen = AppState.currentPage;
                switch (screen)
                {
                    // Delete in the editor clears the slot's file and leaves through
                    // super.onBackPressed, bypassing the save that this class's onBackPressed
                    // would run.
                    case NEW_EDIT_DEVICE: //cancello la device
                        SharedPreferences sp = getSharedPreferences("device_data_" + AppState.deviceIndex, 0);
                        sp.edit().clear().commit();
                        super.onBackPressed();
                        break;

                    case ADD_PHOTO_BUTTON:
                    case ADD_HOME_SMS_BUTTON:
                    case ADD_OUT_SMS_BUTTON:
                        super.onBackPressed();
                        break;
                }
                break;

            //===================================== save

            case R.id.action_save:
                screen = AppState.currentPage;
                switch (screen)
                {
                    // Save leaves the editor only when checkAndSaveDevice asks the caller to go
                    // back, which happens in single pane.
                    case NEW_EDIT_DEVICE:
                        if (checkAndSaveDevice(false))
                            super.onBackPressed();
                        break;

                    case EDIT_VIGIL:
                        super.onBackPressed();
                        break;

                    case ADD_PHOTO_BUTTON:
                        if (addPhotoSmsButtonFragment != null && addPhotoSmsButtonFragment.isDataValid())
                        {
                            homeSmsFragment.savePhotoButton();
                            super.onBackPressed();
                        }
                        break;

                    case ADD_HOME_SMS_BUTTON:
                        if (addHomeSmsButtonFragment != null && addHomeSmsButtonFragment.isDataValid())
                        {
                            homeSmsFragment.saveHomeButton();
                            super.onBackPressed();
                        }
                        break;

                    case ADD_OUT_SMS_BUTTON:
                        if (addOutSmsButtonFragment != null && addOutSmsButtonFragment.isDataValid())
                        {
                            homeSmsFragment.saveOutButton();
                            super.onBackPressed();
                        }
                        break;
                }
                break;

            //===================================== edit

            case R.id.action_edit:
                openPage(Screen.EDIT_VIGIL, null);
                break;

            //===================================== refresh

            case R.id.action_refresh:
                // On the video account list a full refresh starts from step 0 using the cache.
                // Elsewhere stepIndex is set to -3 and only the selected account is verified.
                if (AppState.currentPage == Screen.VIDEO_ACCOUNT_LIST)
                {
                    AppState.instance.loadFromCache = true; //refresh
                    AppState.instance.pendingRemovals.clear();
                    AppState.instance.stepIndex = 0;
                    if (setupStep(0))
                        showBlankProgress();
                } else
                {
                    AppState.instance.stepIndex = -3;
                    setupStep(AppState.instance.selectedIndex);
                }
                break;

            //===================================== action video

            case R.id.action_video_live:
                b = new Bundle();
                b.putBoolean("add_backstack", false);
                openPage(Screen.VIDEO_LIVE, b);
                break;

            case R.id.action_video_playback:
                // Playback reuses the live page's launch arguments, so the same device and channel
                // are shown.
                b = mediaPlayOnlineFragment.getLaunchArguments();
                b.putBoolean("add_backstack", false);
                openPage(Screen.VIDEO_PLAYBACK, b);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Inflates every action, hides them all, then shows the ones the current page needs and sets
    // its title. systemData must be non-null for the edit item.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem menuNew = menu.findItem(R.id.action_new);
        MenuItem menuRefresh = menu.findItem(R.id.action_refresh);
        MenuItem menuSave = menu.findItem(R.id.action_save);
        MenuItem menuDelete = menu.findItem(R.id.action_delete);
        MenuItem videoLive = menu.findItem(R.id.action_video_live);
        MenuItem videoPlayback = menu.findItem(R.id.action_video_playback);
        MenuItem menuEdit = menu.findItem(R.id.action_edit);
        MenuItem menuCountDown = menu.findItem(R.id.countdown);

        menuEdit.setVisible(AppState.systemData.testMode);
        menuNew.setVisible(false);
        menuSave.setVisible(false);
        menuDelete.setVisible(false);
        menuCountDown.setVisible(false);
        videoLive.setVisible(false);
        videoPlayback.setVisible(false);
        menuRefresh.setVisible(false);

        // getSupportActionBar() is dereferenced before its null check, so a missing action bar throws here.
        getSupportActionBar().setSubtitle("");
        // Without a current page, only the base menu is returned.
        if (AppState.currentPage == null)
            return super.onCreateOptionsMenu(menu);
        if (getSupportActionBar() == null)
            return super.onCreateOptionsMenu(menu);

        switch (AppState.currentPage)
        {
            case LOGIN:
                getSupportActionBar().setTitle(R.string.titLogin);
                break;

            case PHOTO:
                getSupportActionBar().setTitle(AppState.deviceName);
                break;

            case SETTINGS:
                getSupportActionBar().setTitle(R.string.titSetup);
                break;

            case PHONE_LIST:
                getSupportActionBar().setTitle(R.string.phone_video_list);
                break;

            // The subtitle names the selected installer account, so selectedIndex must point to a
            // loaded account.
            case INSTALLATIONS_LIST:
                getSupportActionBar().setTitle(R.string.titInstallationsList);
                String text = getString(R.string.video_setup_installer);
                DeviceDetail accountSetup = AppState.instance.accounts.get(AppState.instance.selectedIndex);
                text += ": " + accountSetup.id;
                getSupportActionBar().setSubtitle(text);
                menuRefresh.setVisible(true);
                break;

            case UPGRADE_VIDEO_DEVICE:
                getSupportActionBar().setTitle(R.string.tv_upgrade_title);
                break;

            case VIDEO_TIME_SETTINGS:
                getSupportActionBar().setTitle(R.string.titTimeSettings);
                break;

            case CHANNEL_LIST_NAME_VIDEO:
                getSupportActionBar().setTitle(R.string.titChannelNames);
                break;

            // The editor shows delete only while adding, so a new slot can be discarded.
            case NEW_EDIT_DEVICE:
                if (!newEditDeviceFragment.isAdding)
                {
                    getSupportActionBar().setTitle(R.string.titEdit);
                    menuSave.setVisible(true);
                } else
                {
                    menuDelete.setVisible(true);
                    getSupportActionBar().setTitle(R.string.titNew);
                    menuSave.setVisible(true);
                }
                break;

            case NEW_EDIT_VIDEO_DEVICE:
                getSupportActionBar().setTitle(R.string.titVideoEdit);
                break;

            case VIDEO_LIST_INST:
                getSupportActionBar().setTitle(R.string.titVideoDeviceList);
                menuNew.setVisible(true);

                text = getString(R.string.video_setup_installer);
                DeviceDetail installerAccount = AppState.instance.accounts.get(AppState.instance.selectedIndex);
                text += ": " + installerAccount.id;
                getSupportActionBar().setSubtitle(text);
                break;

            case DEVICE_LIST:
            case HOME:
                if (AppState.currentPage == Screen.DEVICE_LIST)
                {
                    getSupportActionBar().setTitle(R.string.titDeviceList);
                    menuNew.setVisible((true));
                } else
                {
                    getSupportActionBar().setTitle(AppState.deviceName);
                }

                // Milliseconds until the deadline. For example a deadline 30000 ms ahead gives a
                // 30-second chronometer.
                long remainingTime = deadline - System.currentTimeMillis();
                // The chronometer shows only with a stored countdown, time left, and either the
                // device list or homeBackEnabled on HOME.
                if (pendingNotification != null && remainingTime > 0 &&
                        (homeBackEnabled || AppState.currentPage == Screen.DEVICE_LIST))
                {
                    menuCountDown.setVisible(true);
                    // The countdown item's action view is a ReverseChronometer; tapping it opens
                    // the countdown while one is stored.
                    ReverseChronometer reverseChronometer = (ReverseChronometer) menu.findItem(R.id.countdown).getActionView();
                    reverseChronometer.setOverallDuration(remainingTime / 1000);
                    reverseChronometer.setWarningDuration(0);
                    reverseChronometer.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (pendingNotification != null)
                                goToCountDown();
                        }
                    });
                    reverseChronometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    reverseChronometer.setTextColor(Color.WHITE);
                    reverseChronometer.run();
                } else
                    menuCountDown.setVisible(false);
                break;

            // The subtitle is the id of the account whose devices the zone video list shows.
            case ZONE_DEVICE_VIDEO_LIST:
                getSupportActionBar().setTitle(R.string.titVideoDeviceList);
                getSupportActionBar().setSubtitle(AppState.instance.accounts.get(zoneDeviceVideoListFragment.accountIndex).id);
                break;

            // On the GSM page the add action is hidden.
            case HOME_SMS:
                getSupportActionBar().setTitle(AppState.deviceName);
                if (homeSmsFragment != null)
                {
                    menuNew.setVisible(!homeSmsFragment.onGsmPage);
                    menuEdit.setVisible(false);
                    break;
                }
                break;

            case EMPTY:
                getSupportActionBar().setTitle(R.string.titDeviceList);
                menuNew.setVisible((true));
                break;

            // selectedItem -1 means a new button: delete is offered and the title reads new.
            case ADD_PHOTO_BUTTON:
            case ADD_HOME_SMS_BUTTON:
            case ADD_OUT_SMS_BUTTON:
                if (AppState.selectedItem != -1)
                {
                    getSupportActionBar().setTitle(R.string.titEditButton);
                    menuSave.setVisible(true);
                } else
                {
                    menuDelete.setVisible(true);
                    getSupportActionBar().setTitle(R.string.titNewPhotoButton);
                    menuSave.setVisible(true);
                }
                break;

            case NOTIFICATIONS:
                getSupportActionBar().setTitle(R.string.tit_notifications_list);
                menuDelete.setVisible(true);
                break;

            case ABOUT:
                getSupportActionBar().setTitle(R.string.aboutTitle);
                break;

            case EDIT_VIGIL:
                getSupportActionBar().setTitle(R.string.rem_center_edit);
                menuEdit.setVisible(false);
                menuSave.setVisible(true);
                break;

            case VIDEO_SETTINGS:
                getSupportActionBar().setTitle(R.string.video_settings);
                break;

            case VIDEO_ACCOUNT_LIST:
                getSupportActionBar().setTitle(R.string.video_systems_list);
                menuNew.setVisible((true));
                menuRefresh.setVisible(true);
                break;

            case VIDEO_LIVE:
                getSupportActionBar().setTitle(R.string.barVideoL);
                videoPlayback.setVisible(true);
                break;

            case VIDEO_PLAYBACK:
                videoLive.setVisible(true);
                getSupportActionBar().setTitle(R.string.video_playback);
                break;

            default:
                break;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
    }

    // Offline, the toast is posted through the UI handler and nothing is sent. Slot -1 or a slot
    // without a cloud id also sends nothing. Otherwise tunnel_close goes to "<this phone's
    // id>/tunnel", and the reply either opens a new tunnel or ends the MQTT connection.
    public void cloudCloseTunnel(int deviceIndex)
    {
        if (!CommonUtils.isInternetAvailable(this))
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(MainActivity.this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        if (deviceIndex == -1)
        {
            return;
        }

        if (taskFragment.helper == null)
            initCloudClient();

        SharedPreferences sp = getSharedPreferences("device_data_" + deviceIndex, 0);

        String target = sp.getString(getString(R.string.keyCloudIdDevice), "");
        if (target == null || target.length() == 0)
            return;

        String source = CommonUtils.getDeviceId(this);

        ServerRequest2 cloudRequest = new ServerRequest2();
        cloudRequest.command = "tunnel_close";
        cloudRequest.target = target;
        cloudRequest.source = source;
        String jsonString = cloudRequest.toJson();

        if (taskFragment.helper != null)
            taskFragment.helper.connectAndPublish(jsonString, source + "/tunnel");
    }

    // Requests the video configuration of the slot's cloud system on "<device id>/configuration";
    // the system_config_report reply caches it.
    public void cloudDownloadConfig(int deviceIndex)
    {
        if (!CommonUtils.isInternetAvailable(this))
        {
            Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            return;
        }

        if (taskFragment.helper == null)
            initCloudClient();

        SharedPreferences sp_run = getSharedPreferences("device_data_" + deviceIndex, 0);
        String device_id = CommonUtils.getDeviceId(this);
        String cloudDeviceId = sp_run.getString(getString(R.string.keyCloudIdDevice), "");
        if (cloudDeviceId.length() == 0)
            return;

        ServerRequest2 cloudRequest = new ServerRequest2();
        cloudRequest.command = "system_config_get";
        cloudRequest.device = device_id;
        cloudRequest.system = cloudDeviceId;
        cloudRequest.type = "video";
        String jsonString = cloudRequest.toJson();

        if (taskFragment.helper != null)
            taskFragment.helper.connectAndPublish(jsonString, device_id+"/configuration");
    }

    // Opens the video device editor with position 1.
    @Override
    public void onEmptyViewClicked()
    {
        Bundle b = new Bundle();
        b.putInt("position", 1);
        openPage(Screen.NEW_EDIT_VIDEO_DEVICE, b);
    }

    // A waiting zone notification is acted on only once account verification has set stepIndex to
    // -1. It then opens the camera from the cache, or failing that the device itself, while the
    // zone data stays stored.
    public void checkZoneAlarmWaiting()
    {
        if (pendingZoneBundle != null && AppState.instance.stepIndex == -1)
        {
            if (!tryOpenCameraFromCache())
                openDevice(currentDeviceIndex);
        }
    }

    public void clearPendingZoneBundle()
    {
        pendingZoneBundle = null;
    }

    //fai query con accounts e se trovi ritorna true
    boolean hasCachedCameraAccount()
    {
        // True when the cached config's master video account matches a loaded account that has any
        // label; accounts still without a label do not count.
        SharedPreferences sp_run = getSharedPreferences("device_data_" + currentDeviceIndex, 0);
        String json = sp_run.getString("remote_config_cache", "");
        Gson converter = new Gson();
        ServerResponse2 cloudResponse = converter.fromJson(json, ServerResponse2.class);
        if (cloudResponse != null && cloudResponse.cfg_file != null)
        {
            for (DeviceDetail deviceState : AppState.instance.accounts)
            {
                if (cloudResponse.cfg_file.master_video_account.equals(deviceState.id))
                {
                    if (deviceState.label != null)
                        return true;
                }
            }
        }

        return false;
    }

    // Needs pendingZoneBundle to be set. For the master account labeled OK, with at least one
    // device, the zone data is consumed and live video opens for the first mapping whose zone id
    // and type match, passing serial, channel and event time. The data is cleared before the
    // search, so an unmatched zone is dropped and false is returned.
    public boolean tryOpenCameraFromConfig(ServerRequest2.CfgFile configData)
    {
        for (DeviceDetail deviceState : AppState.instance.accounts)
        {
            if (configData.master_video_account.equals(deviceState.id))
            {
                if (deviceState.label != null && deviceState.label.equals("OK"))
                {
                    if (AppState.instance.getAllDevices().size() > 0)
                    {
                        int zone_index = pendingZoneBundle.getInt("notification_zone_id");
                        String zone_type = pendingZoneBundle.getString("notification_zone_type");
                        long date = pendingZoneBundle.getLong("notification_zone_time");
                        clearPendingZoneBundle();
                        // SECONDO Controllo qui quale camera è passata SE ESISTE
                        for (int i = 0; i < configData.zone_video_mapping_array.size(); i++)
                        {
                            if (configData.zone_video_mapping_array.get(i).zone_id == zone_index && configData.zone_video_mapping_array.get(i).zone_type.equals(zone_type))
                            {
                                Bundle bundle = new Bundle();
                                bundle.putString("video_device_sn", configData.zone_video_mapping_array.get(i).video_device_sn);
                                AppState.videoSettings = configData;
                                bundle.putString("coming_from", "notification");
                                bundle.putInt("channell_id", configData.zone_video_mapping_array.get(i).video_channel_id);
                                bundle.putLong("playback_time", date);
                                openPage(Screen.VIDEO_LIVE, bundle);
                                clearPendingZoneBundle();
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    // Resumes a saved session. With a stored uid it shows a spinner, loads the uid, the "ipco"
    // address (port defaulting to 9001) and the session id into the connection and starts the
    // query. Without a uid it returns false and does nothing else.
    public boolean reconnectFromUid()
    {
        String uid = defaultPrefs.getString("uid", "");
        String mvsNetSid = defaultPrefs.getString("mvsNetSid", "");

        if (uid.equals(""))
            return false;

        showProgress(getString(R.string.waitData), ProgressDialog.STYLE_SPINNER, false, 0, 0);
        AppState.connect.userId = uid;
        AppState.connect.Ip = CommonUtils.getIpAddress(defaultPrefs.getString("ipco", ""));
        AppState.connect.port = CommonUtils.getIpPort(defaultPrefs.getString("ipco", ""), 9001);

        AppState.connect.sessionId = mvsNetSid;
        AppState.connect.startSensaleQuery();
        return true;
    }

    // Lists accounts with index 1, state 1 and label OK. None shows a toast, exactly one is edited
    // at once, and several open a list whose pick must then be confirmed.
    public void showVideoAccountDialog()
    {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(R.string.account_selection);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        for (DeviceDetail deviceState : AppState.instance.accounts)
        {
            if (deviceState.index == 1 && deviceState.state == 1 && deviceState.label.equals("OK"))
                arrayAdapter.add(deviceState.id);
        }

        if (arrayAdapter.getCount() == 0)
        {
            Toast.makeText(getApplicationContext(), R.string.noAddVideoAccount, Toast.LENGTH_LONG).show();
            return;
        }

        if (arrayAdapter.getCount() == 1)
        {
            int accountIndex = AppState.instance.indexOfAccount(arrayAdapter.getItem(0));
            AppState.instance.editAccount(accountIndex);
            return;
        }

        builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                selectedAccount = arrayAdapter.getItem(which);
                AlertDialog.Builder builderInner = new AlertDialog.Builder(MainActivity.this);
                builderInner.setMessage(selectedAccount);
                builderInner.setTitle(R.string.account_selected);
                builderInner.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        int accountIndex = AppState.instance.indexOfAccount(selectedAccount);
                        AppState.instance.editAccount(accountIndex);
                    }
                });
                builderInner.show();
            }
        });
        builderSingle.show();
    }

    // Deletes only files in photoDir whose path ends with "base64.bin", showing a toast for each
    // one that fails to delete.
    @Override
    public void deleteTempPhotos()
    {
        File vectPhotoPath = new File(AppState.photoDir);
        if (vectPhotoPath.isDirectory())
        {
            for (File f : vectPhotoPath.listFiles())
            {
                String filePath = f.getAbsolutePath();
                if (filePath.endsWith("base64.bin"))
                {
                    if (!f.delete())
                        Toast.makeText(getApplicationContext(), "File delete fail", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Disconnects the currently selected slot through taskFragment.
    public void disconnectCurrentDevice()
    {
        taskFragment.disconnectDevice(AppState.deviceIndex);
    }

    @Override
    public void navigateTo(NavigationSection section)
    {
        FragmentManager manager = getSupportFragmentManager();
        // The count is re-read on each pass while popBackStack pops later, so the loop runs for the
        // count at each check.
        for (int i = 0; i < manager.getBackStackEntryCount(); i++)
        {
            manager.popBackStack();
        }
        // popBackStack only queues its pops, so replaceFragment's transaction runs after them.
        replaceFragment(section);
    }

    @Override
    public void addOnActivityResultListener(IActivityResultDispatch.OnActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    // A null listener is ignored, since it was never dispatched to.
    @Override
    public void removeOnActivityResultListener(IActivityResultDispatch.OnActivityResultListener listener) {
        if(listener!=null)
        activityResultListeners.remove(listener);
    }

    // Passes keymasterHelper's reply to the shared handler with this activity as context.
    @Override
    public void onResult(final String result, final String resultType, final String requestType, final int index, final String error)
    {
        PhoneListPresenter.handleKeymasterResponse(keymasterHelper, result, resultType, requestType, index, this, "", error);
    }

    // Starts verification of account idDev when it has a device name. true means a request was
    // sent, and callers then show a spinner. idDev must be a valid index whenever the account list
    // is non-empty.
    @Override
    public boolean setupStep(int idDev)
    {
        if (AppState.instance.accounts.size() > 0
                && AppState.instance.accounts.get(idDev).deviceName != null
                && AppState.instance.accounts.get(idDev).deviceName.length() > 0)
        {
            keymasterHelper.verifyDevice(AppState.instance.accounts.get(idDev).deviceName, idDev);
            return true;
        }

        return false;
    }

    // Requires timeSettingsFragment, which openPage creates for VIDEO_TIME_SETTINGS.
    @Override
    public void onTimezoneSelected(String data)
    {
        timeSettingsFragment.updateTime(data);
    }
}
