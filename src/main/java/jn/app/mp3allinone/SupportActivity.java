/*
 * Contributor screen that shows credits text, an optional banner ad and two rows that open the
 * project's social pages. The row handlers get their intents from twitterIntent and
 * facebookIntent. Each of these checks through PackageManager whether the matching app is
 * installed, builds an app-specific URI if it is and falls back to a web address if it is not.
 * Failures to start either intent are printed and ignored. The lifecycle overrides pass resume,
 * pause and destroy on to the banner.
 */
package jn.app.mp3allinone;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import jn.app.mp3allinone.utils.FontUtils;

public class SupportActivity extends AppCompatActivity {
    private TextView contributorTitleText, teamMemberTitleText, advisorText, projectLeaderTitleText;
    private TextView infoText1, infoText2, infoText3, infoText4, infoText5, infoText6, infoText7, infoText8;
    private AdView adView;
    private Toolbar toolbar;
    /**
     * The two page layouts are click targets; bannerAdLayout holds the banner when one is created.
     */
    private LinearLayout twitterPageLayout, facebookPageLayout, bannerAdLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(""+getResources().getString(R.string.contributor));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
        contributorTitleText = (TextView) findViewById(R.id.ContributorTitleTextView);
        teamMemberTitleText = (TextView) findViewById(R.id.TeamMemberTitleTextView);
        advisorText = (TextView) findViewById(R.id.AdvisorTextView);
        facebookPageLayout = (LinearLayout) findViewById(R.id.FacebookPageLayout);
        twitterPageLayout = (LinearLayout) findViewById(R.id.TwitterPageLayout);
        bannerAdLayout = (LinearLayout) findViewById(R.id.BannerAdFirstAdLayout);
        projectLeaderTitleText = (TextView) findViewById(R.id.ProjectLeaderTitleTextView);
        // Without a network adView stays null, and the lifecycle methods below skip it.
        if (MyApplication.isNetworkAvailable(this)) {
            adView = MyApplication.createBannerAd(this);
            bannerAdLayout.addView(adView);
        }
        infoText1 = (TextView) findViewById(R.id.TextView1);
        infoText2 = (TextView) findViewById(R.id.TextView2);
        infoText3 = (TextView) findViewById(R.id.TextView3);
        infoText4 = (TextView) findViewById(R.id.TextView4);
        infoText5 = (TextView) findViewById(R.id.TextView5);
        infoText6 = (TextView) findViewById(R.id.TextView6);
        infoText7 = (TextView) findViewById(R.id.TextView7);
        infoText8 = (TextView) findViewById(R.id.TextView8);

        FontUtils.setFont(infoText1, "HelveticaNeue Light.ttf");
        FontUtils.setFont(infoText2, "HelveticaNeue Light.ttf");
        FontUtils.setFont(infoText3, "HelveticaNeue Light.ttf");
        FontUtils.setFont(infoText4, "HelveticaNeue Light.ttf");
        FontUtils.setFont(infoText5, "HelveticaNeue Light.ttf");
        FontUtils.setFont(infoText6, "HelveticaNeue Light.ttf");
        FontUtils.setFont(infoText7, "HelveticaNeue Light.ttf");
        FontUtils.setFont(infoText8, "HelveticaNeue Light.ttf");
        FontUtils.setFont(contributorTitleText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(teamMemberTitleText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(advisorText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(projectLeaderTitleText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");

        // startActivity throws when no app can handle the URI; the exception is printed and the
        // tap has no effect.
        facebookPageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(facebookIntent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Same guard as the first row, using the intent from twitterIntent.
        twitterPageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(twitterIntent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * getPackageInfo throws NameNotFoundException when the Twitter app is not installed. That
     * exception is caught here as a plain Exception, and a web URL intent is returned instead.
     * Only the app intent gets FLAG_ACTIVITY_NEW_TASK.
     */
    public final Intent twitterIntent() {
        Intent twitterIntent;
        try {
            this.getPackageManager().getPackageInfo("com.twitter.android", 0);
            twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=exampleaccount"));
            twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/exampleaccount"));
        }
        return twitterIntent;
    }

    public final Intent facebookIntent() {
        Intent fbIntent;
        // The web address and the app page URI are both built from the same page name, so the two
        // branches point at one page.
        String facebookUrl = new StringBuilder("https://www.facebook.com/").append("examplepage").toString();
        String facebookAppUrl = new StringBuilder("fb://page/").append("examplepage").toString();
        try {
            // The installed app's versionCode picks the URI. At or above the threshold, the web
            // address is wrapped in the app's facewebmodal form. Below it, the page URI is used. A
            // missing app throws NameNotFoundException, and the plain web address is returned for
            // a browser to open.
            int versionCode = this.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {  //newer versions of fb app
                Uri uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
                fbIntent = new Intent(Intent.ACTION_VIEW, uri);
            } else { //older versions of fb app
                fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookAppUrl));
            }
        } catch (PackageManager.NameNotFoundException e) {
            fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
        }
        return fbIntent;
    }

    /**
     * Up only finishes, returning to whichever screen opened this one; it does not relaunch the
     * dashboard.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Each banner call is guarded because adView exists only when a network was present in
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
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }
}
