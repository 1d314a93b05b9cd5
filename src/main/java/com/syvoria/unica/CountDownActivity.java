/*
 * Shows the countdown of an on-demand event received through intent extras and drives it against a
 * device over HTTPS. Each command (query, go, cancel) is a GET sent through the shared Volley
 * queue. The JSON reply sets the remaining seconds, the highlighted default choice and the state.
 * A positive remaining time restarts the CountDownTimer, which sends a new query when it ends; a
 * "wait" reply with no time left re-queries every two seconds through the Handler. The states go,
 * cancelled and unknown, and any request error, call closeOnDemand. While not closed, leaving the
 * screen posts notification 1, which reopens MainActivity; onStart removes it again.
 */
package com.syvoria.unica;

import java.util.Locale;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syvoria.mytertrais.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>CountDownActivity</h1>
 * Activity che mostra il conto alla rovescia di un evento on-demand e invia i comandi al dispositivo.
 *
 */
public class CountDownActivity extends AppCompatActivity {

    /**
     * These fields are filled from intent extras by readIntentExtras and replaced as a group by
     * onNewIntent; an extra that is absent leaves its field null.
     */
    private String eventId;
    private String source;
    private String ip;
    private String port;
    /**
     * Not an extra: it is looked up in AppState.userList at the device's preference index.
     */
    private String userId;
    private String perCode;
    private String body;
    private String intro;
    private String eventTime;
    private String customData;
    private String notificationId;

    /**
     * Null until the first reply. Each reply first resets it to "", so a reply with no state
     * leaves it empty.
     */
    private String state;

    private CountDownTimer countDownTimer;
    /**
     * Reset to 0 by readIntentExtras and closeOnDemand, set from a reply's remainingtime, and
     * lowered by the timer on each tick.
     */
    private int remainingSeconds;
    /**
     * Becomes true in closeOnDemand; onStop posts the reminder notification only while it is
     * false.
     */
    private Boolean closed;
    /**
     * Becomes true when a reply has no remaining time or the timer ends; readIntentExtras is the
     * only place that clears it. A "wait" reply schedules another query only while it is true.
     */
    private Boolean queryPending;

    private LocalBroadcastManager broadcastManager;

    private TextView counterLabel;
    private TextView belowCounterLabel;
    private TextView messageLabel;
    private TextView panicButton;
    private TextView cancelButton;

    private View panicoHorizontalDivider;
    private View panicoVerticalDivider;

    /**
     * Created in onCreate on the main thread, so queryRunnable runs there.
     */
    private Handler handler;

    /**
     * Posted two seconds after a "wait" reply; onDestroy removes any pending post.
     */
    Runnable queryRunnable = new Runnable() {
        @Override
        public void run() {

            sendCommand("query");
        }
    };

    /**
     * Ottiene il nome del dispositivo(PER) da passato come prametro
     * @param source id del PER
     * @return nome del dispositivo oppure "???" se non trovato
     */
    private String getDeviceName(String source) {

        // ottiene UUID del device dalla sua struttura
        int idPerSharedPref = MainActivity.findDevicePrefIndex(this,source);

        // A negative index means no stored device matches source.
        if(idPerSharedPref >= 0) {

            // Each device has its own preferences file, named "device_data_" followed by its
            // index.
            SharedPreferences appParams = this.getSharedPreferences("device_data_" + idPerSharedPref, MODE_PRIVATE);

            return appParams.getString(getString(R.string.keyDeviceName),"???");
        }

        return "???";
    }

    /**
     * Legge gli extra dall’intent che ha lanciato l’activity
     * @param intent intent da cui leggere gli extra
     */
    private void readIntentExtras(Intent intent) {

        eventId = intent.getStringExtra("eventId");
        ip = intent.getStringExtra("ip");
        port = intent.getStringExtra("port");
        perCode = intent.getStringExtra("perCode");
        source = intent.getStringExtra("source");
        body = intent.getStringExtra("body");
        intro = intent.getStringExtra("intro");
        eventTime = intent.getStringExtra("event_time");
        customData = intent.getStringExtra("custom_data");

        notificationId = intent.getStringExtra("notification_id");

        // Uses the labels, so this must run after the views are looked up in onCreate.
        messageLabel.setText(body);

        belowCounterLabel.setText("");

        // Resets the per-event state so that an event delivered through onNewIntent starts open,
        // with no pending poll.
        remainingSeconds = 0;

        closed = false;
        queryPending = false;
    }

