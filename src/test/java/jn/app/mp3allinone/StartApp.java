/*
 * Boots the app the way a launch would and reports where it ends, rather than asserting anything.
 * Media from the optional -Dmedia folder is copied into external Music and scanned; the launcher
 * activity found by the package manager is built; the main looper advances three seconds; and each
 * activity started after that is built in turn until none is queued. The last screen's visible
 * labels are printed, and its decor view is drawn into a PNG, which the native graphics mode makes
 * into real pixels.
 */
package jn.app.mp3allinone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import jn.app.mp3allinone.host.AndroidHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, under Robolectric with the host's part from stubs/: grants the permissions,
 * copies the audio and video files of the folder named by -Dmedia=DIR into external storage and scans them, starts
 * the launcher activity, lets the splash delay pass, prints the screen reached with its labels and saves a PNG of
 * it as target/start.png. Run: mvn -B test -Dtest=StartApp -Dmedia=DIR
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost.install();
        AndroidHost.grantPermissions();
        String media = System.getProperty("media");
        // listFiles() returns null when the path is not a readable folder, so a missing or wrong
        // -Dmedia just skips the copying.
        File[] files = media == null ? null : new File(media).listFiles();
        if (files != null) {
            File music = new File(Environment.getExternalStorageDirectory(), "Music");
            music.mkdirs();
            for (File file : files) {
                // Case-insensitive extension match; a file such as song.MP3 is copied, while
                // cover.jpg is skipped.
                if (file.getName().matches("(?i).*\\.(mp3|wav|aac|m4a|ogg|flac|wma|mp4|3gp|mkv|webm|avi)")) {
                    File copy = new File(music, file.getName());
                    // Files.copy without options throws if Music already holds a file of that
                    // name.
                    Files.copy(file.toPath(), copy.toPath());
                    AndroidHost.scan(copy.getPath());
                }
            }
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs the main looper tasks due within three seconds, which lets the splash delay fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next;
        // Each built activity may start another; the loop follows the chain and stops when no
        // started activity is left in the queue.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printLabels(root);
        // Width and height come from the layout pass that setup() ran on the final screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped along with its whole subtree, and
     * empty texts print nothing.
     */
    private static void printLabels(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printLabels(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
