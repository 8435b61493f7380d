/*
 * Runs the app's home screen. onCreate binds the tool icons, labels and footer rows from
 * activity_dash_board, points most of them at onClick, empties two temporary folders and asks the
 * media scanner to index external storage. onClick checks the Android version and storage
 * permission before opening a tool. When the permission is missing, it requests it under a code
 * from 100 to 106 that names the tool. onRequestPermissionsResult maps that code back to the tool
 * and opens it on a grant, or offers the app's system settings page after a lasting denial.
 * onResume may preload a full-screen ad through MyApplication.
 */
package jn.app.mp3allinone;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skyfishjy.library.RippleBackground;

import java.io.File;

import jn.app.mp3allinone.utils.AdHelper;
import jn.app.mp3allinone.utils.FontUtils;

/**
 * This class is used for dash board screen on which all audio options are given like audio cutter,tag editor etc
 */

public class DashBoard extends BaseActivity implements View.OnClickListener {

    /**
     * Tool icons. onClick compares each one by reference against the clicked view to decide which
     * screen to open, so every icon must be assigned in onCreate before a click can reach onClick.
     */
    private ImageView cutterIcon,mergerIcon,mixerIcon,converterIcon;
    private ImageView playerIcon,tagEditIcon,savedFileIcon;
    /**
     * Opens the settings screen; unlike the tool icons, it needs no permission check.
     */
    private ImageView settingIcon;
    /**
     * Opens the extra-tools screen through its own listener instead of onClick.
     */
    private ImageView moreToolIcon;
    /**
     * Labels shown under the icons. They are kept as fields only so onCreate can give each one the
     * same font file.
     */
    private TextView cutterText,mergerText,mixerText;
    private TextView playerText,tagEditText,savedFileText;
    private TextView converterText,moreToolText;
    /**
     * Footer rows. From the ids bound in onCreate, layout1 is rate, layout2 is share, layout3 is
     * the developer page and layout4 is the paid edition, so moving rows in the layout means
     * changing those ids here too.
     */
    private RelativeLayout rateLayout,developerLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout proLayout;
    /**
     * Animated background behind the dashboard. It is started in onCreate and never stopped in
     * this class.
     */
    private RippleBackground rippleBackground;


