/*
 * Checks the route from the tag editor's folder menu item: it starts the material file picker, and
 * the path the picker returns starts TagEditorDetailActivity with a Song for that file. The file
 * is written and scanned first, so the Song handed to the editor carries the "Picked" title.
 */
package jn.app.mp3allinone;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jn.app.mp3allinone.host.AndroidHost;
import jn.app.mp3allinone.models.Song;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The folder item of a tool list: the picker opens, and the file it returns opens in the tool. */
@RunWith(RobolectricTestRunner.class)
public class FilePickRouteTest {

    @Test
    public void aPickedFileOpensInTheTagEditor() {
        AndroidHost.install();
        AndroidHost.grantPermissions();
        File file = AndroidHost.makeAudio(new File(Environment.getExternalStorageDirectory(), "Picked/p.mp3"), 1,
                "title=Picked");
        AndroidHost.scan(file.getPath());
        TagEditorScreen screen = Robolectric.buildActivity(TagEditorScreen.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.folder);
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());

        // receiveResult delivers the result as the screen's onActivityResult would get it, using
        // the picker intent as the request.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(FilePickerActivity.RESULT_FILE_PATH, file.getPath()));
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(TagEditorDetailActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("Picked", ((Song) editor.getParcelableExtra("Song")).title);
    }
}
