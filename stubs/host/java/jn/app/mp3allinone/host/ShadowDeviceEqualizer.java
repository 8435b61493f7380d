package jn.app.mp3allinone.host;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for a device's equalizer effect (Robolectric's own shadow answers only the band and
 * preset counts): 5 bands at 60, 230, 910, 3600 and 14000 Hz, levels -1500..1500 mB (0 until set),
 * presets Normal, Rock, Jazz and Pop; a preset sets the band levels, a band level makes the preset
 * custom (-1). As on a device, every Equalizer on one audio session shares one effect (levels,
 * preset, on/off), which goes with the release of the last one. Answers the framework's parameter
 * protocol, so the real Equalizer code runs on it.
 * Applied through robolectric.properties (shadows=).
 */
@Implements(Equalizer.class)
public class ShadowDeviceEqualizer extends ShadowEqualizer {

    private static final int PARAM_PROPERTIES = 9; // private in Equalizer
    private static final int[] CENTER_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESET_NAMES = {"Normal", "Rock", "Jazz", "Pop"};
    private static final short[][] PRESET_LEVELS = {
            {0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}, {400, 200, -200, 200, 500},
            {-100, 200, 500, 100, -200}};

    /** The effect of each audio session. */
    private static final Map<Integer, Effect> EFFECTS = new HashMap<>();

    private static final class Effect {
        final short[] levels = new short[CENTER_MILLIHERTZ.length];
        short preset = -1;
        boolean enabled;
        /** The Equalizers on the session not yet released. */
        int holders;
    }

    @RealObject
    private Equalizer realEqualizer;
    /** The audio session this Equalizer is on (SDK 35's native_setup, which would say it, is not shadowed). */
    private int session;
    private Effect effect;

    @Implementation
    protected void __constructor__(int priority, int audioSession) {
        session = audioSession;
        effect = EFFECTS.computeIfAbsent(audioSession, key -> new Effect());
        effect.holders++;
        Shadow.invokeConstructor(Equalizer.class, realEqualizer,
                ClassParameter.from(int.class, priority), ClassParameter.from(int.class, audioSession));
    }

    @Implementation
    @Override
    protected int native_setEnabled(boolean enabled) {
        effect.enabled = enabled;
        return 0;
    }

    @Implementation
    @Override
    protected boolean native_getEnabled() {
        return effect.enabled;
    }

    @Implementation
    @Override
    protected void native_release() {
        super.native_release();
        if (--effect.holders == 0) {
            EFFECTS.remove(session);
        }
    }

    @Implementation
    @Override
    protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
        ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
        int arg = psize >= 8 ? p.getInt(4) : 0;
        short[] levels = effect.levels;
        switch (p.getInt(0)) {
            case Equalizer.PARAM_NUM_BANDS:
                v.putShort((short) levels.length);
                return 2;
            case Equalizer.PARAM_LEVEL_RANGE:
                v.putShort((short) -1500).putShort((short) 1500);
                return 4;
            case Equalizer.PARAM_BAND_LEVEL:
                v.putShort(levels[arg]);
                return 2;
            case Equalizer.PARAM_CENTER_FREQ:
                v.putInt(CENTER_MILLIHERTZ[arg]);
                return 4;
            case Equalizer.PARAM_CURRENT_PRESET:
                v.putShort(effect.preset);
                return 2;
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                v.putShort((short) PRESET_NAMES.length);
                return 2;
            case Equalizer.PARAM_GET_PRESET_NAME:
                byte[] name = PRESET_NAMES[arg].getBytes(StandardCharsets.ISO_8859_1);
                v.put(name).put((byte) 0);
                return name.length + 1;
            case PARAM_PROPERTIES:
                v.putShort(effect.preset).putShort((short) levels.length);
                for (short level : levels) {
                    v.putShort(level);
                }
                return 4 + 2 * levels.length;
            default:
                return super.native_getParameter(psize, param, vsize, value);
        }
    }

    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
        ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
        short[] levels = effect.levels;
        switch (p.getInt(0)) {
            case Equalizer.PARAM_BAND_LEVEL:
                levels[p.getInt(4)] = v.getShort(0);
                effect.preset = -1;
                return 0;
            case Equalizer.PARAM_CURRENT_PRESET:
                usePreset(v.getShort(0));
                return 0;
            case PARAM_PROPERTIES:
                for (int i = 0; i < levels.length; i++) {
                    levels[i] = v.getShort(4 + 2 * i);
                }
                usePreset(v.getShort(0));
                return 0;
            default:
                return super.native_setParameter(psize, param, vsize, value);
        }
    }

    private void usePreset(short id) {
        if (id >= 0) {
            System.arraycopy(PRESET_LEVELS[id], 0, effect.levels, 0, CENTER_MILLIHERTZ.length);
        }
        effect.preset = id;
    }
}
