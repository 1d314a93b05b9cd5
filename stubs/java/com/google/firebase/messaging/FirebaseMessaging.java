package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the push service can't be reached
 * from these machines, so no token is registered with it. getToken() gives a token made once per
 * install (a random UUID) and kept in the app's SharedPreferences "firebase_messaging", as a
 * completed Task of the real play-services-tasks. getInstance() takes no Context and nothing in
 * the app hands one over, so it takes the running Application from
 * android.app.ActivityThread.currentApplication() (hidden API, reached by reflection).
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final SharedPreferences prefs;

    private FirebaseMessaging(Context context) {
        prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            try {
                instance = new FirebaseMessaging((Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        // Always a Task that has already succeeded; the real getToken() contacts the push service
        // and can fail.
        return Tasks.forResult(token);
    }
}
