/*
 * A drawable that morphs between a pause icon and a play triangle, driven by one value, fraction.
 * transformToPlay and transformToPause move fraction to 1 or 0, either at once or through a 250 ms
 * ValueAnimator that redraws on each frame. draw() interpolates both halves' corners from fraction
 * into a centred square half the size of the bounds. A new transform cancels any running animation
 * first, so only one animator changes fraction at a time.
 */
package jn.app.mp3allinone.widget;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The play/pause icon of the player's button. Its two halves are the two bars of "pause" and
 * turn into the two halves of the "play" triangle; the change can be animated.
 */
public class PlayPauseDrawable extends Drawable {

    private static final long DURATION = 250;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path left = new Path();
    private final Path right = new Path();
    // 0 shows pause, 1 shows play.
    private float fraction = 1f;
    /**
     * Non-null only while an animation may still run; animateTo cancels it before starting
     * anything new.
     */
    private ValueAnimator animator;

    public PlayPauseDrawable() {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    public void transformToPlay(boolean animate) {
        animateTo(1f, animate);
    }

    public void transformToPause(boolean animate) {
        animateTo(0f, animate);
    }

    private void animateTo(float target, boolean animate) {
        // Cancels a transform still running, so its update listener cannot overwrite fraction
        // after the new target is set.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            fraction = target;
            invalidateSelf();
            return;
        }
        // Starts from the current fraction, not from 0 or 1, so reversing mid-animation continues
        // smoothly from where the icon is.
        animator = ValueAnimator.ofFloat(fraction, target);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The icon fills a square half the size of the bounds' shorter side, centred at x0,y0;
        // bounds of 100 by 60 give a 30 px square.
        float size = Math.min(bounds.width(), bounds.height()) * 0.5f;
        float x0 = bounds.exactCenterX() - size / 2;
        float y0 = bounds.exactCenterY() - size / 2;
        float t = fraction;
        // Pause: bars [0, 0.35] and [0.65, 1]. Play: a triangle pointing right, split at x = 0.5.
        float midTop = lerp(0f, 0.25f, t);
        float barRight = lerp(0.35f, 0.5f, t);
        float rightBarLeft = lerp(0.65f, 0.5f, t);
        float tipTop = lerp(0f, 0.5f, t);
        float tipBottom = lerp(1f, 0.5f, t);
        // Both paths are reused and cleared on every draw, so no new Path objects are allocated
        // per frame.
        left.reset();
        left.moveTo(x0, y0);
        left.lineTo(x0 + barRight * size, y0 + midTop * size);
        left.lineTo(x0 + barRight * size, y0 + (1 - midTop) * size);
        left.lineTo(x0, y0 + size);
        left.close();
        right.reset();
        right.moveTo(x0 + rightBarLeft * size, y0 + midTop * size);
        right.lineTo(x0 + size, y0 + tipTop * size);
        right.lineTo(x0 + size, y0 + tipBottom * size);
        right.lineTo(x0 + rightBarLeft * size, y0 + (1 - midTop) * size);
        right.close();
        canvas.drawPath(left, paint);
        canvas.drawPath(right, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because everything outside the two shapes is left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
