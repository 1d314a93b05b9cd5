package com.mm.android.deviceaddmodule.utils;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the camera vendor's device-add module class SDsolutionUtility, which no registry
 * serves: keeps the application context and makes the app's folder in the app's external files
 * dir (its internal files dir when no external storage is mounted).
 */
public class SDsolutionUtility {
    private static Context context;

    public static void initContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static void createDir(String name) {
        File base = context.getExternalFilesDir(null);
        new File(base != null ? base : context.getFilesDir(), name).mkdirs();
    }
}
