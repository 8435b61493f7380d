package jn.app.mp3allinone.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stands in for a device's AudioManager.adjustVolume (Robolectric's does nothing): while music
 * plays, a device moves the music stream one step, as the hardware volume keys do.
 * Applied through robolectric.properties (shadows=).
 */
@Implements(AudioManager.class)
public class ShadowDeviceAudioManager extends ShadowAudioManager {

    @Implementation
    protected void adjustVolume(int direction, int flags) {
        adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags);
    }
}
