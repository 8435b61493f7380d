/*
 * Keeps a progress clamped to 1..19 and turns each step into an angle through angleOf, which
 * onDraw and onTouchEvent both use, so the dots drawn and the step picked by touch line up.
 * setProgress only stores the value and redraws; the listener hears only about changes made by
 * touch. The knob is drawn in the space left above a strip kept for the label.
 */
package jn.app.mp3allinone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round knob with 19 steps (progress 1..19) for the bass boost and 3D (reverb) strength. A ring of
 * dots shows the steps: trackPaint draws the dots above the progress, progressPaint the dots up to
 * it and the knob's pointer. Turning it by touch calls the ProgressListener.
 */
public class AnalogController extends View {

    public interface ProgressListener {
        void onProgressChanged(int progress);
    }

    private static final int MIN = 1;
    private static final int MAX = 19;
    // The dots sweep 270 degrees, from lower left (225 degrees clockwise from the top) round to lower right.
    private static final float START_ANGLE = -135;
    private static final float SWEEP = 270;

    /**
     * Callers may recolour these paints; onDraw reads them on every draw, and progressPaint's
     * stroke width sets the pointer's thickness.
     */
    public Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress = MIN;
    private String label = "";
    private ProgressListener listener;

    public AnalogController(Context context) {
        this(context, null);
    }

    public AnalogController(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.GRAY);
        progressPaint.setColor(Color.parseColor("#FF8F00"));
        progressPaint.setStrokeWidth(3 * density);
        knobPaint.setColor(Color.parseColor("#1B3A5C"));
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(14 * density);
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Out-of-range values are clamped (0 becomes 1, 25 becomes 19), and the listener is not
     * called.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(MIN, Math.min(MAX, progress));
        invalidate();
    }

    public void setOnProgressChangedListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Step 1 gives -135, step 10 gives 0 (straight up) and step 19 gives 135, which is 15 degrees
     * per step.
     */
    private float angleOf(int step) {
        return START_ANGLE + SWEEP * (step - MIN) / (MAX - MIN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        // A strip 1.5 text heights tall at the bottom holds the label; the circle is centred in
        // the space above it and sized to that space's shorter side.
        float labelSpace = labelPaint.getTextSize() * 1.5f;
        float cy = (getHeight() - labelSpace) / 2f;
        float radius = Math.min(getWidth(), getHeight() - labelSpace) / 2f;
        float dot = radius * 0.06f;
        for (int step = MIN; step <= MAX; step++) {
            double angle = Math.toRadians(angleOf(step));
            // Sin for x and minus cos for y turn a clockwise-from-top angle into screen
            // coordinates, whose y grows downward.
            float x = cx + (float) (Math.sin(angle) * radius * 0.85f);
            float y = cy - (float) (Math.cos(angle) * radius * 0.85f);
            canvas.drawCircle(x, y, dot, step <= progress ? progressPaint : trackPaint);
        }
        float knob = radius * 0.6f;
        canvas.drawCircle(cx, cy, knob, knobPaint);
        double angle = Math.toRadians(angleOf(progress));
        // The pointer runs from 40% to 90% of the knob's radius along the current step's angle.
        canvas.drawLine(cx + (float) (Math.sin(angle) * knob * 0.4f), cy - (float) (Math.cos(angle) * knob * 0.4f),
                cx + (float) (Math.sin(angle) * knob * 0.9f), cy - (float) (Math.cos(angle) * knob * 0.9f), progressPaint);
        canvas.drawText(label, cx, getHeight() - labelPaint.getTextSize() * 0.4f, labelPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Other actions are still consumed, so the gesture stays with this view.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        // Keeps a scrolling parent from taking over the drag.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        float labelSpace = labelPaint.getTextSize() * 1.5f;
        // Angle of the finger clockwise from the top, -180..180; the step whose dot is nearest wins.
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, (getHeight() - labelSpace) / 2f - event.getY()));
        // A finger straight up (0) gives 135*18/270 = 9, so step 10. In the bottom gap, 180 gives
        // 21 and -180 gives -3, and clamping snaps these to 19 or 1 depending on the side.
        int step = (int) Math.round((angle - START_ANGLE) * (MAX - MIN) / SWEEP) + MIN;
        step = Math.max(MIN, Math.min(MAX, step));
        // Only a change of step redraws and notifies, so moving within one step calls nothing.
        if (step != progress) {
            progress = step;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(progress);
            }
        }
        return true;
    }
}
