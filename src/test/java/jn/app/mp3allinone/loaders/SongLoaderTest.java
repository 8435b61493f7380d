/*
 * Checks under Robolectric that SongLoader.getSongFromPath, given a path that no media-store row
 * holds, returns a song whose id is -1.
 */
package jn.app.mp3allinone.loaders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jn.app.mp3allinone.host.AndroidHost;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SongLoaderTest {

    @Test
    public void aPathTheStoreDoesNotKnowGivesAnEmptySong() {
        // Registers the host media provider first, so the lookup runs against an empty store.
        AndroidHost.install();
        assertEquals(-1, SongLoader.getSongFromPath("/sdcard/Music/x.mp3", RuntimeEnvironment.getApplication()).id);
    }
}
