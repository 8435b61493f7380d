/*
 * Lets the user edit the tags and artwork of one audio file, which arrives in the launching intent
 * as a Song parcel. Once read-storage permission is held, either directly or through
 * permissionCallback, loadSongData fills the form from the Song, from a MediaStore composer query
 * and from cached album art. The gallery button opens an image chooser. Its result comes back in
 * onActivityResult, which resolves the Uri to a file path and decodes the picture into
 * albumArtBitmap. Save embeds that bitmap into the file with jaudiotagger, updates the MediaStore
 * row for the file's path, requests a media rescan and opens a preview, while Remove deletes the
 * artwork from the file's tag at once.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import jn.app.mp3allinone.artwork.AlbumArtHelper;
import jn.app.mp3allinone.listener.SongSelectionListener;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.permissions.PermissionCallback;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;

import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;

/**
 * Acts as the click listener for the save, cancel, gallery and remove buttons, and as a
 * SongSelectionListener through which another component can swap the song being edited.
 */
public class TagEditorDetailActivity extends AppCompatActivity implements View.OnClickListener ,SongSelectionListener{

    private Toolbar toolbar;
    private EditText songNameEdit, artistEdit, albumEdit, composerEdit, yearEdit, diskNoEdit, trackNoEdit;
    private TextView saveButton, cancelButton;
    private Song song;

    /**
     * Snapshot of the form text taken when Save is pressed; the save path reads these fields
     * rather than the EditTexts.
     */
    private String titleText, albumText, artistText, composerText, yearText, trackNoText, diskNoText;
    /**
     * Picture decoded in onActivityResult; while it is null, Save skips the jaudiotagger artwork
     * step and only updates MediaStore.
     */
    private Bitmap albumArtBitmap;

    /**
     * Ties the chooser started by the gallery button to its result in onActivityResult.
     */
    private static int imagePickRequestCode = 1;
    /**
     * Filesystem path resolved from the picked image Uri, and the last path segment of that path
     * with spaces turned into underscores.
     */
    private String selectedImagePath = "";
    private String selectedImageName = "";
    private ImageView albumArtImage, galleryButton, removeArtButton;

    /**
     * Base64 text of a quality-40 JPEG copy of the picked picture, filled in onActivityResult.
     */
    private String encodedAlbumArt = "";
    /**
     * Copy of song.path, set in loadSongData.
     */
    private String songFilePath;
    private AdView adView;
    private LinearLayout firstAdLayout, secondAdLayout;


    private TextView trackNoLabel, diskNoLabel;
    
