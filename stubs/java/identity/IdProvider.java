package identity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google's InstanceID (play-services-iid), which no registry serves: an id made once
 * per install (32 random hex digits) and kept in the app's SharedPreferences "instance_id", the
 * same on every call.
 */
public class IdProvider {
    private static IdProvider instance;
    private final SharedPreferences prefs;

    private IdProvider(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static synchronized IdProvider getInstance(Context context) {
        if (instance == null)
            instance = new IdProvider(context);
        return instance;
    }

    public synchronized String getId() {
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