    /**
     * Builds the screen, wires the listeners and then does two pieces of storage housekeeping. The
     * housekeeping runs on every creation, including a recreation after rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below. Otherwise each lookup returns null
        // and the later setOnClickListener calls throw.
        setContentView(R.layout.activity_dash_board);
        cutterIcon = (ImageView) findViewById(R.id.AudioCutterImageView);
        mergerIcon = (ImageView) findViewById(R.id.AudioMergerImageView);
        mixerIcon = (ImageView) findViewById(R.id.AudioMixerImageView);
        converterIcon = (ImageView) findViewById(R.id.AudioConverterImageView);
        tagEditIcon = (ImageView) findViewById(R.id.AudioTagEditImageView);
        savedFileIcon = (ImageView) findViewById(R.id.AudioSavedFileImageView);
        playerIcon = (ImageView) findViewById(R.id.MusicPlayerImageView);
        settingIcon = (ImageView) findViewById(R.id.ActionSetting);
        moreToolText=(TextView)findViewById(R.id.MoreToolTextView);
        moreToolIcon=(ImageView)findViewById(R.id.MoreToolImageView);
        // The casts assume the layout declares these ids with matching view types. A mismatch
        // shows up as a ClassCastException when the activity is created, not when it is clicked.
        rippleBackground = (RippleBackground) findViewById(R.id.rippleBackground);
        // start the ripple animation unless it is already running
        if (!rippleBackground.isRippleAnimationRunning()) {
            rippleBackground.startRippleAnimation();
        }

        // Label lookups happen after the ripple start, but their order has no effect because none
        // of them depends on another.
        cutterText = (TextView) findViewById(R.id.AudioCutterTextView);
        mergerText = (TextView) findViewById(R.id.AudioMergerTextView);
        mixerText = (TextView) findViewById(R.id.AudioMixerTextView);
        converterText = (TextView) findViewById(R.id.AudioConverterTextView);
        tagEditText = (TextView) findViewById(R.id.AudioTagEditTextView);
        savedFileText = (TextView) findViewById(R.id.AudioSavedFileTextView);
        playerText = (TextView) findViewById(R.id.AudioPlayerTextView);
        // The same font file name is passed as a plain string eight times, once per label, so
        // renaming the file means changing every one of these calls.
        FontUtils.setFont(cutterText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(mergerText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(mixerText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(tagEditText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(playerText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(savedFileText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(converterText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(moreToolText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");

        // Footer rows get bound here and then join the shared click handler below.
        shareLayout=(RelativeLayout)findViewById(R.id.layout2);
        rateLayout=(RelativeLayout)findViewById(R.id.layout1);
        developerLayout=(RelativeLayout)findViewById(R.id.layout3);
        proLayout=(RelativeLayout)findViewById(R.id.layout4);

        // This icon gets its own anonymous listener, so it never passes through onClick. Opening
        // the extra-tools screen is therefore not counted by incrementAdClickCount and needs no
        // storage permission.
        moreToolIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DashBoard.this, MoredashboardActivity.class));
            }
        });

        // Every other clickable view shares this activity as its listener. A view registered here
        // but missing from the if-else chain in onClick would silently do nothing when tapped.
        cutterIcon.setOnClickListener(this);
        mergerIcon.setOnClickListener(this);
        mixerIcon.setOnClickListener(this);
        converterIcon.setOnClickListener(this);
        tagEditIcon.setOnClickListener(this);
        savedFileIcon.setOnClickListener(this);
        playerIcon.setOnClickListener(this);
        settingIcon.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        developerLayout.setOnClickListener(this);
        proLayout.setOnClickListener(this);

        // Deletes the files left in the temporary mixed-song and merged-song folders, whose paths
        // come from MyApplication, each time the dashboard is created. Half-finished mix or merge
        // output therefore does not pile up, while the folders themselves remain.
        clearDirectory(MyApplication.mixedSongTempDir);
        clearDirectory(MyApplication.mergedSongTempDir);

        // From API 14 the media scanner is asked directly to scan the external storage root. The
        // completion callback is empty, so nothing waits for or reacts to the result, and onCreate
        // returns at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaScannerConnection.scanFile(this,
                    new String[]{Environment.getExternalStorageDirectory().toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } else {
            // Before API 14 the same effect is requested by broadcasting ACTION_MEDIA_MOUNTED with
            // a file URI of the storage root, which prompts a rescan of that volume.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * Deletes each direct entry of dirPath. listFiles returns null when the path is missing, is
     * not a directory or cannot be read, and the null check turns those cases into a no-op.
     * File.delete removes a subfolder only if it is empty and reports failure through a return
     * value that is ignored here. Nested content therefore stays, and no error reaches the caller.
     */
    private static void clearDirectory(String dirPath) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (null != files) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    /**
     * Runs on every return to the dashboard, so a new full-screen ad can be preloaded each time
     * the previous one is no longer loaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The three checks nest as a chain of ANDs. loadSecondFullScreenAd runs only when no
        // second ad is loaded, MyApplication.shouldShowAd agrees and AdHelper.canShowAds agrees.
        // If any check is false, nothing happens until the next resume.
        if (!MyApplication.isSecondFullScreenAdLoaded()) {
            if (MyApplication.shouldShowAd(this)) {
                if (AdHelper.canShowAds(this)) {
                    MyApplication.loadSecondFullScreenAd(this);
                }
            }
        }
    }


    /**
     * Picks the action with an if-else chain that compares v by reference with the stored views.
     * Each tool follows one pattern. Below API 23 it opens at once. From API 23 the storage
     * permission is checked first; if it is missing, it is requested under a code unique to that
     * tool: player 100, mixer 101, tag editor 102, merger 103, saved files 104, cutter 105,
     * converter 106. onRequestPermissionsResult can then open the same tool.
     */
    @Override
    public void onClick(View v) {

        Intent intent;

        if (v == settingIcon) {
            // Each direct launch in this method calls incrementAdClickCount just before
            // startActivity. A launch made later from a permission grant does not make this call.
            MyApplication.incrementAdClickCount(this);

            intent = new Intent(DashBoard.this, Setting_Activity.class);
            startActivity(intent);
        } else if (v == playerIcon) {
            // Runtime permission checks apply only from API 23. Earlier versions grant the
            // manifest permissions at install time, so the else branch can launch the player
            // without asking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(DashBoard.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    MyApplication.incrementAdClickCount(this);
                    startActivity(new Intent(DashBoard.this, MusicPlayerActvity.class));
                } else {
                    // The request is asynchronous. Nothing opens here, and the answer arrives in
                    // onRequestPermissionsResult under code 100.
                    android.support.v4.app.ActivityCompat.requestPermissions(DashBoard.this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                }
            } else {
                MyApplication.incrementAdClickCount(this);
                startActivity(new Intent(DashBoard.this, MusicPlayerActvity.class));
            }
        } else if (v==tagEditIcon) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The tag editor needs both read and write storage, so the shortcut launch needs
                // both to be granted.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(DashBoard.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(DashBoard.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)) {
                    MyApplication.incrementAdClickCount(this);
                    startActivity(new Intent(DashBoard.this, TagEditorScreen.class));
                } else {
                    // Read is listed first and write second. That order fixes which permission
                    // grantResults[0] refers to in case 102.
                    android.support.v4.app.ActivityCompat.requestPermissions(DashBoard.this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
            } else {
                MyApplication.incrementAdClickCount(this);
                startActivity(new Intent(DashBoard.this, TagEditorScreen.class));
            }
        }else if(v==cutterIcon){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(DashBoard.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Settings.System.canWrite exists only from API 23, which this branch
                    // guarantees. For example, with read storage granted but no write-settings
                    // access, the cutter does not open. The user is sent to the system toggle for
                    // this package instead and must tap the cutter icon again after coming back.
                    boolean settingsCanWrite = Settings.System.canWrite(DashBoard.this);
                    if (settingsCanWrite) {
                        MyApplication.incrementAdClickCount(this);
                        startActivity(new Intent(DashBoard.this, Mp3Cutter.class));
                    } else {
                        Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system screen open on this app's own entry
                        // rather than a list of all apps.
                        writeSettingsIntent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                        writeSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(writeSettingsIntent);
                    }
                }else {
                    // Missing read storage is asked for first. The write-settings check above is
                    // reached only on a later tap once read access exists.
                    android.support.v4.app.ActivityCompat.requestPermissions(DashBoard.this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 105);
                }
            } else {
                // Below API 23 neither the runtime permission nor the write-settings check
                // applies, so the cutter opens at once.
                MyApplication.incrementAdClickCount(this);
                startActivity(new Intent(DashBoard.this,Mp3Cutter.class));
                }

        } else if (v==mixerIcon) {
            // The mixer needs only read storage. Its request code 101 matches case 101 in
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(DashBoard.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    MyApplication.incrementAdClickCount(this);
                    startActivity(new Intent(DashBoard.this, AudioMixer.class));
                } else {
                    android.support.v4.app.ActivityCompat.requestPermissions(DashBoard.this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                }
            } else {
                MyApplication.incrementAdClickCount(this);
                startActivity(new Intent(DashBoard.this, AudioMixer.class));
            }
        } else if (v==mergerIcon) {
            // The merger follows the same single-permission flow, using request code 103.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(DashBoard.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    MyApplication.incrementAdClickCount(this);
                    startActivity(new Intent(DashBoard.this, MergeMp3.class));
                } else {
                    android.support.v4.app.ActivityCompat.requestPermissions(DashBoard.this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
                }
            } else {
                MyApplication.incrementAdClickCount(this);
                startActivity(new Intent(DashBoard.this, MergeMp3.class));
            }

        } else if (v==savedFileIcon) {
            // The saved-files screen follows the same flow, using request code 104.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(DashBoard.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    MyApplication.incrementAdClickCount(this);
                    startActivity(new Intent(DashBoard.this, MyCreationActivity.class));
                } else {
                    android.support.v4.app.ActivityCompat.requestPermissions(DashBoard.this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 104);
                }
            } else {
                MyApplication.incrementAdClickCount(this);
                startActivity(new Intent(DashBoard.this, MyCreationActivity.class));
            }
        } else if (v==converterIcon) {
            // The converter follows the same flow, using request code 106.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(DashBoard.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    MyApplication.incrementAdClickCount(this);
                    startActivity(new Intent(DashBoard.this, AudioConverterScreen.class));
                } else {
                    android.support.v4.app.ActivityCompat.requestPermissions(DashBoard.this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 106);
                }
            } else {
                MyApplication.incrementAdClickCount(this);
                startActivity(new Intent(DashBoard.this, AudioConverterScreen.class));
            }
        }else if(v==shareLayout){
            // Builds a plain-text share whose body is the share_txt string followed directly by
            // the store listing address for this package name. No separator is added, so any gap
            // between the two must come from share_txt itself.
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_txt) +
                    "https://play.google.com/store/apps/details?id=" + getApplication().getPackageName());
            // Wrapping the intent in a chooser makes the user pick the target app each time
            // instead of reusing a remembered default. The chooser is titled with the app name.
            startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.app_name)), 233);
        }else if(v==rateLayout){
            // The listing address is built from the running package name, so a build with a
            // different application id points at its own listing.
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getApplication().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // If no installed app can handle the VIEW intent, startActivity throws
            // ActivityNotFoundException, and the store's front page is opened instead.
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store?hl=en")));
            }
        }else if(v==developerLayout){
            // This row opens a fixed developer page. Unlike the rate and pro rows, its catch takes
            // any Exception rather than only ActivityNotFoundException before falling back to the
            // store front page.
            Uri uri = Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            }catch ( Exception e ) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store?hl=en")));
            }
        }else if(v==proLayout){
            // Opens the listing of a separate package for the paid edition, with the same
            // front-page fallback as the rate row.
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=jn.app.mp3allinonepro&hl=en");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store?hl=en")));
            }
        }
    }
    /**
     * Handles the outcome of the requests made in onClick, switching on the request code to find
     * the tool. Each case runs the same steps. If grantResults is non-empty and its first entry is
     * granted, the tool opens. If that entry is denied and no rationale should be shown, a dialog
     * offers the app's system details page. An empty grantResults, which the platform delivers
     * when a request is interrupted, leads to no action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 10:

                // Only grantResults[0] is examined in every case, so the outcome depends on the
                // first permission listed in the matching request.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        try {
                            // For code 10 the recorder screen opens with the string extra key set
                            // to record, and only on API 23 or later. On older versions a grant
                            // under this code has no visible effect.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Intent recorderIntent = new Intent(DashBoard.this, RecoderActivity.class);
                                recorderIntent.putExtra("key", "record");
                                startActivity(recorderIntent);
                            }
                        } catch (SecurityException e) {
                            // A SecurityException from startActivity is printed to standard output
                            // and swallowed. The dashboard stays open and the user sees no
                            // message; every case below does the same.
                            System.out.println("SecurityException:\n" + e.toString());
                        }

                    } else {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            // user rejected the permission
                            boolean neverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                            if (neverAsk) {
                                // The dialog uses the playlistdialog style and the shared
                                // storage_permission message. Every case repeats this same dialog
                                // apart from the tool it was reached from.
                                AlertDialog permissionDialog = new AlertDialog.Builder(DashBoard.this,R.style.playlistdialog)
                                        .setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(R.string.storage_permission)
                                        .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // ACTION_APPLICATION_DETAILS_SETTINGS with a package
                                                // URI opens this app's own page in system settings,
                                                // where the permission can be switched on by hand.
                                                // Nothing reopens the tool afterwards; the user taps
                                                // its icon again.
                                                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                                startActivity(i);

                                            }
                                        })
                                        .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
                                            // Cancel has an empty listener because AlertDialog
                                            // dismisses itself after any button is pressed, and
                                            // declining needs no further action.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                                // getButton returns the buttons only after show() has created the
                                // dialog's views, so the recolouring must come after show(). Both
                                // button texts are set to the black colour resource, overriding
                                // the colour from the dialog style.
                                Button nbutton = permissionDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                nbutton.setTextColor(getResources().getColor(R.color.black));

                                Button pbutton = permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                pbutton.setTextColor(getResources().getColor(R.color.black));
                            }
                        }
                    }

                }

                // Without this break, control would fall into case 101 and run the mixer handling
                // with the same results.
                break;


            // Code 101 comes from the mixer icon. A grant opens AudioMixer; a lasting denial shows
            // the same settings dialog.
            case 101: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            startActivity(new Intent(DashBoard.this, AudioMixer.class));
                        } catch (SecurityException e) {
                            System.out.println("SecurityException:\n" + e.toString());
                        }
                    } else {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            // permissions[0] can be read safely here because grantResults is
                            // non-empty and both arrays have the same length.
                            boolean neverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                            if (neverAsk) {
                                AlertDialog permissionDialog = new AlertDialog.Builder(DashBoard.this,R.style.playlistdialog)
                                        .setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(R.string.storage_permission)
                                        .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                                startActivity(i);

                                            }
                                        })
                                        .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                                // Same ordering rule as above: the buttons exist only once show()
                                // has returned.
                                Button nbutton = permissionDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                nbutton.setTextColor(getResources().getColor(R.color.black));

                                Button pbutton = permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                pbutton.setTextColor(getResources().getColor(R.color.black));
                            }
                        }
                    }

                }
                break;
            }
            // Code 103 comes from the merger icon. A grant opens MergeMp3 through the same steps.
            case 103: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        try {
                            startActivity(new Intent(DashBoard.this, MergeMp3.class));
                        } catch (SecurityException e) {
                            System.out.println("SecurityException:\n" + e.toString());
                        }

                    } else {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            // user rejected the permission
                            boolean neverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                            if (neverAsk) {
                                AlertDialog permissionDialog = new AlertDialog.Builder(DashBoard.this,R.style.playlistdialog)
                                        .setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(R.string.storage_permission)
                                        .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                                startActivity(i);

                                            }
                                        })
                                        .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                                Button nbutton = permissionDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                nbutton.setTextColor(getResources().getColor(R.color.black));

                                Button pbutton = permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                pbutton.setTextColor(getResources().getColor(R.color.black));
                            }
                        }
                    }

                }

                break;

            }
            // Code 104 comes from the saved-files icon. A grant opens MyCreationActivity.
            case 104: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            startActivity(new Intent(DashBoard.this, MyCreationActivity.class));
                        } catch (SecurityException e) {
                            System.out.println("SecurityException:\n" + e.toString());
                        }
                    } else {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            // user rejected the permission
                            boolean neverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                            if (neverAsk) {
                                AlertDialog permissionDialog = new AlertDialog.Builder(DashBoard.this,R.style.playlistdialog)
                                        .setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(R.string.storage_permission)
                                        .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                                startActivity(i);

                                            }
                                        })
                                        .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                                Button nbutton = permissionDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                nbutton.setTextColor(getResources().getColor(R.color.black));

                                Button pbutton = permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                pbutton.setTextColor(getResources().getColor(R.color.black));
                            }
                        }
                    }

                }

                break;
            }
            // Code 100 comes from the player icon. A grant opens MusicPlayerActvity.
            case 100: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            startActivity(new Intent(DashBoard.this, MusicPlayerActvity.class));
                        } catch (SecurityException e) {
                            System.out.println("SecurityException:\n" + e.toString());
                        }
                    } else {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            // user rejected the permission
                            boolean neverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                            if (neverAsk) {
                                AlertDialog permissionDialog = new AlertDialog.Builder(DashBoard.this,R.style.playlistdialog)
                                        .setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(R.string.storage_permission)
                                        .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                                startActivity(i);

                                            }
                                        })
                                        .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                                Button nbutton = permissionDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                nbutton.setTextColor(getResources().getColor(R.color.black));

                                Button pbutton = permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                pbutton.setTextColor(getResources().getColor(R.color.black));
                            }
                        }
                    }

                }

                break;
            }case 102: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        try {
                            startActivity(new Intent(DashBoard.this, TagEditorScreen.class));
                        } catch (SecurityException e) {
                            System.out.println("SecurityException:\n" + e.toString());
                        }

                    } else {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            // user rejected the permission
                            boolean neverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                            if (neverAsk) {
                                AlertDialog permissionDialog = new AlertDialog.Builder(DashBoard.this,R.style.playlistdialog)
                                        .setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(R.string.storage_permission)
                                        .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                                startActivity(i);

                                            }
                                        })
                                        .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                                Button nbutton = permissionDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                nbutton.setTextColor(getResources().getColor(R.color.black));

                                Button pbutton = permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                pbutton.setTextColor(getResources().getColor(R.color.black));
                            }
                        }
                    }

                }
                break;

            }case 105: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        try {
                            startActivity(new Intent(DashBoard.this, Mp3Cutter.class));
                        } catch (SecurityException e) {
                            System.out.println("SecurityException:\n" + e.toString());
                        }

                    } else {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            // user rejected the permission
                            boolean neverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                            if (neverAsk) {
                                AlertDialog permissionDialog = new AlertDialog.Builder(DashBoard.this,R.style.playlistdialog)
                                        .setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(R.string.storage_permission)
                                        .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                                startActivity(i);

                                            }
                                        })
                                        .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                                Button nbutton = permissionDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                nbutton.setTextColor(getResources().getColor(R.color.black));

                                Button pbutton = permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                pbutton.setTextColor(getResources().getColor(R.color.black));
                            }
                        }
                    }

                }
                break;

            }case 106: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        try {
                            startActivity(new Intent(DashBoard.this, AudioConverterScreen.class));
                        } catch (SecurityException e) {
                            System.out.println("SecurityException:\n" + e.toString());
                        }

                    } else {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            // user rejected the permission
                            boolean neverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                            if (neverAsk) {
                                AlertDialog permissionDialog = new AlertDialog.Builder(DashBoard.this,R.style.playlistdialog)
                                        .setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(R.string.storage_permission)
                                        .setPositiveButton(R.string.action_Grant, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                                startActivity(i);

                                            }
                                        })
                                        .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                                Button nbutton = permissionDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                nbutton.setTextColor(getResources().getColor(R.color.black));

                                Button pbutton = permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                pbutton.setTextColor(getResources().getColor(R.color.black));
                            }
                        }
                    }

                }
                break;

            }
        }
    }

    /**
     * super.onBackPressed finishes this activity. finishAffinity then also finishes the activities
     * below it in the task that share its affinity, so going back from the dashboard leaves the
     * app instead of returning to an earlier screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishAffinity();
    }
}