    /**
     * Builds the request URL from ip, port, perCode, eventId, the command and userId, then hands
     * the request to the shared queue. Both the reply and the error handler run on the main thread
     * and update the views directly.
     */
    private void sendCommand(final String command) {

        String getURL = "https://"+ip+":"+port+"/mysicep/ondemand?cp="+perCode+"&id="+eventId+"&cmd="+command+"&u="+userId;

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(
                Request.Method.GET,
                getURL,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        String defaultValue;

                        // With state reset here, a reply that has no "state" matches no case in
                        // the switch below.
                        state = "";

                        try {

                            defaultValue = response.getString("default");

                        } catch (JSONException e1) {

                            // A missing "default" matches neither highlight branch, so the button
                            // icons stay as they were.
                            defaultValue = "";
                        }

                        try {

                            state = response.getString("state");

                        } catch (JSONException e1) {

                        }

                        int remainingTime;

                        try {

                            remainingTime = response.getInt("remainingtime");

                        } catch (JSONException e1) {

                            // A missing or non-integer remainingtime counts as no time left.
                            remainingTime = 0;
                        }

                        // a reply reaching a destroyed countdown starts no count and no query
                        if(remainingTime > 0 && !isDestroyed()) {

                            // For example, remainingtime 75 runs a 75,200 ms timer whose first
                            // tick shows 1:15.
                            remainingSeconds = remainingTime;

                            startCountDown();

                        } else {

                            // With no time left the go and cancel controls and their dividers are
                            // hidden, and later "wait" replies may poll.
                            queryPending = true;

                            panicButton.setVisibility(View.INVISIBLE);
                            cancelButton.setVisibility(View.INVISIBLE);
                            panicoVerticalDivider.setVisibility(View.INVISIBLE);
                            panicoHorizontalDivider.setVisibility(View.INVISIBLE);
                        }

                        // "go" shows the send-now icon in its selected form; "cancel" shows the
                        // delete icon selected instead.
                        if(defaultValue.equals("go")) {

                            panicButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_send_now_sel,0,0);
                            cancelButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_delete,0,0);

                        } else if(defaultValue.equals("cancel")) {

                            panicButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_send_now,0,0);
                            cancelButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_delete_sel,0,0);
                        }

                        switch(state) {

                            // go, cancelled and unknown are final outcomes: each shows its message
                            // on the label and in a toast, then closes the countdown.
                            case "go": belowCounterLabel.setText(R.string.patrol_sent);
                                       Toast.makeText(getApplicationContext(), getString(R.string.patrol_sent), Toast.LENGTH_SHORT).show();
                                       closeOnDemand();
                                       break;

                            case "cancelled": belowCounterLabel.setText(R.string.alarm_ignored);
                                              Toast.makeText(getApplicationContext(), getString(R.string.alarm_ignored), Toast.LENGTH_SHORT).show();
                                              closeOnDemand();
                                              break;

                            case "unknown": belowCounterLabel.setText(R.string.alarm_unknown);
                                            Toast.makeText(getApplicationContext(), getString(R.string.alarm_unknown), Toast.LENGTH_SHORT).show();
                                            closeOnDemand();
                                            break;

                            case "wait":

                                // For example, a reply with state "wait" and no remainingtime sets
                                // queryPending and queries again 2000 ms later, until the state
                                // changes. While queryPending is still false, the end of the timer
                                // sends the next query instead.
                                if(queryPending && !isDestroyed()) {


                                    handler.postDelayed(queryRunnable,2000);
                                }

                                break;
                        }
                    }

                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Any request failure, including a network error or an unparsable reply,
                        // ends the countdown.
                        belowCounterLabel.setText(R.string.connError);

                        Toast.makeText(getApplicationContext(), getString(R.string.connError), Toast.LENGTH_SHORT).show();

                        closeOnDemand();
                    }
                });

        // Access the RequestQueue through your singleton class.
        AppController.getInstance().addToRequestQueue(jsonObjRequest);
    }

    /**
     * aggiorna la label con il tempo rimanente su conteggio
     */
    private void updateCounterText(){

        // Under one minute only two-digit seconds are shown, otherwise minutes and seconds: 9
        // shows "09" and 75 shows "1:15".
        if(remainingSeconds/60 == 0)
            counterLabel.setText(String.format("%02d",remainingSeconds%60));
        else

        counterLabel.setText(String.format("%d:%02d",remainingSeconds/60,remainingSeconds%60));
    }

    private void startCountDown() {

        // Any running timer is cancelled first, so only one timer updates the counter.
        if(countDownTimer != null) {

            countDownTimer.cancel();

            countDownTimer = null;
        }

        // durata in millisecondi con un margine di 200 ms
        countDownTimer = new CountDownTimer(remainingSeconds*1000+200, 1000) {

            public void onTick(long millisUntilFinished) {

                // The integer division truncates. The extra 200 ms in the duration keeps the first
                // tick at the full count: 75,200 ms gives 75, not 74.
                remainingSeconds = (int)(millisUntilFinished/1000);

                updateCounterText();
            }

            public void onFinish() {

                // When time runs out, the counter goes to zero and a query asks the device for the
                // outcome. queryPending is set so that a "wait" reply keeps polling.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        countDownTimer = null;

                        remainingSeconds = 0;

                        updateCounterText();

                        queryPending = true;

                        sendCommand("query");
                    }
                });
            }
        }.start();
    }

    /**
     * Mostra la notifica che riapre MainActivity con i dati dell'evento.
     * @param context contesto
     * @param notId ID della notifica
     * @param requestCode request code del PendingIntent
     * @param source id del PER
     * @param notificationId ID della notifica ricevuta
     * @param body testo della notifica
     * @param intro titolo della notifica
     * @param eventTime  <event_time> (timestamp)
     * @param customData  <custom_data>
     * @param touched passato come extra "touched"
     */
    public static void showNotification(Context context, int notId, int requestCode, String source, String notificationId,
                                        String body, String intro, String eventTime, String customData, boolean touched) {

        NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens MainActivity with the event data and the "touched" flag
        // as extras.
        Intent resultIntent = new Intent(context, MainActivity.class);

        resultIntent.putExtra("source",source);

        resultIntent.putExtra("notification_id",notificationId);

        resultIntent.putExtra("body",body);
        resultIntent.putExtra("intro",intro);

        resultIntent.putExtra("event_time",eventTime);

        resultIntent.putExtra("custom_data",customData);

        resultIntent.putExtra("touched",touched);

        int flag;

        // Android 12 and later require a mutability flag. FLAG_UPDATE_CURRENT makes a repeat call
        // with the same requestCode replace the extras of the existing PendingIntent.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            // Android 11 or lower

            flag = PendingIntent.FLAG_UPDATE_CURRENT;

        } else {
            // Android 12+

            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCode, resultIntent, flag);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // notifica
            String name = context.getString(R.string.app_name);

            // Uses the same channel id as the channel created in AppController.onCreate.
            NotificationChannel mChannel = new NotificationChannel("mysicep_channel_app", name, NotificationManager.IMPORTANCE_LOW);

            mChannel.setShowBadge(false);

            mChannel.setSound(null,null);

            if(notManager != null) {
                notManager.createNotificationChannel(mChannel);
            }

        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "mysicep_channel_app")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(intro)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setContentText(body);

        // The priority matters only before Android 8.0; from then on the channel's importance
        // applies.
        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle().bigText(body);

            builder.setStyle(big);

            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
        }

        // Both callers in this class use id 1, so each call replaces the previous notification,
        // and onStart cancels that id.
        notManager.notify(notId, builder.build());
    }

    public void closeOnDemand() {

        if(countDownTimer != null) {

            countDownTimer.cancel();

            countDownTimer = null;
        }

        remainingSeconds = 0;

        updateCounterText();

        // Once closed, onStop no longer posts the reminder notification.
        closed = true;

        // setPackage limits delivery to receivers inside this app's package; they read the
        // "on_demand_closed" extra.
        Intent intent = new Intent("com.syvoria.unica.intent.action.NEW_NOTIFICATION_BROADCAST");

        intent.putExtra("on_demand_closed",true);

        // notifica la chiusura tramite broadcast locale
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity. MainActivity then receives the expected end
        // time: with 30 seconds left, current_time_value is the current time plus 30,000 ms.
        super.onBackPressed();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        intent.putExtra("closed_count_down", true);
        intent.putExtra("current_time_value", System.currentTimeMillis()+remainingSeconds*1000);

        startActivity(intent);
    }

    public void onClickAnnulla(View view) {

        // The timer is stopped before cancel is sent, so its onFinish cannot fire a query while
        // the cancel request is in flight.
        if(countDownTimer != null) {

            countDownTimer.cancel();

            countDownTimer = null;
        }

        sendCommand("cancel");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        // Created on the main thread, so the delayed queries posted to it run there.
        handler = new Handler();

        // setta lingua applicazione
        Locale idLanguage = MainActivity.loadLocale(getSharedPreferences("device_data_", Context.MODE_PRIVATE), getString(R.string.keyLanguage));

        // Runs before setContentView, so the layout is inflated after the locale change.
        MainActivity.setAppLocale(idLanguage,getBaseContext());

        setContentView(R.layout.activity_count_down);

        counterLabel = (TextView)findViewById(R.id.labelCounter);
        messageLabel = (TextView)findViewById(R.id.labelMsg);
        belowCounterLabel = (TextView)findViewById(R.id.labelBelowCounter);
        panicButton = (TextView)findViewById(R.id.btnPanico);
        cancelButton = (TextView)findViewById(R.id.btnCancel);

        // per visibilità pulsanti
        panicoHorizontalDivider = findViewById(R.id.divPanicoH);
        panicoVerticalDivider = findViewById(R.id.divPanicoV);

        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        // lettura extras bundle
        readIntentExtras(getIntent());

        // The same index selects both the per-device preferences file and the entry in
        // AppState.userList.
        int idPerSharedPref = MainActivity.findDevicePrefIndex(this,source);

        // definisce lo userid
        userId = AppState.userList.get(idPerSharedPref);

        // The first query fetches the event's current state and remaining time.
        sendCommand("query");

        panicButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                sendCommand("go");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_count_down, menu);

        if(getSupportActionBar() != null) {

            // The title is the stored device name, or "???" when the device is not found.
            getSupportActionBar().setTitle(getDeviceName(source));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy(){

        // Stopping the timer and any pending poll keeps them from running after destruction.
        // Replies still in flight can arrive later, which is why onResponse checks isDestroyed.
        if(countDownTimer != null) {

            countDownTimer.cancel();

            countDownTimer = null;
        }

        handler.removeCallbacks(queryRunnable);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // A previous event may have hidden these controls, so they are shown again for the new
        // one.
        panicButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        panicoVerticalDivider.setVisibility(View.VISIBLE);
        panicoHorizontalDivider.setVisibility(View.VISIBLE);

        // lettura extras bundle
        readIntentExtras(intent);

        // definisce lo userid del nuovo dispositivo
        userId = AppState.userList.get(MainActivity.findDevicePrefIndex(this,source));

        // A timer that is still running keeps counting until a reply with remaining time restarts
        // it.
        sendCommand("query");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opens MainActivity for this device with the expected end time, leaves a reminder unless
        // the event reached a final state, and finishes this screen.
        if(item.getItemId() == R.id.action_connect) {

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);

            intent.putExtra("idPerSharedPref", MainActivity.findDevicePrefIndex(this,source));
            intent.putExtra("current_time_value", System.currentTimeMillis()+remainingSeconds*1000);

            startActivity(intent);

            // solo se non terminata
            if(state == null || state != null && !state.equals("go") && !state.equals("cancelled") && !state.equals("unknown")) {

                // For example, a null state or "wait" posts the reminder, while "go" does not.
                showNotification(this, 1, 0, source, notificationId, body, intro, eventTime, customData, false);
            }

            finish();

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause(){

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // rimuove la notifica mostrata da showNotification
        NotificationManager notifManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes the reminder with id 1 that onStop or the connect action posted, whenever this
        // screen becomes visible again.
        notifManager.cancel(1);
    }

    @Override
    protected void onStop(){
        super.onStop();

        // For example, pressing Home mid-countdown posts the reminder, and coming back removes it
        // in onStart.
        if(closed == false) {

            showNotification(this, 1, 0, source, notificationId, body, intro, eventTime, customData, false);
        }
    }
}
