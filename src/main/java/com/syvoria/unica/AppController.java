/*
 * Sets up process-wide state at app start: it stores itself for getInstance, creates two
 * high-importance notification channels on Android 8.0 and later, and in debuggable builds enables
 * a StrictMode leak policy. It observes the process lifecycle and broadcasts an intent with a
 * boolean "start" extra each time the app enters or leaves the foreground. Network calls share one
 * Volley queue that getRequestQueue builds on first use, right after installing the default HTTPS
 * socket factory, and addToRequestQueue tags every request with TAG.
 */
package com.syvoria.unica;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.syvoria.mytertrais.R;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Controller della Applicazione Application subclass su cui definire variabili globali.
 */
public class AppController extends Application implements LifecycleObserver {

  public static final String TAG = AppController.class.getSimpleName();

  /**
   * Created lazily by getRequestQueue and then reused for the life of the process.
   */
  private RequestQueue requestQueue;

  /**
   * Assigned near the end of onCreate; getInstance returns null before that.
   */
  private static AppController instance;

  /**
   * Installa per HTTPS il trust manager predefinito della piattaforma; resta la verifica del nome
   * host predefinita
   */
  private static void trustDefaultCertificates() {

    // Install the platform's default trust manager (null picks the default TrustManagerFactory)
    try {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // Null key and trust managers make init use the platform defaults, and the resulting factory
      // becomes the default for every HttpsURLConnection opened later in the process.
      sslContext.init(null, null, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
                      .getSocketFactory());
    } catch (KeyManagementException | NoSuchAlgorithmException e) {
      // On failure the previous default factory stays in place and the queue is still built.
      e.printStackTrace();
    }
  }

  public static AppController getInstance() {
    return instance;
  }

  /**
   * Registra l'osservatore del ciclo di vita dell'applicazione e crea i canali di notifica.
   */
  @Override
  public void onCreate() {

    super.onCreate();

    // ProcessLifecycleOwner reports ON_START when the first activity starts and ON_STOP, after a
    // short delay, when the last one stops; these events drive started and stopped.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

    initializer.ContextInitializer.initialize(getApplicationContext());

    registry.ApplicationRegistry.getInstance().register(this);

    // ** Configura i canali di notifica *****

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      int importance = NotificationManager.IMPORTANCE_HIGH;

      NotificationManager manager =
              (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

      AudioAttributes att = new AudioAttributes.Builder()
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .setUsage(AudioAttributes.USAGE_ALARM)
              .build();

      NotificationChannel notificationChannel;

      // Canale notifiche
      String name = getString(R.string.notif_main_channel);

      // The same id is used by showNotification in CountDownActivity, so its notifications land in
      // this channel.
      notificationChannel = new NotificationChannel("mysicep_channel_app", name, importance);

      notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), att);

      // getSystemService can return null, and the channel is then not created.
      if(manager != null) {
        manager.createNotificationChannel(notificationChannel);
      }

      // Canale Allarme
      name = getString(R.string.notif_alarm_channel);

      notificationChannel = new NotificationChannel("mysicep_channel_app_alarm", name, importance);

      notificationChannel.enableVibration(true);

      // An android.resource URI built from the package name and a raw resource id points the alarm
      // channel at a sound bundled with the app.
      notificationChannel.setSound(Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.trill), att);

      notificationChannel.enableVibration(true);

      if(manager != null) {
        manager.createNotificationChannel(notificationChannel);
      }
    }

    // Set only after the channels exist, so getInstance returns null to anything that runs earlier
    // in onCreate.
    instance = this;

    // In debuggable builds a leaked SQLite object is logged and then crashes the process; other
    // builds keep the default policy.
    if(((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)) {
      StrictMode.setVmPolicy(
              new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog()
                      .penaltyDeath().build());
    }

    // per forzare la creazione di AppState
    int state = AppState.initFlag;

    VideoAccountManager.videoAccountsEnabled = true;
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
  }

  /**
   * created, paused and resumed are empty, but the lifecycle adapter still calls them for their
   * events.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
  public void created() {
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
  public void paused() {
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  public void resumed() {
  }

  /**
   * Notifica che l'applicazione è tornata in primo piano.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void started() {

    // Receivers tell foreground from background by the "start" extra: true here, false in stopped.
    Intent intent = new Intent("com.syvoria.unica.intent.action.NOTIFICATION_APP_BACKGROUND");

    intent.putExtra("start", true);

    sendBroadcast(intent);
  }

  /**
   * Notifica che l'applicazione è passata in background.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  public void stopped() {

    Intent intent = new Intent("com.syvoria.unica.intent.action.NOTIFICATION_APP_BACKGROUND");

    intent.putExtra("start", false);

    sendBroadcast(intent);
  }

  public RequestQueue getRequestQueue() {

    if (requestQueue == null) {

      // Runs only on the first call, just before the queue is built.
      trustDefaultCertificates();

      requestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    return requestQueue;
  }

  public <T> void addToRequestQueue(Request<T> req) {

    // A shared tag lets all of the app's requests be matched together, for example by
    // RequestQueue.cancelAll(TAG).
    req.setTag(TAG);

    getRequestQueue().add(req);
  }
}
