/*
 * Nothing reaches a device, whereas the real SDK window draws the camera's own video. Play calls
 * return 0 at once, and later report success for whatever device or channel they name. Audio calls
 * move no sound: playAudio fails only when nothing plays, and stopAudio always returns 0.
 */
package com.lechange.opensdk.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;
import com.lechange.opensdk.listener.LCOpenSDK_EventListener.Direction;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the camera vendor's streaming SDK class LCOpenSDK_PlayWindow (renders a camera's
 * live stream or recording in a view), which no registry serves. It opens no stream: while it
 * plays, its frame is a dark grey view saying "live" with the device, channel and HD/SD, or
 * "playback" with the device, channel and the recording's start time; playRtspReal and
 * playRtspPlayback report playing (onPlayerResult "4" from source 0, then onPlayBegan) on the main
 * thread.
 * Snapshots are images of that frame; a recording is a file holding the frame as an image, not
 * video. openTouchListener turns taps, double taps, long presses, swipes and pinches on the window
 * into the listener's events; doScale and doTranslate zoom and pan the frame.
 */
public class LCOpenSDK_PlayWindow {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private ViewGroup container;
    private TextView frame;
    private int index;
    private LCOpenSDK_EventListener listener;
    private Object playing;
    private String recordPath;
    private float scale = 1f;
    private Boolean slip;
    private Direction slipDirection;
    private boolean longPress;

    public void initPlayWindow(Context context, ViewGroup container, int index, boolean isOpt) {
        this.container = container;
        this.index = index;
        frame = new TextView(context);
        frame.setGravity(Gravity.CENTER);
        frame.setTextColor(Color.WHITE);
        container.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void uninitPlayWindow() {
        stopRtspReal(true);
        container.setOnTouchListener(null);
        container.removeView(frame);
    }

    public void setWindowListener(LCOpenSDK_EventListener listener) {
        this.listener = listener;
    }

    public int playRtspReal(LCOpenSDK_ParamReal param) {
        return play(param, "live\n" + param.deviceId + " ch " + param.channelId + (param.bateMode == 0 ? " HD" : " SD"));
    }

    /** The recording from its start time, shown and reported as the live stream is. */
    public int playRtspPlayback(LCOpenSDK_ParamDeviceRecord param) {
        return play(param, "playback\n" + param.deviceId + " ch " + param.channelId + " from "
                + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(param.beginTime)));
    }

    public int stopRtspPlayback(boolean closeVideo) {
        return stopRtspReal(closeVideo);
    }

    private int play(final Object param, String text) {
        playing = param;
        frame.setBackgroundColor(Color.DKGRAY);
        frame.setText(text);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (playing != param || listener == null)
                    return;
                listener.onPlayerResult(index, "4", 0);
                listener.onPlayBegan(index);
            }
        });
        return 0;
    }

    public int stopRtspReal(boolean closeVideo) {
        playing = null;
        frame.setBackgroundColor(Color.BLACK);
        frame.setText("");
        return 0;
    }

    /** The stand-in stream is silent: sound opens on a playing window. */
    public int playAudio() {
        return playing != null ? 0 : -1;
    }

    public int stopAudio() {
        return 0;
    }

    public int snapShot(String path) {
        return playing != null && writeFrame(path) ? 0 : -1;
    }

    /** Makes the file at once (so a path that can't be written fails here); stopRecord fills it. */
    public int startRecord(String path, int recordType, long maxSize) {
        if (playing == null || !writeFrame(path))
            return -1;
        recordPath = path;
        return 0;
    }

    public int stopRecord() {
        if (recordPath == null)
            return -1;
        boolean written = writeFrame(recordPath);
        recordPath = null;
        return written ? 0 : -1;
    }

    public float getScale() {
        return scale;
    }

    public void doScale(float dScale) {
        scale = Math.max(1f, scale * dScale);
        frame.setScaleX(scale);
        frame.setScaleY(scale);
        if (scale == 1f) {
            frame.setTranslationX(0);
            frame.setTranslationY(0);
        }
    }

    public void doTranslate(float dx, float dy) {
        frame.setTranslationX(frame.getTranslationX() + dx);
        frame.setTranslationY(frame.getTranslationY() + dy);
    }

    public void openTouchListener() {
        Context context = container.getContext();
        final ScaleGestureDetector zoom = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            float total;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                total = 1f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                total *= detector.getScaleFactor();
                listener.onZooming(index, detector.getScaleFactor());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                listener.onZoomEnd(index, total >= 1f ? LCOpenSDK_EventListener.ZoomType.ZOOM_IN : LCOpenSDK_EventListener.ZoomType.ZOOM_OUT);
            }
        });
        final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onControlClick(index, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onWindowDBClick(index, e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPress = true;
                listener.onWindowLongPressBegin(index, direction(e.getX() - container.getWidth() / 2f, e.getY() - container.getHeight() / 2f), e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom.isInProgress())
                    return false;
                slipDirection = direction(e2.getX() - e1.getX(), e2.getY() - e1.getY());
                if (slip == null)
                    slip = listener.onSlipBegin(index, slipDirection, e2.getX(), e2.getY());
                if (slip)
                    listener.onSlipping(index, slipDirection, e2.getX(), e2.getY(), -distanceX, -distanceY);
                return true;
            }
        });
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                zoom.onTouchEvent(e);
                gestures.onTouchEvent(e);
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (slip == Boolean.TRUE)
                        listener.onSlipEnd(index, slipDirection, e.getX(), e.getY());
                    if (longPress)
                        listener.onWindowLongPressEnd(index);
                    slip = null;
                    longPress = false;
                }
                return true;
            }
        });
    }

    private static Direction direction(float dx, float dy) {
        if (Math.abs(dx) >= Math.abs(dy))
            return dx < 0 ? Direction.Left : Direction.Right;
        return dy < 0 ? Direction.Up : Direction.Down;
    }

    private boolean writeFrame(String path) {
        int width = frame.getWidth() > 0 ? frame.getWidth() : 320, height = frame.getHeight() > 0 ? frame.getHeight() : 180;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        frame.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
