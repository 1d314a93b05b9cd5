/*
 * Draws through a single Matrix with the MATRIX scale type. fitImage resets the matrix to the
 * image fitted and centred, a pinch scales it about the pinch focus, and a move of the same
 * fingers translates it; keepInView then corrects the translation after each change. The field
 * scale is the zoom relative to the fitted size, not the matrix's own scale factor.
 */
package com.syvoria.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view, zooms it with two fingers (1x to 4x) and pans it
 * when zoomed. While zoomed, the parent (e.g. a ViewPager) does not take the touches. A tap is a
 * click.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * lastX and lastY are the pointer centroid of the previous event; lastPointers is that event's
     * pointer count.
     */
    private float scale = 1f, lastX, lastY;
    private int lastPointers;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new total zoom to 1 to 4, then divides by the current zoom to get
                // this step's factor; at scale 3.5 with a gesture factor of 1.5, 5.25 clamps to 4,
                // giving a step of about 1.14.
                float factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A new bitmap resets the zoom to 1.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Centres the whole image in the view at zoom 1. */
    private void fitImage() {
        Drawable d = getDrawable();
        // Before layout the width is 0, and drawables without an intrinsic size report -1; fitting
        // is skipped, and onSizeChanged fits the image once a size arrives.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0)
            return;
        // The smaller ratio keeps the whole image visible; a 2000x2000 image in a 1000x500 view
        // gets 0.25, becoming 500x500 shifted by 250 horizontally.
        float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        matrix.setScale(fit, fit);
        matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fit) / 2, (getHeight() - d.getIntrinsicHeight() * fit) / 2);
        scale = 1f;
        setImageMatrix(matrix);
    }

    /** Centres the image along a side where it is smaller than the view, else leaves no gap at its edges. */
    private void keepInView() {
        Drawable d = getDrawable();
        if (d == null)
            return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        // A span no larger than the view is centred; a span from 0 to 300 in a 500-wide view moves
        // by 100.
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        // A larger span is pulled back only if it leaves a gap at its start or end.
        return start > 0 ? -start : end < size ? size - end : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int pointers = event.getPointerCount();
        float x = 0, y = 0;
        for (int i = 0; i < pointers; i++) {
            // Averaging the pointers makes a pan follow the centroid of all fingers.
            x += event.getX(i) / pointers;
            y += event.getY(i) / pointers;
        }
        int action = event.getActionMasked();
        // Pans only when the pointer count is the same as in the previous event, because the
        // centroid jumps when a finger lands or lifts.
        if (action == MotionEvent.ACTION_MOVE && pointers == lastPointers && scale > 1f) {
            matrix.postTranslate(x - lastX, y - lastY);
            keepInView();
        }
        lastX = x;
        lastY = y;
        // After the last finger lifts or the gesture is cancelled, no pointers remain.
        lastPointers = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 0 : pointers;
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(scale > 1f || pointers > 1);
        super.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here; super still handles the tap as
        // a click.
        return true;
    }
}
