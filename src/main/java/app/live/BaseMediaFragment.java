/*
 * Shared base for the video pages. Subclasses fill windowContainer and playWindows and set
 * windowListener; the base passes each configuration change on to onOrientationChanged, switches
 * full screen through the window flag and the action bar together, and shows plain or image
 * toasts. The full-screen and toast helpers call getActivity() or getContext() directly, so they
 * need the fragment to be attached.
 */
package app.live;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;
import com.lechange.opensdk.media.LCOpenSDK_PlayWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the video pages: the play windows and their container, orientation changes, full screen
 * and toasts.
 */
public abstract class BaseMediaFragment extends Fragment {
    /**
     * May stay null, and then refreshWindow does nothing.
     */
    protected ViewGroup windowContainer;
    /**
     * Starts empty; subclasses add the windows they create.
     */
    protected List<LCOpenSDK_PlayWindow> playWindows = new ArrayList<>();
    protected LCOpenSDK_EventListener windowListener;
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread whichever thread
     * posts them.
     */
    protected Handler baseHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after super has finished its own handling, so subclasses lay out against the
        // updated state.
        onOrientationChanged(newConfig);
    }

    /** Called on every configuration change; subclasses lay out for newConfig.orientation. */
    protected void onOrientationChanged(Configuration newConfig) {
    }

    /** Called once the play windows have their listener; subclasses build their views earlier. */
    protected void initViews() {
    }

    /** Redraws the play windows after playback stopped with the given status. */
    protected void refreshWindow(int status) {
        // The base only asks for a redraw and ignores status; subclasses that care about it
        // override this.
        if (windowContainer != null) windowContainer.invalidate();
    }

    protected void enterFullScreen() {
        // The flag hides the status bar but not the action bar, so the action bar is hidden
        // separately.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setActionBarShown(false);
    }

    protected void exitFullScreen() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setActionBarShown(true);
    }

    private void setActionBarShown(boolean shown) {
        // Only an AppCompatActivity has a support action bar; any other host gives null and the
        // bar is left alone.
        ActionBar bar = getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
        if (bar != null && shown) bar.show();
        else if (bar != null) bar.hide();
    }

    protected void toast(int resId) {
        toast(getString(resId));
    }

    protected void toast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /** A toast showing the image resId beside the text. */
    protected void toastWithImg(String text, int resId) {
        // A LinearLayout is horizontal by default, so the image sits left of the text, centred
        // vertically on dark gray.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(Color.DKGRAY);
        ImageView image = new ImageView(getContext());
        image.setImageResource(resId);
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(Color.WHITE);
        layout.addView(image);
        layout.addView(label);
        // A toast built with new and setView shows the layout above instead of the standard text
        // toast.
        Toast toast = new Toast(getContext());
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
