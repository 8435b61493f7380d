package jn.app.mp3allinone.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jn.app.mp3allinone.listener.OnRangeChangeListener;

/** The omitter's range: Long values within the song, the start never past the end. */
@RunWith(RobolectricTestRunner.class)
public class CrystalRangeSeekbarTest {

    @Test
    public void applyKeepsRangeInsideSongAndOrdered() {
        CrystalRangeSeekbar bar = new CrystalRangeSeekbar(RuntimeEnvironment.getApplication());
        bar.setMinValue(0f);
        bar.absoluteMaxValue = bar.maxValue = 9000;
        final Number[] heard = new Number[2];
        bar.setOnRangeSeekbarChangeListener(new OnRangeChangeListener() {
            @Override
            public void onRangeChanged(Number min, Number max) {
                heard[0] = min;
                heard[1] = max;
            }
        });
        assertEquals(Long.valueOf(9000), bar.getSelectedMaxValue());

        bar.setMinStartValue(2000L).setMaxStartValue(10000L).apply();
        assertEquals(Long.valueOf(2000), heard[0]);
        assertEquals(Long.valueOf(9000), heard[1]);

        bar.setMaxStartValue(1000L).setMinStartValue(3000L).apply();
        assertEquals(Long.valueOf(1000), bar.getSelectedMinValue());
        assertEquals(Long.valueOf(1000), bar.getSelectedMaxValue());
    }
}