    /**
     * Binds the views, ads and listeners first, then loads song data at once or defers it until
     * the permission request resolves.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_editor_screen);
        toolbar = (Toolbar) findViewById(R.id.toolbarintag);
        if(toolbar !=null)
        {
            toolbar.setTitle(getResources().getString(R.string.tageditor));
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_backdefault);
        }

        firstAdLayout = (LinearLayout) findViewById(R.id.TagEditFirstAdLayout);
        secondAdLayout = (LinearLayout) findViewById(R.id.TagEditSecondAdLayout);

        // The banner and full-screen ad are only created when a network is available; otherwise
        // adView stays null, which is why the lifecycle methods below check it.
        if (MyApplication.isNetworkAvailable(this)) {
            adView = MyApplication.createBannerAd(this);
            firstAdLayout.addView(adView);
            MyApplication.loadFullScreenAd(this);
        }

        // The toolbar's navigation arrow behaves exactly like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        songNameEdit = (EditText) findViewById(R.id.newSongName);
        artistEdit = (EditText) findViewById(R.id.ArtistNameEdit);
        albumEdit = (EditText) findViewById(R.id.AlbumName);
        composerEdit = (EditText) findViewById(R.id.ComposerName);
        yearEdit = (EditText) findViewById(R.id.Year);
        diskNoEdit = (EditText) findViewById(R.id.DiskNo);
        trackNoEdit = (EditText) findViewById(R.id.TrackNo);

        trackNoLabel = (TextView) findViewById(R.id.TrackNoLabel);
        diskNoLabel = (TextView) findViewById(R.id.DiskNoLabel);

        saveButton = (TextView) findViewById(R.id.SaveButton);
        cancelButton = (TextView) findViewById(R.id.CancelButton);
        albumArtImage = (ImageView) findViewById(R.id.AlbumartImage);
        galleryButton = (ImageView) findViewById(R.id.gallary);
        removeArtButton = (ImageView) findViewById(R.id.remove);

        // Genre list adapter whose rows get the light font after the default row is built, in both
        // the collapsed and the drop-down views.
        ArrayAdapter<String> categories = new ArrayAdapter<String>(this, R.layout.spinner_default_view, getResources().getStringArray(R.array.genre)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rowView = super.getView(position, convertView, parent);
                FontUtils.setFont(rowView, "HelveticaNeue Light.ttf");
                return rowView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View rowView = super.getDropDownView(position, convertView, parent);
                FontUtils.setFont(rowView, "HelveticaNeue Light.ttf");
                return rowView;
            }

            // The first entry is a hint and cannot be selected
            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }
        };

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        removeArtButton.setOnClickListener(this);
        // Where runtime permissions apply and read access is missing, loading waits for
        // permissionCallback; otherwise the form is filled right away, so loadSongData only runs
        // once read access is held.
        if (DeviceUtils.needsRuntimePermissions() && !PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)){
            PermissionUtils.requestPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE,permissionCallback);
        } else{
            loadSongData();
        }


        FontUtils.setFont(songNameEdit,"HelveticaNeue Light.ttf");
        FontUtils.setFont(artistEdit,"HelveticaNeue Light.ttf");
        FontUtils.setFont(albumEdit,"HelveticaNeue Light.ttf");
        FontUtils.setFont(composerEdit,"HelveticaNeue Light.ttf");
        FontUtils.setFont(yearEdit,"HelveticaNeue Light.ttf");
        FontUtils.setFont(diskNoEdit,"HelveticaNeue Light.ttf");
        FontUtils.setFont(trackNoEdit,"HelveticaNeue Light.ttf");
        FontUtils.setFont(trackNoLabel,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(diskNoLabel,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(saveButton,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(cancelButton,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
    }

    /**
     * Created as a field initializer so it already exists when onCreate passes it to
     * requestPermission; a denial closes the screen without loading anything.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public final void onPermissionGranted() {
            loadSongData();
        }

        @Override
        public final void onPermissionDenied() {
            finish();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Does nothing when the intent carries no extras; otherwise reads the "Song" parcel and copies
     * its fields into the form.
     */
    private void loadSongData(){
        if (getIntent().getExtras() != null) {
            song = getIntent().getParcelableExtra("Song");


            // Looks up the composer of the MediaStore row whose _ID equals song.id; if rows come
            // back, the last one sets the field, and a null column shows the unknown-composer
            // string instead.
            String selection = MediaStore.Audio.Media._ID + " == '" + song.id + "'";
            Cursor composerCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.COMPOSER}, selection, null, null);

            if (composerCursor != null) {
                while (composerCursor.moveToNext()) {
                    String value = composerCursor.getString(0);
                    if (value != null) {
                        composerEdit.setText(value);
                    } else {
                        composerEdit.setText(getResources().getString(R.string.unknown_composer));
                    }
                }
                composerCursor.close();
            }
            songNameEdit.setText(song.title);
            albumEdit.setText(song.album);
            artistEdit.setText(song.artist);
            // A stored year of 0 is treated as no year, so the form offers the current calendar
            // year instead.
            if (song.year == 0) {
                int year_val = Calendar.getInstance().get(Calendar.YEAR);
                yearEdit.setText(String.valueOf(year_val));
            } else {
                yearEdit.setText(""+ song.year);
            }
            trackNoEdit.setText(""+ song.track);


