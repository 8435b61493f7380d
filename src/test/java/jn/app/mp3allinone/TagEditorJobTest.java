/*
 * Exercises the tag editor against real MP3 files that setUp writes and registers with the media
 * store: Old by Ann with album, composer, year and track, and Other by Bob with only a title and
 * artist. openEditor() builds the list screen, taps its first row and builds the detail activity
 * from the intent that tap started. The tests then check the loaded fields, a cover picked from
 * the gallery, removing a cover, a save with non-numeric year and track, and the list's search.
 * Results are read back from the file's tag with jaudiotagger and from the MediaStore row whose
 * _data equals the song's path.
 */
package jn.app.mp3allinone;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import jn.app.mp3allinone.host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagEditorJobTest {

    /**
     * Path of Old, used both to edit the file and to find its MediaStore row.
     */
    private File song;

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.grantPermissions();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        song = AndroidHost.makeAudio(new File(music, "old.mp3"), 1, "title=Old", "artist=Ann",
                "album=First", "composer=Carl", "date=2001", "track=3");
        AndroidHost.scan(song.getPath());
        AndroidHost.scan(AndroidHost.makeAudio(new File(music, "other.mp3"), 1, "title=Other", "artist=Bob").getPath());
    }

    /** Opens the editor of the first listed song (Old) from the tag editor's list. */
    private TagEditorDetailActivity openEditor() {
        TagEditorScreen screen = Robolectric.buildActivity(TagEditorScreen.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.DialogSongListView);
        // Idling binds the list's rows; before that, findViewHolderForAdapterPosition(0) has no
        // holder to return.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return Robolectric.buildActivity(TagEditorDetailActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static Tag tag() throws Exception {
        // Reads the tag fresh from disk on each call, so it shows what the editor wrote.
        return AudioFileIO.read(new File(Environment.getExternalStorageDirectory(), "Music/old.mp3")).getTag();
    }

    private String column(String name) {
        // Selects one column of the row matched by path; the assertion fails the test if the song
        // has no row.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{name}, "_data=?", new String[]{song.getPath()}, null);
        assertTrue(c.moveToFirst());
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void savesTheChosenCoverIntoTheFileAndTheTitleIntoMediaStore() throws Exception {
        TagEditorDetailActivity editor = openEditor();
        assertEquals("Old", text(editor, R.id.newSongName));
        assertEquals("Ann", text(editor, R.id.ArtistNameEdit));
        assertEquals("First", text(editor, R.id.AlbumName));
        assertEquals("Carl", text(editor, R.id.ComposerName));
        assertEquals("2001", text(editor, R.id.Year));
        assertEquals("3", text(editor, R.id.TrackNo));

        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/cover.jpg");
        picture.getParentFile().mkdirs();
        // A 60 by 60 red bitmap written as JPEG at quality 90 gives a real image file for the
        // gallery result.
        Bitmap red = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picture);
        red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        editor.findViewById(R.id.gallary).performClick();
        // The gallery click starts a pick for a result; receiveResult answers that same request
        // with RESULT_OK and the picture's file URI.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ((EditText) editor.findViewById(R.id.newSongName)).setText("New");
        editor.findViewById(R.id.SaveButton).performClick();

        // After saving, the editor starts the next screen with the song's path in the newsonguri
        // extra.
        assertEquals(song.getPath(), shadowOf(editor).getNextStartedActivity().getStringExtra("newsonguri"));
        Artwork cover = tag().getFirstArtwork();
        assertEquals("image/jpeg", cover.getMimeType());
        // More than 100 bytes means the picture itself was embedded, not an empty artwork entry.
        assertTrue(cover.getBinaryData().length > 100);
        // The new title reaches the MediaStore row as well as the file.
        assertEquals("New", column("title"));
    }

    @Test
    public void removeCoverLeavesTheFileWithoutOne() throws Exception {
        AudioFile file = AudioFileIO.read(song);
        Artwork art = new Artwork();
        // An eight-byte artwork marked image/jpeg is written first, so the file holds exactly one
        // cover to remove.
        art.setBinaryData(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0, 0, 0});
        art.setMimeType("image/jpeg");
        file.getTag().setField(art);
        AudioFileIO.write(file);
        assertEquals(1, tag().getArtworkList().size());

        // The remove click alone rewrites the file; no save is pressed.
        openEditor().findViewById(R.id.remove).performClick();
        assertEquals(0, tag().getArtworkList().size());
    }

    @Test
    public void nonNumericYearAndTrackDoNotStopTheSave() {
        TagEditorDetailActivity editor = openEditor();
        ((EditText) editor.findViewById(R.id.Year)).setText("soon");
        ((EditText) editor.findViewById(R.id.TrackNo)).setText("x");
        editor.findViewById(R.id.SaveButton).performClick();
        // The save still completes and finishes the editor despite the unparsable fields.
        assertTrue(editor.isFinishing());
        // Year "soon" is replaced by the current calendar year, while track "x" leaves the old
        // track 3 in place.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), column("year"));
        assertEquals("3", column("track"));
    }

    @Test
    public void searchFiltersByArtistAndShowsNothingWithoutAMatch() {
        TagEditorScreen screen = Robolectric.buildActivity(TagEditorScreen.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.DialogSongListView);
        // Lowercase "bo" still matches the artist Bob, so the filter ignores case; no field of Old
        // contains it.
        screen.filterSongs("bo");
        assertEquals(1, list.getAdapter().getItemCount());
        screen.filterSongs("nobody");
        assertEquals(0, list.getAdapter().getItemCount());
        // A lone space counts as no filter and lists both songs again.
        screen.filterSongs(" ");
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
