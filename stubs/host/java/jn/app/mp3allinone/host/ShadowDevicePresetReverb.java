package jn.app.mp3allinone.host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.PresetReverb;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * Stands in for a device's preset reverb effect (Robolectric has none of its own): the preset
 * reads 0 (none) until set, then as set. What is set is kept by ShadowAudioEffect.
 * Applied through robolectric.properties (shadows=).
 */
@Implements(PresetReverb.class)
public class ShadowDevicePresetReverb extends ShadowAudioEffect {

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        return parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == PresetReverb.PARAM_PRESET
                ? Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)))
                : Optional.<ByteBuffer>empty();
    }
}
