/*
 * Shows the device's videos from MediaStore in a fast-scroll list, loaded on a background
 * AsyncTask once read-storage access is available. The user can re-sort the list, filter it by
 * title, or pick an .mp4 file from storage. Tapping a video or picking a file opens a dialog that
 * asks for an output name and audio format, then starts Extracting_NowActivity with the video's
 * path and duration. Every load or filter ends in showVideos, which swaps in a new VideoAdapter
 * wired back to this activity. The sort items store an ORDER BY string through AppContextHelper
 * before reloading, and the static query lets a search carry over into a later instance's menu.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.nbsp.materialfilepicker.MaterialFilePicker;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jn.app.mp3allinone.adapters.VideoAdapter;
import jn.app.mp3allinone.loaders.VideoRepository;
import jn.app.mp3allinone.listener.VideoClickListener;
import jn.app.mp3allinone.models.Video;
import jn.app.mp3allinone.permissions.PermissionCallback;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.AdHelper;
import jn.app.mp3allinone.utils.AppContextHelper;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;
import jn.app.mp3allinone.utils.ListSpacing;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.view.DividerItemDecoration;

public class VideoListActivity extends AppCompatActivity implements VideoClickListener {
    /**
     * Replaced as a whole by each VideoLoadTask on its background thread and read back in
     * onPostExecute on the main thread.
     */
    ArrayList<Video> videos = new ArrayList<>();
    private FastScrollRecyclerView recyclerView;
    private VideoAdapter adapter;
    private Toolbar toolbar;
    /**
     * Static, so the last search text outlives this instance; only the home button clears it.
     */
    private static String query = null;
    private SearchView searchView;
    private AppContextHelper sorter;
    AdView adView;
    LinearLayout adLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.showSecondFullScreenAd();
        setContentView(R.layout.activity_video_list);
        sorter = AppContextHelper.getInstance(this);
        // The list view is set up before any load starts, so showVideos has a view to attach its
        // adapter to whenever a load finishes.
        recyclerView =  findViewById(R.id.DialogSongListView);
        recyclerView.setLayoutManager(new LinearLayoutManager(VideoListActivity.this));
        recyclerView.addItemDecoration(new DividerItemDecoration(ListSpacing.spacing));
        recyclerView.addOnItemTouchListener(new ListTouchListener(VideoListActivity.this));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getSupportActionBar is used only after setSupportActionBar has installed the toolbar.
        if (toolbar != null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getString(R.string.video_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        adLayout = findViewById(R.id.TagEdiFirstAdLayout);
        // Without a network no banner is made and adView stays null, which the resume, pause and
        // destroy methods check for.
        if (MyApplication.isNetworkAvailable(this)) {
            adView = MyApplication.createBannerAd(this);
            adLayout.addView(adView);
        }

        // Only read access is needed here. Loading starts at once when access is held or no
        // runtime check applies; otherwise it starts after permissionCallback reports a grant, and
        // a denial closes the screen.
        if (DeviceUtils.needsRuntimePermissions()) {
            if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                loadVideos();
            } else {
                PermissionUtils.requestPermission(VideoListActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
            }
        }
        else {
            loadVideos();
        }
        // A full-screen ad is preloaded only when AdHelper.canShowAds returns true.
        if (AdHelper.canShowAds(this)) {
            MyApplication.loadFullScreenAd(this);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    private final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override public void onPermissionGranted() {
            loadVideos();
        }

        @Override public void onPermissionDenied() { finish(); }
    };

    /**
     * An AsyncTask instance can run only once, so every load creates a new task. doInBackground
     * ignores the empty-string argument.
     */
    private void loadVideos() {
        new VideoLoadTask().execute("");}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_sort_by, menu);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                filterVideos(s);
                searchView.clearFocus();
                return true;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                filterVideos(s);
                return true;
            }
        });

        // setQuery with submit set to true fires the listener, so a search kept from an earlier
        // instance is applied again as soon as the menu exists.
        if (query != null && !query.isEmpty()) {
            searchView.setQuery(query, true);
        } else {
            searchView.requestFocus();
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home drops the saved search and leaves straight away, without collapsing an open
                // search first.
                query = null;
                finish();
                break;

            case R.id.folder:
                MaterialFilePicker filePicker = new MaterialFilePicker().withActivity(VideoListActivity.this);
                // Only .mp4 files are offered, with the extension matched case-insensitively at
                // the end of the name: "clip.MP4" passes and "clip.mp4.part" does not. Request
                // code 1 is checked in onActivityResult.
                filePicker.withFilter(Pattern.compile(".*\\.(?i)(mp4)$"));
                MaterialFilePicker configuredPicker = filePicker.withRequestCode(1).withFilterDirectories(false);
                configuredPicker.withTitle(getString(R.string.app_name));
                configuredPicker.start();
                break;

            // Each sort stores a MediaStore column as the ORDER BY text and then reloads. A–Z uses
            // the default ascending order; the others add DESC, so the longest or most recently
            // added video comes first. The reload shows the full list and replaces any filtered
            // results.
            case R.id.menu_sort_by_az:
                AppContextHelper.setSortOrder(MediaStore.Video.VideoColumns.TITLE);
                new VideoLoadTask().execute("");
                break;

            case R.id.menu_sort_by_za:
                AppContextHelper.setSortOrder(MediaStore.Video.VideoColumns.TITLE + " DESC");
                new VideoLoadTask().execute("");
                break;

            case R.id.menu_sort_by_duration:
                AppContextHelper.setSortOrder(MediaStore.Video.VideoColumns.DURATION + " DESC");
                new VideoLoadTask().execute("");
                break;

            case R.id.menu_sort_by_date_added:
                AppContextHelper.setSortOrder(MediaStore.Video.VideoColumns.DATE_ADDED + " DESC");
                new VideoLoadTask().execute("");
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the file picker, and the chosen path arrives in the
        // "result_file_path" extra.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String filePath = data.getStringExtra("result_file_path");
            if (filePath != null) {
                Log.d("Path: ", filePath);
                ContentResolver contentResolver = getContentResolver();
                Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;


                // Query to get video with specific Path
                String selection = MediaStore.Video.Media.DATA + "=?";
                // The path is bound as a selection argument, so it is matched exactly against the
                // DATA column. A file the media store has not indexed yields no rows.
                String[] selectionArgs = new String[]{filePath};
                String sortOrder = MediaStore.Video.Media.TITLE + " ASC";

                Cursor cursor = contentResolver.query(
                        videoUri, // general Uri of video
                        new String[]{  // projection
                                MediaStore.Video.Media._ID,
                                MediaStore.Video.Media.TITLE,
                                MediaStore.Video.Media.DISPLAY_NAME,
                                MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.SIZE,
                                MediaStore.Video.Media.DATE_ADDED,
                                MediaStore.Video.Media.DATE_MODIFIED,
                                MediaStore.Video.Media.DURATION},
                        selection,
                        selectionArgs,
                        sortOrder);
                Video video;
                // Only the first matching row is turned into a Video.
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor != null && cursor.moveToFirst()) {

                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                        String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                        long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));
                        long dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
                        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                        video = new Video(id, title, displayName, path, size, dateAdded, dateModified, duration);
                    } else {
                        video = new Video();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor.close();
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // With no matching row a default Video is built, and the dialog still opens
                    // with it.
                    video = new Video();
                }
                showExtractDialog(video);
            }
        }
    }


    /**
     * Reused across searches: cleared at the start of each filterVideos call and then refilled.
     */
    private final List<Video> filteredVideos = new ArrayList<>();

    public final void filterVideos(CharSequence constraint) {
        final String filterPattern = constraint.toString().trim().toLowerCase();
        query = constraint.toString();
        filteredVideos.clear();

        // A non-empty filter loads all videos on the calling thread and keeps those whose title
        // contains the trimmed, lower-cased text. For example, " Trip " becomes "trip" and matches
        // "Road Trip 2".
        if (!filterPattern.isEmpty()) {
            final List<Video> videos = VideoRepository.getAllVideos(this);

            for (final Video video : videos) {
                if (video.title.toLowerCase().contains(filterPattern)) {
                    filteredVideos.add(video);
                }
            }
            showVideos(filteredVideos);
        }
        else {
            // An empty filter reloads the full list through the background task. The adapter
            // notified below is therefore still the previous one, and the new list appears when
            // the task finishes.
            new VideoLoadTask().execute("");
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A raw AsyncTask. doInBackground runs off the main thread and its return value is not used;
     * onPostExecute runs on the main thread, where the views are updated.
     */
    private final class VideoLoadTask extends AsyncTask {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            videos = VideoRepository.getAllVideos(VideoListActivity.this);
            return ("Executed");
        }

        @Override
        protected void onPostExecute(Object result) {
            showVideos(videos);
        }
    }

    /**
     * Null lists are ignored, so whatever was shown before stays on screen. Each list, also an
     * empty one (a search with no match), gets a fresh adapter wired to this activity.
     */
    public final void showVideos(List<Video> filteredVideos) {
        if (filteredVideos != null) {
            adapter = new VideoAdapter(VideoListActivity.this, filteredVideos);
            adapter.listener = this;
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onVideoClick(Video video) {
        // Tapping a video goes straight to the extraction dialog for it.
        showExtractDialog(video);
    }

    /**
     * Builds the extraction dialog for one video. The name field starts with a name from
     * DeviceUtils.generateFileName. The format spinner offers four fixed choices with mp3 first,
     * so mp3 is selected by default.
     */
    private void showExtractDialog(final Video video) {
        final Dialog dialog = new Dialog(VideoListActivity.this, R.style.NewDialog);
        dialog.setContentView(R.layout.dialog_audio_extracter);
        TextView tv = (TextView) dialog.findViewById(R.id.FileName);
        final EditText editText = (EditText) dialog.findViewById(R.id.filename);
        final Spinner spinner = dialog.findViewById(R.id.FileTypeSpinner);

        editText.setText(DeviceUtils.generateFileName("AudioExtracter"));

        final TextView ok_dialogButton = (TextView) dialog.findViewById(R.id.ok_btn);
        final TextView cancel_dialogButton = (TextView) dialog.findViewById(R.id.cancel_btn);
        final LinearLayout yesLayout = (LinearLayout) dialog.findViewById(R.id.linear_yes);
        final LinearLayout noLayout = (LinearLayout) dialog.findViewById(R.id.linear_no);
        final TextView errorText = (TextView) dialog.findViewById(R.id.mp3CutnameError);

        FontUtils.setFont(editText,"HelveticaNeue Light.ttf");
        FontUtils.setFont(spinner,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(ok_dialogButton,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(cancel_dialogButton,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(tv,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(errorText,"HelveticaNeue Light.ttf");

        ArrayList<String> spinnerArray = new ArrayList<>();
        spinnerArray.add("mp3");
        spinnerArray.add("wav");
        spinnerArray.add("m4a");
        spinnerArray.add("aac");

        // The font is set in both getView and getDropDownView, so the closed spinner and each
        // drop-down row built by the base adapter all get it.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_default_view, spinnerArray) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                FontUtils.setFont(view,"HelveticaNeue Light.ttf");
                return view;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                FontUtils.setFont(view,"HelveticaNeue Light.ttf");
                return view;
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_layout);
        spinner.setAdapter(spinnerArrayAdapter);

        noLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // A name that is empty after trimming keeps the dialog open, shows an error and puts focus
        // back on the field. Any other name dismisses the dialog and starts extraction with the
        // name, chosen format, input path and total duration as extras.
        yesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString().trim();
                String fileType = spinner.getSelectedItem().toString();
                if (name.length() != 0) {
                    dialog.dismiss();

                    Intent intent = new Intent(VideoListActivity.this, Extracting_NowActivity.class);
                    intent.putExtra("filename", name);
                    intent.putExtra("fileType", fileType);
                    intent.putExtra("inputfile", video.path);
                    intent.putExtra("totalduration", video.duration);
                    startActivity(intent);
                    // The search is then cleared and collapsed. If it held text, the change
                    // listener runs filterVideos with the empty text, which reloads the full list.
                    searchView.setQuery("",false);
                    searchView.setIconified(true);

                } else
                {
                    errorText.setText(VideoListActivity.this.getString(R.string.error));
                    editText.requestFocus();
                }
            }
        });

        dialog.show();
    }

    /**
     * The banner, when one exists, follows the activity's resume, pause and destroy.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }
}
