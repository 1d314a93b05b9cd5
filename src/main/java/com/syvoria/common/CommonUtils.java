package com.syvoria.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Static helpers shared by the app's screens: names and ids of this install, network state,
 * "host:port" parsing and resource lookups by name.
 */
public class CommonUtils {

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns empty rather than null when the package cannot be found.
            return "";
        }
    }

    public static String getOsName() {
        return Build.VERSION.RELEASE;
    }

    public static String getHardwareName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceDescription() {
        return getHardwareName();
    }

    /**
     * A random id made on first use and kept in this install's preferences, as 32 hex digits.
     */
    public static String getUniqueId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("common_utils", Context.MODE_PRIVATE);
        String id = prefs.getString("unique_id", null);
        if (id == null) {
            // A UUID is 36 characters, and dropping its four dashes leaves 32 upper-case hex
            // digits.
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            // commit() writes before returning, so the id is stored before it is returned. Later
            // calls read this same id until the app's data is cleared.
            prefs.edit().putString("unique_id", id).commit();
        }
        return id;
    }

    public static String getDeviceId(Context context) {
        // Device id and client id are the same value as getUniqueId.
        return getUniqueId(context);
    }

    public static String getClientId(Context context) {
        return getUniqueId(context);
    }

    public static boolean isEqual(String a, String b) {
        // True when both are null, but null and "" differ.
        return TextUtils.equals(a, b);
    }

    public static boolean matchesText(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean isNetworkAvailable(Context context) {
        // A null NetworkInfo means there is no active network. No host is contacted, so every
        // alias below returns exactly this result.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isInternetAvailable(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkReachable(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * "host:port" gives host; text with no ':' is all host.
     */
    public static String getIpAddress(String hostPort) {
        // The last ':' is used, so only the text after it counts as the port. For example,
        // "a:b:80" gives host "a:b".
        int colon = hostPort.lastIndexOf(':');
        return colon < 0 ? hostPort : hostPort.substring(0, colon);
    }

    /**
     * "host:port" gives port; with no ':' or no number after it, defaultPort.
     */
    public static int getIpPort(String hostPort, int defaultPort) {
        int colon = hostPort.lastIndexOf(':');
        try {
            // Spaces are trimmed, so "host: 80" gives 80, while "host:" gives defaultPort. There
            // is no range check, so "host:-1" gives -1.
            return colon < 0 ? defaultPort : Integer.parseInt(hostPort.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            return defaultPort;
        }
    }

    /**
     * The id of the resource of that name and type ("id", "string", ...) in this app, 0 if none.
     */
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The value of the static int field of that name in an R-like class (e.g. R.string.class), 0 if
     * none.
     */
    public static int getResourceId(String name, Class<?> resourceClass) {
        try {
            // The field must be public and static: getField finds only public fields, and
            // getInt(null) needs a static one.
            return resourceClass.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }
}
