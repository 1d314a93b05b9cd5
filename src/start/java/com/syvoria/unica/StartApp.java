/*
 * Runs the app under Robolectric as one session. start restores the kept data, binds the MQTT
 * service, builds MainActivity, plays each step through act, and then prints the screen and saves
 * the data back. Every activity built goes into started, and top picks the newest one that is not
 * finishing, so each step, orientation check and screen dump works on the screen the user would
 * see. settle is called after the first start, after each step and between touch points. It
 * advances the main looper in slices, follows screen turns, prints toasts and builds the
 * activities the app started. find looks in an open dialog first, then in an opened swipe row,
 * then in the activity's window.
 */
package com.syvoria.unica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.daimajia.swipe.SwipeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's host for README's start command. Android starts AppController, then MainActivity, and
 * keeps the app's data between starts; here Robolectric does, with the data kept in
 * target/start-data. The user's steps come from -Dstart.actions (';' between steps):
 * tap:X, longtap:X, type:X=text, swipe:X, scroll:X (X is a view id name or a visible text),
 * menu:id, back, drawer, wait:ms, grant:PERMISSION (the user allows it), touch:X=x,y x,y … (a finger
 * down at the first point, moved through the others, up at the last, 300 ms apart). At the end it prints what the screen shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Controllers in the order they were built. A running MainActivity gets later intents through
     * newIntent instead of a new controller, but other activities pile up here, finished ones
     * included.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /**
     * Number of toasts already printed. When the shown count grows by more than one within a
     * slice, only the latest text is printed.
     */
    private int toastsSeen;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File kept = new File("target/start-data");
        // Restores preferences and files from the last run before MainActivity reads them. On a
        // first run neither folder exists, so copy skips both.
        copy(kept, app.getDataDir());
        // Must come before MainActivity is built, so that binding to MqttService finds the
        // service's binder.
        MqttServiceHost.bind(app);
        Intent first = new Intent(app, MainActivity.class);
        // start.extras entries are split at '|' and each one at its first '=', so "a=b=c" puts the
        // string extra a with value "b=c". Entries without '=', including the empty default, are
        // skipped.
        for (String extra : System.getProperty("start.extras", "").split("\\|"))
            if (extra.contains("=")) first.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        started.add(Robolectric.buildActivity(MainActivity.class, first).setup());
        // Gives the first screen 1.5 s of main-looper time before any step runs.
        settle(1500);
        String actions = System.getProperty("start.actions", "");
        for (String step : actions.split(";")) {
            // Skips empty pieces, such as those left by a trailing ';' or an empty property.
            if (step.trim().isEmpty()) continue;
            System.out.println("> " + step.trim());
            try {
                act(step.trim());
            } catch (IllegalArgumentException e) {
                System.out.println("! " + e.getMessage());
                break;
            }
            settle(800);
        }
        show();
        // Saves back only what copy handles, so the next run starts from this run's state.
        copy(app.getDataDir(), kept);
    }

    /**
     * Falls back to the newest controller when every activity is finishing, so the list must never
     * be empty.
     */
    private Activity top() {
        for (int i = started.size() - 1; i >= 0; i--)
            if (!started.get(i).get().isFinishing()) return started.get(i).get();
        return started.get(started.size() - 1).get();
    }

    /** The device turns the screen as the top activity asked (MainActivity handles the change itself). */
    private void turnScreen() {
        Activity activity = top();
        // Only a fixed landscape or portrait request counts. Any other requested orientation maps
        // to 0 and leaves the screen as it is.
        int asked = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE
                : activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : 0;
        // Returns once the configuration already matches, so the turn is applied only once per
        // request.
        if (asked == 0 || activity.getResources().getConfiguration().orientation == asked) return;
        // Changes the qualifiers so that resources read afterwards are the land or port ones. The
        // activity is then told directly rather than recreated.
        RuntimeEnvironment.setQualifiers(asked == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = asked;
        activity.onConfigurationChanged(config);
    }

    /** Runs the main looper for a while, and starts the app's activities it asked for. */
    private void settle(long millis) throws Exception {
        // Runs in 50 ms passes and rounds up: settle(120) makes three passes, at t = 0, 50 and
        // 100.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Real sleep lets background threads, such as the API client's, finish and post their
            // answers before the next looper slice.
            Thread.sleep(50);
            turnScreen();
            if (ShadowToast.shownToastCount() > toastsSeen) {
                toastsSeen = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Only intents with an explicit component in the app's package are built. Implicit
                // intents and other packages are just printed.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    for (ActivityController<? extends Activity> c : started)
                        if (cls.isInstance(c.get()) && !c.get().isFinishing() && cls == MainActivity.class) {
                            c.newIntent(next);
                            next = null;
                            break;
                        }
                    if (next != null) started.add(Robolectric.buildActivity(cls, next).setup());
                } else {
                    System.out.println("started outside the app: " + next + (next.getExtras() != null ? " " + next.getExtras() : ""));
                }
            }
        }
    }

    private void act(String step) throws Exception {
        // The verb is the text before the first ':' and the argument is everything after it, so
        // "type:name=a:b" types "a:b". A plain "back" gets an empty argument.
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        Activity activity = top();
        switch (verb) {
            case "back": activity.onBackPressed(); return;
            // Opens the drawer without animation, so the next find already sees its items.
            case "drawer": ((DrawerLayout) find(activity, "drawer_layout")).openDrawer(GravityCompat.START, false); return;
            // The loop in start adds its own 800 ms after this wait.
            case "wait": settle(Long.parseLong(arg)); return;
            // The id is looked up by name in the app's package. An unknown name yields 0, which is
            // still passed as the item id.
            case "menu": activity.onOptionsItemSelected(new RoboMenuItem(activity.getResources().getIdentifier(arg, "id", activity.getPackageName()))); return;
            case "type": {
                String name = arg.substring(0, arg.indexOf('='));
                EditText edit = (EditText) find(activity, name);
                // Focus is taken before the text is set and cleared afterwards, so focus-change
                // listeners run as they would when a user types.
                edit.requestFocus();
                edit.setText(arg.substring(arg.indexOf('=') + 1));
                edit.clearFocus();
                return;
            }
            // The prefix is added here, so the step is written as grant:CAMERA.
            case "grant": shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission." + arg); return;
            case "touch": {
                View v = find(activity, arg.substring(0, arg.indexOf('=')));
                // Points are separated by one or more spaces, each as "x,y" in the view's own
                // coordinates.
                String[] points = arg.substring(arg.indexOf('=') + 1).trim().split(" +");
                // All events share this down time, which makes them one gesture.
                long down = SystemClock.uptimeMillis();
                for (int i = 0; i < points.length; i++) {
                    String[] xy = points[i].split(",");
                    // The first point is DOWN, the last is UP, and those between are MOVE. A
                    // single point sends only DOWN, and two points send DOWN then UP.
                    int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
                    v.dispatchTouchEvent(event);
                    event.recycle();
                    // Waits 300 ms between points but not after the last one.
                    if (i < points.length - 1) settle(300);
                }
                return;
            }
            case "scroll": {
                // Climbs from the found view to the enclosing list and selects the row that is
                // last visible now, which moves the list on toward later rows.
                View v = find(activity, arg);
                while (!(v instanceof AbsListView)) v = (View) v.getParent();
                ((AbsListView) v).setSelection(((AbsListView) v).getLastVisiblePosition());
                return;
            }
            case "swipe": {
                // Opens the row's SwipeLayout without animation, so a later tap finds its buttons
                // first through openRow.
                View v = find(activity, arg);
                while (!(v instanceof SwipeLayout)) v = (View) v.getParent();
                ((SwipeLayout) v).open(false);
                return;
            }
            case "tap":
            case "longtap": {
                View v = find(activity, arg);
                View item = v;
                while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) item = (View) item.getParent();
                // A non-clickable view inside a list row acts on the whole row through the list's
                // item listeners. A clickable view inside a row, such as a button, gets its own
                // click instead.
                if (item.getParent() instanceof AdapterView && !v.isClickable()) {
                    AdapterView<?> list = (AdapterView<?>) item.getParent();
                    int pos = list.getPositionForView(item);
                    if (verb.equals("tap")) list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
                    else list.getOnItemLongClickListener().onItemLongClick(list, item, pos, list.getItemIdAtPosition(pos));
                } else if (verb.equals("tap")) {
                    while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                    v.performClick();
                }
                else v.performLongClick();
                return;
            }
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The view with that id name or that text, in the open dialog first. */
    private View find(Activity activity, String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), name) : null;
        // An open swipe row is searched only when no visible dialog matched.
        SwipeLayout open = v == null ? openRow(activity.getWindow().getDecorView()) : null;
        if (open != null) v = find(open, name);
        // Also used when the open row holds no match.
        if (v == null) v = find(activity.getWindow().getDecorView(), name);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on the screen");
        return v;
    }

    private View find(View v, String name) {
        // An invisible or gone view hides its whole subtree from the search.
        if (v.getVisibility() != View.VISIBLE) return null;
        // An id match is tested before a text match. Children are searched depth-first, and the
        // first match in child order wins.
        if (v.getId() > 0 && name.equals(idName(v))) return v;
        if (v instanceof TextView && name.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), name);
                if (f != null) return f;
            }
        return null;
    }

    /** The swipe row the user opened, whose buttons a tap means first. */
    private static SwipeLayout openRow(View v) {
        // Returns the first open row in depth-first order, without checking visibility.
        if (v instanceof SwipeLayout && ((SwipeLayout) v).getOpenStatus() == SwipeLayout.Status.Open) return (SwipeLayout) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SwipeLayout f = openRow(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    private static String idName(View v) {
        try {
            // An id that is not a resource throws here. The empty name it maps to is never matched
            // by find.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Prints the title, each visible text with its view id, the open dialog and new toasts. */
    private void show() throws Exception {
        Activity activity = top();
        System.out.println("=== " + activity.getClass().getSimpleName());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null)
            System.out.println("title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle()
                    + (((AppCompatActivity) activity).getSupportActionBar().getSubtitle() != null ? " / " + ((AppCompatActivity) activity).getSupportActionBar().getSubtitle() : ""));
        View root = activity.getWindow().getDecorView();
        print(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        File png = new File("target/start-screen.png");
        // The size is at least 1×1, because a bitmap cannot be zero wide or high before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Only the activity window is drawn, so an open dialog appears in the printed text but not
        // in the image.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + (v.getId() > 0 ? idName(v) : "-") + ": " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
    }

    private static void copy(File from, File to) throws Exception {
        // Copies only the plain files at the top of these two folders. Subfolders are left out,
        // existing files are replaced, and files missing from the source stay.
        for (String dir : new String[] {"shared_prefs", "files"}) {
            File src = new File(from, dir);
            File[] files = src.listFiles();
            if (files == null) continue;
            new File(to, dir).mkdirs();
            for (File f : files)
                if (f.isFile()) Files.copy(f.toPath(), new File(new File(to, dir), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
