package jn.app.mp3allinone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Three bouncing bars shown while music plays. The player fades it in and out through its alpha;
 * it redraws itself only while it is visible.
 */
public class MusicVisualizer extends View {

    private static final int BARS = 3;
    private static final long FRAME_DELAY = 120;

    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MusicVisualizer(Context context) {
        this(context, null);
    }

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = getWidth() / (float) BARS;
        float gap = slot * 0.2f;
        for (int i = 0; i < BARS; i++) {
            float top = getHeight() * (0.1f + 0.8f * random.nextFloat());
            canvas.drawRect(i * slot + gap / 2, top, (i + 1) * slot - gap / 2, getHeight(), paint);
        }
        // The next frame is asked for only while the bars can be seen.
        if (getVisibility() == VISIBLE && getAlpha() > 0f) {
            postInvalidateDelayed(FRAME_DELAY);
        }
    }
}
