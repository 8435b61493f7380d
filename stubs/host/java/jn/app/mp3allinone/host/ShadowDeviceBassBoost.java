package jn.app.mp3allinone.host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * Stands in for a device's bass boost effect (Robolectric has none of its own): strength is
 * supported and reads 0 until set, then as set (0..1000). What is set is kept by ShadowAudioEffect.
 * Applied through robolectric.properties (shadows=).
 */
@Implements(BassBoost.class)
public class ShadowDeviceBassBoost extends ShadowAudioEffect {

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        switch (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0)) {
            case BassBoost.PARAM_STRENGTH_SUPPORTED:
                return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(1)));
            case BassBoost.PARAM_STRENGTH:
                return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
            default:
                return Optional.empty();
        }
    }
}
