package media;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.mm.android.deviceaddmodule.LCDeviceEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files of snapshots and recordings, kept in the app's own storage (the application context is the
 * one LCDeviceEngine was given), and their copies in the shared gallery.
 */
public class MediaFileUtil {
    /**
     * The type picks both folder and extension in getFilePath: the cache directory for
     * DHImageCache, Movies with .mp4 for DHVideo, and Pictures with .jpg otherwise.
     */
    public enum MediaType {
        /** A snapshot to keep and publish. */
        DHImage,
        /** A snapshot used only inside the app. */
        DHImageCache,
        DHVideo
    }

    /** A new file path for media of that type, named after name and the current time. */
    public static String getFilePath(MediaType type, String name) {
        Context context = LCDeviceEngine.newInstance().getCommonParam().getContext();
        // The cache directory may be cleared by the system. App-specific external folders need no
        // storage permission.
        File dir = type == MediaType.DHImageCache ? context.getCacheDir()
                : context.getExternalFilesDir(type == MediaType.DHVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        // mkdirs returns false when the folder already exists; the result is not needed either
        // way.
        dir.mkdirs();
        // One-second resolution: two files of the same type and name within a second share a path,
        // e.g. cam_yyyyMMdd_HHmmss.jpg. Locale.US keeps the digits ASCII whatever the device's
        // language.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, name + "_" + time + (type == MediaType.DHVideo ? ".mp4" : ".jpg")).getPath();
    }

    /**
     * The activity serves only as the Context for the ContentResolver.
     */
    public static void publishImage(String path, Activity activity) {
        publish(activity, path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", Environment.DIRECTORY_PICTURES);
    }

    public static void publishVideo(String path) {
        publish(LCDeviceEngine.newInstance().getCommonParam().getContext(), path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "video/mp4", Environment.DIRECTORY_MOVIES);
    }

    /** Copies the file into the shared media collection, so the gallery shows it. */
    private static void publish(Context context, String path, Uri collection, String mimeType, String folder) {
        ContentValues values = new ContentValues();
        // The gallery shows the local file's name, e.g. cam_..._HHmmss.jpg.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // RELATIVE_PATH is a column only from API 29 (Q), so it is set only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        Uri uri = context.getContentResolver().insert(collection, values);
        try (InputStream in = new FileInputStream(path); OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read signals the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            // Errors are logged and not rethrown, so the caller returns normally either way.
            Log.w("MediaFileUtil", "publish " + path + ": " + e.getMessage());
        }
    }
}
