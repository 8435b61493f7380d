/*
 * A two-thumb range bar that keeps each thumb as a percentage of the bar and converts to song
 * values (rounded to Long) only when asked, using absoluteMinValue and absoluteMaxValue. Callers
 * either queue start values with setMinStartValue/setMaxStartValue and then call apply(), or the
 * user drags. Both paths update the percentages, redraw and report to the listener. Drags and
 * apply() keep the start thumb at or below the end thumb, and both within 0..100 percent. Values
 * only turn into positions inside apply(), so a start value set without a later apply() has no
 * effect.
 */
package jn.app.mp3allinone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jn.app.mp3allinone.listener.OnRangeChangeListener;

/**
 * A bar with two thumbs that select a range between absoluteMinValue and absoluteMaxValue
 * (milliseconds of a song). The selected values are Long; the start never passes the end and
 * neither leaves the bar. The listener hears every change, from a drag or from apply().
 */
public class CrystalRangeSeekbar extends View {

    /**
     * Value at the left end of the bar. toNormalized and toValue map between this range and the
     * 0..100 thumb positions.
     */
    public float absoluteMinValue;
    public float absoluteMaxValue = 100;
    public float minValue;
    public float maxValue = 100;

    // Thumb positions in percent of the bar, 0..100.
    private double normalizedMinValue = 0;
    /**
     * Thumb moves keep this at or above normalizedMinValue; onTouchEvent and apply() both rely on
     * that order.
     */
    private double normalizedMaxValue = 100;
    /**
     * NaN means "not given". apply() moves only the thumbs whose start value is a number, then
     * resets both to NaN.
     */
    private float minStartValue = Float.NaN;
    private float maxStartValue = Float.NaN;

    private OnRangeChangeListener listener;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sets the thumb size and also insets both ends of the bar, so a thumb at 0 or 100 percent is
     * drawn fully inside the padding.
     */
    private final float thumbRadius;
    /**
     * Chosen on ACTION_DOWN and kept for the rest of the gesture, so a thumb cannot switch to the
     * other one mid-drag.
     */
    private boolean draggingMin;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels; at density 2 the thumb radius becomes 20 px and the bar strokes 8
        // px.
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        barPaint.setColor(Color.parseColor("#BDBDBD"));
        barPaint.setStrokeWidth(4 * density);
        rangePaint.setColor(Color.parseColor("#FF8F00"));
        rangePaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(Color.parseColor("#0D2541"));
    }

    /**
     * Sets the value at the left end of the bar but leaves the thumb percentages alone, so the
     * values the thumbs report shift with the new bottom.
     */
    public CrystalRangeSeekbar setMinValue(float value) {
        minValue = value;
        absoluteMinValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = value;
        return this;
    }

    /** Moves the thumbs to the start values given since the last apply and tells the listener. */
    public void apply() {
        // The end thumb goes first, so the start thumb can be capped against the new end. With a
        // 0..10000 range, start 8000 and end 5000 give 80 and 50, and the start is then lowered to
        // 50.
        if (!Float.isNaN(maxStartValue)) {
            normalizedMaxValue = clamp(toNormalized(maxStartValue), 0, 100);
        }
        if (!Float.isNaN(minStartValue)) {
            // Out-of-range values are pinned to the bar; 12000 on a 0..10000 range gives 120,
            // which clamps to 100.
            normalizedMinValue = clamp(toNormalized(minStartValue), 0, 100);
        }
        normalizedMinValue = Math.min(normalizedMinValue, normalizedMaxValue);
        // Cleared so a later apply() moves only thumbs whose start values were set again since
        // this call.
        minStartValue = Float.NaN;
        maxStartValue = Float.NaN;
        invalidate();
        notifyListener();
    }

    public Number getSelectedMinValue() {
        // Boxed as a Long, so callers comparing it with an Object such as 2000L must use a long
        // literal.
        return toValue(normalizedMinValue);
    }

    public Number getSelectedMaxValue() {
        return toValue(normalizedMaxValue);
    }

    public void setOnRangeSeekbarChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
        // Reports the current range straight away, so a new listener does not wait for the first
        // change.
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    private double toNormalized(float value) {
        double span = absoluteMaxValue - absoluteMinValue;
        // A zero or negative span would divide by zero or flip the direction, so every value maps
        // to the left end instead.
        return span <= 0 ? 0 : (value - absoluteMinValue) * 100d / span;
    }

    private Long toValue(double normalized) {
        // The span is computed in double before rounding; at 20 percent of 0..10000 this gives
        // Math.round(2000.0) = 2000.
        return Long.valueOf(Math.round(absoluteMinValue + normalized / 100d * ((double) absoluteMaxValue - absoluteMinValue)));
    }

    private static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

    private float barLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float barWidth() {
        // Never below 1 px, so touch math does not divide by zero before layout or when padding
        // leaves no room.
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
    }

    private float xOf(double normalized) {
        return (float) (barLeft() + normalized / 100d * barWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height fits one thumb plus padding, and resolveSize lets a fixed or at-most parent size
        // override it; the width is taken as offered.
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float minX = xOf(normalizedMinValue);
        float maxX = xOf(normalizedMaxValue);
        // Drawn in layers: the grey full bar, then the selected part over it, and the thumbs last
        // so they cover the line ends.
        canvas.drawLine(barLeft(), y, barLeft() + barWidth(), y, barPaint);
        canvas.drawLine(minX, y, maxX, y, rangePaint);
        canvas.drawCircle(minX, y, thumbRadius, thumbPaint);
        canvas.drawCircle(maxX, y, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar declines the gesture, so the touch goes to views underneath.
            return false;
        }
        // The finger position as a percentage of the bar, pinned to 0..100 so a drag past either
        // end stops the thumb there.
        double touched = clamp((event.getX() - barLeft()) * 100d / barWidth(), 0, 100);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb follows the finger.
                draggingMin = Math.abs(touched - normalizedMinValue) <= Math.abs(touched - normalizedMaxValue)
                        && !(normalizedMinValue == normalizedMaxValue && touched > normalizedMaxValue);
                // Stops a scrolling parent from taking over the gesture while a thumb is dragged.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (draggingMin) {
                    // Each thumb is stopped at the other one instead of crossing it. This keeps
                    // min <= max during drags.
                    normalizedMinValue = Math.min(touched, normalizedMaxValue);
                } else {
                    normalizedMaxValue = Math.max(touched, normalizedMinValue);
                }
                invalidate();
                notifyListener();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            // Other actions are still consumed, so the view keeps receiving the rest of the
            // gesture.
            default:
                return true;
        }
    }
}
