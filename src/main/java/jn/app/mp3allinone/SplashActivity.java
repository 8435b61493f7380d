/*
 * Splash screen that shows a caption for 2.5 seconds, then opens the dashboard and closes itself.
 * The delayed launch is posted on a Handler that is cleared in onDestroy.
 * onRequestPermissionsResult handles one request code: a grant schedules the same dashboard
 * launch, and a denial shows a dialog that either opens this app's system settings page or closes
 * the splash.
 */
package jn.app.mp3allinone;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import jn.app.mp3allinone.utils.FontUtils;

public class SplashActivity extends AppCompatActivity {
    private TextView jnextText;
    /**
     * A single handler for the delayed launch, so onDestroy can remove exactly what was posted
     * here.
     */
    private final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        jnextText = (TextView) findViewById(R.id.JnextTextView);

        FontUtils.setFont(jnextText, "HelveticaNeue Light.ttf");

        navigateToDashboard();
    }

    /**
     * Finishing after startActivity removes the splash from the back stack, so back from the
     * dashboard does not show it again.
     */
    private void navigateToDashboard() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                {
                    Intent dashboard = new Intent(SplashActivity.this, DashBoard.class);
                    startActivity(dashboard);
                    SplashActivity.this.finish();
                }
            }
        },2500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash before the delay ends must not open the dashboard.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Only request code 101 is handled. An empty grant array is ignored and leaves the splash in
     * place.
     */
    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            navigateToDashboard();
                        } catch (SecurityException ex) {
                            System.out.println("SecurityException:\n" + ex.toString());
                        }
                    } else {
                        // The positive button opens this app's details page in system settings,
                        // with the package name as the data URI. The negative button finishes the
                        // splash without opening the dashboard.
                        AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this, R.style.playlistdialog)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(getResources().getString(R.string.multiple_permission))
                                .setPositiveButton(getResources().getString(R.string.grant), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent settingsIntent= new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        settingsIntent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                        startActivityForResult(settingsIntent,101);
                                    }
                                })
                                .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                })
                                .show();
                        // getButton returns the dialog's buttons only after show() has built it,
                        // so the text colours are set here.
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
                    }
                }
                break;
        }
    }
}
