/*
 * Paints soft shadows onto a Canvas as gradients running from a start color through a middle color
 * to a transparent end color, all taken from one base color. drawCorner fills an arc with a radial
 * gradient, and drawEdge fills a rectangle with a vertical linear gradient. Each call builds a
 * fresh shader, applies the caller's Matrix between save and restore, and changes the RectF it is
 * given. The static color and position arrays are rewritten on every call, so all instances and
 * all threads share them.
 */
package shadow;

import androidx.core.graphics.ColorUtils;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

public class ShadowRenderer {
    private static final float[] RADIAL_POSITIONS = new float[] {0f, 0f, 0.5f, 1f};
    private static final int[] LINEAR_COLORS = new int[3];
    private static final int[] RADIAL_COLORS = new int[4];
    private static final float[] LINEAR_POSITIONS = new float[] {0f, .5f, 1f};
    private int startColor;
    private int middleColor;
    private int endColor;
    private final Path cornerPath = new Path();
    private Paint clearPaint = new Paint();
    private final Paint paint = new Paint();
    private final Paint cornerShadowPaint;
    private final Paint edgeShadowPaint;

    public ShadowRenderer() {
        this(Color.BLACK);
    }

    public ShadowRenderer(int shadowStartColor) {
        setShadowColor(shadowStartColor);
        clearPaint.setColor(Color.TRANSPARENT);

        cornerShadowPaint = new Paint(Paint.DITHER_FLAG);
        cornerShadowPaint.setStyle(Paint.Style.FILL);
        edgeShadowPaint = new Paint(cornerShadowPaint);
    }
    public void drawCorner(
            Canvas canvas,
            Matrix transform,
            RectF shadowBounds,
            int cornerRadius,
            float startAngle,
            float sweepAngle
    ) {
        final boolean negativeSweep = sweepAngle < 0;


        final Path shadowPath = cornerPath;
        // A negative sweep reverses the color order and skips the wedge path, its clip and the
        // growth of shadowBounds.
        if (negativeSweep) {
            RADIAL_COLORS[0] = 0;
            RADIAL_COLORS[1] = endColor;
            RADIAL_COLORS[2] = middleColor;
            RADIAL_COLORS[3] = startColor;
        } else {
            shadowPath.rewind();
            shadowPath.moveTo(shadowBounds.centerX(), shadowBounds.centerY());
            shadowPath.arcTo(shadowBounds, startAngle, sweepAngle);
            shadowPath.close();
            // Insetting by a negative amount grows the bounds by cornerRadius on every side, so a
            // 20 by 20 box with cornerRadius 10 becomes 40 by 40.
            float radius = -cornerRadius;
            shadowBounds.inset(radius, radius);
            RADIAL_COLORS[0] = 0;
            RADIAL_COLORS[1] = startColor;
            RADIAL_COLORS[2] = middleColor;
            RADIAL_COLORS[3] = endColor;
        }

        float shadowRadius = shadowBounds.width() / 2f;
        // RadialGradient rejects a radius that is not positive, so an empty box draws nothing.
        if (shadowRadius <= 0f) {
            return;
        }
        // Continuing the example: shadowRadius is 20 and radiusRatio is 1 - 10/20 = 0.5, so the
        // positions become 0, 0.5, 0.75 and 1. The colors run from transparent at the center to
        // startColor at half the radius, middleColor at 0.75 and endColor at the rim.
        final float radiusRatio = 1f - (cornerRadius / shadowRadius);
        RADIAL_POSITIONS[1] = radiusRatio;
        RADIAL_POSITIONS[2] = radiusRatio + ((1f - radiusRatio) / 2f);
        RadialGradient radialGradient =
                new RadialGradient(
                        shadowBounds.centerX(),
                        shadowBounds.centerY(),
                        shadowRadius,
                        RADIAL_COLORS,
                        RADIAL_POSITIONS,
                        Shader.TileMode.CLAMP);
        cornerShadowPaint.setShader(radialGradient);

        canvas.save();
        canvas.concat(transform);
        // Scales y by height over width, so a box 40 wide and 20 high gives 0.5 and the circular
        // gradient is drawn as an ellipse.
        canvas.scale(1f, shadowBounds.height() / shadowBounds.width());
        if (!negativeSweep) {
            // DIFFERENCE takes the wedge that spans the corner out of the drawable area, so the
            // gradient only shows outside it.
            canvas.clipPath(shadowPath, Region.Op.DIFFERENCE);
            canvas.drawPath(shadowPath, clearPaint);
        }
        canvas.drawArc(shadowBounds, startAngle, sweepAngle, true, cornerShadowPaint);

        canvas.restore();
    }
    public void drawEdge(
            Canvas canvas, Matrix transform, RectF bounds, int offset
    ) {
        // Together these two lines raise the top by offset and leave the bottom where it was: top
        // 10, bottom 20 and offset 4 give top 6, bottom 20.
        bounds.bottom += offset;
        bounds.offset(0, -offset);
        // This reversed order puts the transparent endColor at the top and the strongest
        // startColor at the bottom.
        LINEAR_COLORS[0] = endColor;
        LINEAR_COLORS[1] = middleColor;
        LINEAR_COLORS[2] = startColor;
        //noinspection SuspiciousNameCombination
        edgeShadowPaint.setShader(
                new LinearGradient(
                        bounds.left,
                        bounds.top,
                        bounds.left,
                        bounds.bottom,
                        LINEAR_COLORS,
                        LINEAR_POSITIONS,
                        Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(transform);

        canvas.drawRect(bounds, edgeShadowPaint);
        canvas.restore();
    }

    public Paint getPaint() {
        return paint;
    }
    /**
     * Passes 68, 20 and 0 to setAlphaComponent for start, middle and end. The plain paint takes the start
     * color.
     */
    public void setShadowColor(int shadowStartColor) {
        // Alpha 68 out of 255 is about 27 percent opacity. The gradients read these fields at draw
        // time, so a change shows on the next draw call.
        startColor = ColorUtils.setAlphaComponent(shadowStartColor, 68);
        middleColor = ColorUtils.setAlphaComponent(shadowStartColor, 20);
        endColor = ColorUtils.setAlphaComponent(shadowStartColor, 0);

        paint.setColor(startColor);
    }
}