            songFilePath = song.path;
            // Artwork is looked up by song id and album id; when none is found the default image
            // is shown.
            Bitmap artworkBm = AlbumArtHelper.getArtworkBitmap(this, song.id, song.albumId);
            if (artworkBm != null) {
                albumArtImage.setImageBitmap(artworkBm);
            } else {
                albumArtImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_default_image));
            }

        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Restarts TagEditorScreen with CLEAR_TOP, so an existing instance in the task is
            // brought forward and the activities above it are closed.
            case android.R.id.home: {
                Intent in = new Intent(this, TagEditorScreen.class);
                in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
                break;
            }

            case R.id.SaveButton: {
                // All form values are read before any file work, so the MediaStore step below sees
                // what the user typed, even if the artwork write fails.
                titleText = songNameEdit.getText().toString();
                albumText = albumEdit.getText().toString();
                artistText = artistEdit.getText().toString();
                composerText = composerEdit.getText().toString();
                yearText = yearEdit.getText().toString();
                trackNoText = trackNoEdit.getText().toString();
                diskNoText = diskNoEdit.getText().toString();

                // Write the picked picture into the file's tag as artwork
                if (albumArtBitmap != null) {
                    // Puts jaudiotagger's shared options into Android mode before the file is
                    // read.
                    TagOptionSingleton.getInstance().setAndroid(true);
                    try {
                        // A file with no tag gets a new ID3v24Tag, so artwork can still be added.
                        org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(new File(song.path));
                        Tag tag = audioFile.getTag();
                        if (tag == null) {
                            tag = new ID3v24Tag();
                        }

                        
                        if (tag == null) {
                            Toast.makeText(this,getResources().getString(R.string.op_not_perform), Toast.LENGTH_LONG).show();
                        } else {

                            org.jaudiotagger.tag.datatype.Artwork artwork = new org.jaudiotagger.tag.datatype.Artwork();
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();

                            // The artwork is encoded as full-quality JPEG, and the MIME type is
                            // then taken from the bytes' signature rather than assumed.
                            albumArtBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                            byte[] artworkBytes = stream.toByteArray();

                            artwork.setBinaryData(artworkBytes);
                            artwork.setMimeType(org.jaudiotagger.tag.id3.valuepair.ImageFormats.getMimeTypeForBinarySignature(artworkBytes));
                            artwork.setDescription("");
                            artwork.setPictureType(org.jaudiotagger.tag.reference.PictureTypes.DEFAULT_ID);

                            // Existing artwork fields are deleted first, so the written tag holds
                            // only the newly picked picture.
                            if (tag.getArtworkList() != null && tag.getArtworkList().size() > 0)
                                tag.deleteArtworkField();
                            // If setField throws, the tag is replaced by a fresh ID3v24Tag holding
                            // only the artwork, so the other fields of the old tag are not part of
                            // what gets written.
                            try {
                                tag.setField(artwork);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Fall back to a fresh tag when the existing one rejects the artwork
                                tag = new ID3v24Tag();
                                try {
                                    tag.setField(artwork);
                                } catch (Exception ep) {
                                    ep.printStackTrace();
                                }
                            }
                            // Writes the tag to the file on disk before MediaStore is updated
                            // below.
                            audioFile.setTag(tag);
                            org.jaudiotagger.audio.AudioFileIO.write(audioFile);
                            
                            // The cached art for the album is dropped and refreshed only for a
                            // non-negative albumId, so the next lookup reads the new picture.
                            if (song.albumId > -1) {
                                AlbumArtHelper.removeFromCache(this, song.albumId);
                                AlbumArtHelper.refreshArtwork();
                            }


                        }
                    }
                    catch (org.jaudiotagger.audio.exceptions.CannotReadException er) {
                        Toast.makeText(this,getResources().getString(R.string.op_not_perform), Toast.LENGTH_LONG).show();
                        er.printStackTrace();
                    }
                    catch (IOException e) {
                        Toast.makeText(this,getResources().getString(R.string.op_not_perform), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    catch (TagException e) {
                        Toast.makeText(this,getResources().getString(R.string.op_not_perform), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    catch (ReadOnlyFileException e) {
                        Toast.makeText(this,getResources().getString(R.string.op_not_perform), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    catch (InvalidAudioFrameException e) {
                        Toast.makeText(this,getResources().getString(R.string.op_not_perform), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    catch (CannotWriteException e) {
                        Toast.makeText(this,getResources().getString(R.string.op_not_perform), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    catch (IllegalArgumentException e) {
                        Toast.makeText(this,getResources().getString(R.string.op_not_perform), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }


                String title = titleText;
                String album = albumText;
                String artist = artistText;
                String composer = composerText;
                String year = yearText;
                String track = trackNoText;

                  ContentResolver cr = getContentResolver();
                  ContentValues values = new ContentValues();

                  int year_val = Calendar.getInstance().get(Calendar.YEAR);
                  long currentTime = System.currentTimeMillis();

                  // An empty title falls back to song.title, so the row never gets a blank title;
                  // DISPLAY_NAME is set to the same text.
                  if (TextUtils.isEmpty(title)) {
                  title = song.title;
                  }
                  values.put(MediaStore.Audio.AudioColumns.TITLE, title);
                  values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
                  // DATE_ADDED is stored in seconds: 1,700,000,000,500 ms becomes 1,700,000,000.
                  values.put(MediaStore.Audio.AudioColumns.DATE_ADDED, (int) (currentTime / 1000));
                  // The MIME type is always set to audio/mpeg and IS_MUSIC to true, whatever the
                  // file's real format.
                  values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/mpeg");
                  values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

                  // Empty fields are left out of values, so those columns keep what MediaStore
                  // already holds.
                  if (!TextUtils.isEmpty(artist)) {
                  values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
                  }

                  // "1999" is stored as 1999; a non-numeric entry such as "abc" makes parseInt
                  // throw, and the current year is stored instead.
                  if (!TextUtils.isEmpty(year)) {
                  try {
                  int year_int = Integer.parseInt(year);
                  values.put(MediaStore.Audio.AudioColumns.YEAR, year_int);
                  } catch (NumberFormatException es) {
                     es.printStackTrace();
                  values.put(MediaStore.Audio.AudioColumns.YEAR, year_val);
                  }
                  }

                  if (!TextUtils.isEmpty(composer)) {
                  values.put(MediaStore.Audio.AudioColumns.COMPOSER, composer);
                  }

                  if (!TextUtils.isEmpty(album)) {
                  values.put(MediaStore.Audio.AudioColumns.ALBUM, album);
                  }

                  // A non-numeric track entry is skipped, leaving the stored track number
                  // unchanged.
                  if (!TextUtils.isEmpty(track)) {
                  try {
                  int track_val = Integer.parseInt(track);
                  values.put(MediaStore.Audio.AudioColumns.TRACK, track_val);
                  } catch (NumberFormatException es) {
                     es.printStackTrace();
                  }
                  }

                values.put(MediaStore.Audio.AudioColumns.DURATION, song.duration);


                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // The row is matched by its DATA column, the file path, not by song.id, so every
                // row with that path is updated.
                cr.update(uri, values, MediaStore.MediaColumns.DATA + "=?", new String[]{song.path});
                // Asks the media scanner to read the file again, so the tags written above reach
                // the media database.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(song.path))));

                songNameEdit.getText().toString();
                albumEdit.setText("");
                artistEdit.setText("");
                composerEdit.setText("");
                yearEdit.setText("");
                trackNoEdit.setText("");

                // The preview gets the file path under "newsonguri", and this activity finishes,
                // so going back does not return to the emptied form.
                Intent previewIntent = new Intent(TagEditorDetailActivity.this,SongPreviewActivity.class);
                previewIntent.putExtra("newsonguri",song.path);
                startActivity(previewIntent);
                finish();
                break;
            }

            case R.id.CancelButton: {
                finish();
                break;
            }
            case R.id.gallary:
                // Opens a chooser for any app that can return an image; the pick comes back in
                // onActivityResult with imagePickRequestCode, and if no app can handle it the
                // exception is only logged.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                try {

                    startActivityForResult(
                            Intent.createChooser(intent,
                                    getResources()
                                            .getString(R.string.select_pic)),
                            imagePickRequestCode);
                } catch (android.content.ActivityNotFoundException ex) {
                    Log.d("NOT FOUND", "ECXEPTION" + ex);

                }
                break;
            case R.id.remove:
                // Reads the file, clears the artwork on screen, deletes any artwork fields and
                // writes the file back; albumArtBitmap is left as it is, and only Save reads it.
                try {

                    org.jaudiotagger.audio.AudioFile audioFile = org.jaudiotagger.audio.AudioFileIO.read(new File(song.path));
                    Tag tag = audioFile.getTag();
                    // A file with no tag is left untouched and a toast with fixed text is shown;
                    // read and write failures below are only printed.
                    if (tag != null) {


                        albumArtImage.setImageBitmap(null);

                        if (tag.getArtworkList() != null && tag.getArtworkList().size() > 0)
                            tag.deleteArtworkField();
                        org.jaudiotagger.audio.AudioFileIO.write(audioFile);

                        // Same cache invalidation as after saving artwork, so lists stop showing
                        // the deleted picture.
                        if (song.albumId > -1) {
                            AlbumArtHelper.removeFromCache(this, song.albumId);
                            AlbumArtHelper.refreshArtwork();
                        }
                    } else {
                        Toast.makeText(this,"Operation can not performed.",
                                Toast.LENGTH_LONG).show();
                    }

                } catch (org.jaudiotagger.audio.exceptions.CannotReadException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (TagException e) {
                    e.printStackTrace();
                } catch (ReadOnlyFileException e) {
                    e.printStackTrace();
                } catch (InvalidAudioFrameException e) {
                    e.printStackTrace();
                } catch (CannotWriteException e) {
                    e.printStackTrace();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }

    }

    /**
     * The ad is resumed and paused along with the activity, but only when it was created in
     * onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Releases the banner, when one exists, after the activity itself is torn down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }


    /**
     * Returns the _data column of the first row the query yields, or null when the query gives no
     * cursor or no rows; the finally block closes the cursor on every path, including when
     * getColumnIndexOrThrow throws.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null) return null;
            if (!cursor.moveToFirst()) return null;
            int column_index = cursor.getColumnIndexOrThrow(column);
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){

        String documentId = "";
        try {
            if (requestCode == imagePickRequestCode
                    && resultCode == RESULT_OK && data != null) {
                Uri originalUri = data.getData();
                String path = null;
                boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
                if (isKitKat && DocumentsContract.isDocumentUri(TagEditorDetailActivity.this, data.getData())) {

                    // An id such as "primary:Pictures/a.jpg" splits into "primary" and
                    // "Pictures/a.jpg" and becomes that path under the external storage directory;
                    // ids of other volumes leave path null.
                    if ("com.android.externalstorage.documents".equals(originalUri.getAuthority())) {
                        documentId = DocumentsContract.getDocumentId(originalUri);
                        String[] split = documentId.split(":");
                        String type = split[0];

                        if ("primary".equalsIgnoreCase(type)) {
                            path = Environment.getExternalStorageDirectory() + "/" + split[1];
                        }
                    } else if ("com.android.providers.downloads.documents".equals(originalUri.getAuthority())) {
                        // The document id is parsed as a number and appended to the public
                        // downloads URI, whose _data column gives the path; a non-numeric id
                        // throws and is swallowed by the outer catch.
                        documentId = DocumentsContract.getDocumentId(originalUri);
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                        path = getDataColumn(this, contentUri, null, null);
                    } else if ("com.android.providers.media.documents".equals(originalUri.getAuthority())) {
                        // An id such as "image:42" selects the Images table and queries _id=? with
                        // "42"; the video and audio prefixes pick their own tables.
                        documentId = DocumentsContract.getDocumentId(originalUri);
                        String[] split = documentId.split(":");
                        String type = split[0];

                        Uri contentUri = null;
                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }

                        String selection = "_id=?";
                        String[] selectionArgs = new String[] { split[1] };

                        path = getDataColumn(this, contentUri, selection, selectionArgs);
                    }
                } else if ("content".equalsIgnoreCase(originalUri.getScheme())) {

                    // For this photos authority the last path segment is used as the path; any
                    // other content Uri is looked up through its _data column.
                    if ("com.google.android.apps.photos.content".equals(originalUri.getAuthority()))
                        path = originalUri.getLastPathSegment();
                    else
                        path = getDataColumn(this, originalUri, null, null);
                } else if ("file".equalsIgnoreCase(originalUri.getScheme())) {
                    // A file Uri already carries its path.
                    path = originalUri.getPath();
                }


                // When no path was resolved, split throws, and the outer catch ends handling with
                // the earlier picture kept.
                selectedImagePath =path;
                String parts[] = selectedImagePath.split("/");
                // For example "/storage/x/My Pic.jpg" gives the name "My_Pic.jpg".
                selectedImageName = parts[parts.length - 1];
                selectedImageName = selectedImageName.replaceAll(" ", "_");


                if (selectedImagePath != null && selectedImageName != null)
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Asks the decoder to subsample by 3 in each dimension, so large photos take
                    // less memory.
                    options.inSampleSize = 3;
                    // decodeFile returns null for a file it cannot decode; the compress call then
                    // throws, and the outer catch drops the pick.
                    Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
                    albumArtBitmap = bitmap;

                    // Keep a compressed copy of the picture encoded as Base64
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
                    byte[] imageBytes = baos.toByteArray();


                    encodedAlbumArt = Base64.encodeToString(imageBytes,	Base64.DEFAULT);

                    albumArtImage.setImageBitmap(bitmap);

                }

            }

        }
        catch(Exception err)
        {
            // A picture that cannot be resolved or decoded is ignored
        }
    }

    @Override
    public final void onSongSelected(Song selectedSong, int position) {
        song = selectedSong;
    }

}
