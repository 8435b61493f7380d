package jn.app.mp3allinone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Scanner;

/** Drives the tool screens' ffmpeg work to its end under Robolectric and reads the results. */
final class ToolRun {

    private ToolRun() {
    }

    /** Idles the main looper until no ffmpeg command runs and its callbacks have been delivered. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (FFmpeg.getInstance(null).isFFmpegCommandRunning() && System.currentTimeMillis() < end);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the first row of the screen's list; the dialog that opens. */
    static Dialog tapFirstRow(Activity screen, int listId) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = screen.findViewById(listId);
        list.getChildAt(0).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** ffprobe's answer for the entries, e.g. "format=duration", as "value|value|...". */
    static String probe(File file, String entries) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "compact=p=0:nk=1", file.getPath()).start();
        return new Scanner(process.getInputStream()).useDelimiter("\\A").next().trim();
    }

    static double seconds(File file) throws Exception {
        return Double.parseDouble(probe(file, "format=duration"));
    }

    static boolean inMediaStore(String path) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " = ?",
                new String[]{path}, null);
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }
}
