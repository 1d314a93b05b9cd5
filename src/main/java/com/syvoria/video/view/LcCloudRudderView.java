/*
 * Maps each touch to one of four directions by comparing its offset from the centre on both axes.
 * A gesture runs onStart, then direction changes or a tap, then onEnd; the direction and drag flag
 * carry over between events of one gesture.
 */
package com.syvoria.video.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ptz.PtzDirection;

/**
 * Round PTZ pad. Dragging away from the centre reports each new direction and null on release; a
 * touch released without a drag reports a tap toward the side touched.
 */
public class LcCloudRudderView extends View {
    public interface RudderListener {
        void onStart();

        void onEnd();

        void onDirectionChanged(PtzDirection direction);

        void onDirectionTapped(PtzDirection direction);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RudderListener listener;
    private PtzDirection direction;
    private boolean dragged;

    public LcCloudRudderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    public void setRudderListener(RudderListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // The larger offset wins and a tie goes to the vertical axis: dx=30, dy=-10 gives Right;
        // dx=20, dy=-20 gives Up.
        PtzDirection touched = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? PtzDirection.Left : PtzDirection.Right)
                : (dy < 0 ? PtzDirection.Up : PtzDirection.Down);
        // A drag counts once the finger is a sixth of the pad away from the centre.
        boolean away = Math.hypot(dx, dy) > Math.min(getWidth(), getHeight()) / 6f;
        // Without a listener the event is still consumed, so the gesture stays with this view.
        if (listener == null) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                direction = null;
                dragged = false;
                listener.onStart();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a change is reported, so moving within one quadrant sends a single call; on
                // a 300-pixel pad the finger must be over 50 pixels from the centre.
                if (away && touched != direction) {
                    dragged = true;
                    direction = touched;
                    listener.onDirectionChanged(direction);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag ends with null to stop motion; an undragged cancel reports nothing, so
                // only a real lift counts as a tap.
                if (dragged) listener.onDirectionChanged(null);
                else if (event.getActionMasked() == MotionEvent.ACTION_UP) listener.onDirectionTapped(touched);
                direction = null;
                // onEnd follows both lift and cancel, closing the pair begun by onStart.
                listener.onEnd();
                break;
        }
        return true;
    }
}
