package com.syvoria.common;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * A TextView that counts down from setOverallDuration's seconds, showing the time left ("m:ss", or
 * "h:mm:ss" in extended format) once a second after run() until 0. From setWarningDuration's
 * seconds left (when above 0) the text turns red.
 */
public class ReverseChronometer extends TextView implements Runnable {

    private long overallDuration, warningDuration, startTime;
    private boolean extendedFormat;

    public ReverseChronometer(Context context) {
        super(context);
    }

    public ReverseChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOverallDuration(long seconds) {
        overallDuration = seconds;
        // The countdown starts when the duration is set, not at run(), so a late run() shows less
        // time left.
        startTime = SystemClock.elapsedRealtime();
    }

    public void setWarningDuration(long seconds) {
        warningDuration = seconds;
    }

    public void setExtendedFormat(boolean extended) {
        extendedFormat = extended;
    }

    /** Stops the ticking. */
    public void reset() {
        removeCallbacks(this);
    }

    /** Shows the time left, then again each second until it reaches 0. */
    @Override
    public void run() {
        // Drops a pending tick, so calling run() again never starts a second loop.
        removeCallbacks(this);
        // Elapsed time is floored to whole seconds and the result clamped at 0. For example, 90 s
        // overall with 2.9 s elapsed shows 88.
        long left = Math.max(0, overallDuration - (SystemClock.elapsedRealtime() - startTime) / 1000);
        setText(extendedFormat
                ? String.format(Locale.US, "%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60)
                : String.format(Locale.US, "%d:%02d", left / 60, left % 60));
        // The colour is never reset here, even after a new duration is set.
        if (warningDuration > 0 && left <= warningDuration)
            setTextColor(Color.RED);
        // Ticking stops once 0 is shown.
        if (left > 0)
            postDelayed(this, 1000);
    }
}
