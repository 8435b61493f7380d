/*
 * Settings screen that shows the saved interface language and turns each row into a shortcut to
 * another screen or action. onCreate binds the views, applies fonts, sets up the toolbar and, when
 * a network is available, puts one banner ad into one of two slots. It then reads the stored
 * language code from default shared preferences to label the current language, and attaches click
 * handlers that open the language picker, the sleep timer dialog, the contributor screen, the
 * change log or an email chooser. The lifecycle overrides pass resume, pause and destroy on to the
 * banner. Back and the toolbar's up arrow both relaunch the dashboard.
 */
package jn.app.mp3allinone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Locale;

import jn.app.mp3allinone.fragments.SleepTimerDialogFragment;
import jn.app.mp3allinone.utils.FontUtils;

public class Setting_Activity extends AppCompatActivity {
    /**
     * Each row layout is the click target for its option; the two ad layouts are alternative slots
     * for a single banner.
     */
    private LinearLayout contributorLayout,sleepTimerLayout, changeLanguageLayout, changeLogLayout,sendFeedbackLayout,firstAdLayout,secondAdLayout;
    private TextView contributorText,sleepTimerText, changeLanguageText, changeLogText, sendFeedbackText,currentLanguageText;
    /**
     * Applied in onConfigurationChanged only when it is non-null.
     */
    Locale locale;
    /**
     * Set only when a network was available in onCreate, so every lifecycle method below checks it
     * for null first.
     */
    private AdView adView;
    private Toolbar toolbar;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.showSecondFullScreenAd();
        setContentView(R.layout.activity_setting);
        // Default shared preferences hold the chosen language code under the key change_language,
        // which is read further down.
        preferences= PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor=preferences.edit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        changeLanguageText = (TextView) findViewById(R.id.change_language);
        changeLogText = (TextView) findViewById(R.id.change_log);
        sendFeedbackText = (TextView) findViewById(R.id.send_feedback);
        currentLanguageText = (TextView) findViewById(R.id.current_language);
        firstAdLayout = (LinearLayout) findViewById(R.id.FirstAdLayout);
        secondAdLayout = (LinearLayout) findViewById(R.id.SecondAdLayout);
        contributorLayout = (LinearLayout) findViewById(R.id.contributer_layout);
        sleepTimerLayout = (LinearLayout) findViewById(R.id.sleep_timer_layout);
        contributorText = (TextView) findViewById(R.id.contributerTextView);
        sleepTimerText = (TextView) findViewById(R.id.sleep_timer_textview);
        changeLanguageLayout = (LinearLayout) findViewById(R.id.change_language_layout);
        changeLogLayout = (LinearLayout) findViewById(R.id.change_log_layout);
        sendFeedbackLayout = (LinearLayout) findViewById(R.id.send_feedback_layout);
        // Every row title gets the bold condensed face; only the current-language caption gets the
        // thin face.
        FontUtils.setFont(changeLanguageText,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(changeLogText,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(sendFeedbackText,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(currentLanguageText,"Helvetica Neue LT Com 35 Thin.ttf");
        FontUtils.setFont(contributorText,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(sleepTimerText,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");

        // Making the toolbar the action bar means its up arrow reaches onOptionsItemSelected as
        // android.R.id.home.
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.setting));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        // Without a network no banner is created, adView stays null and both ad slots stay empty.
        if (MyApplication.isNetworkAvailable(this)) {
            adView = MyApplication.createBannerAd(this);
            // Place the banner in one of the two ad slots
            if(MyApplication.randomPercent()%2==0)
                firstAdLayout.addView(adView);
            else
                secondAdLayout.addView(adView);
        }
        // Each comparison uses String.matches, which is a whole-string regular-expression match
        // against a FontUtils constant. A stored value that matches none of the listed languages
        // falls through to the English label, just as an English value does.
        String currentLanguage = preferences.getString("change_language","");
        if(!currentLanguage.matches(FontUtils.LANGUAGE_ENGLISH)){
            if(currentLanguage.matches(FontUtils.LANGUAGE_ARABIC)){
                currentLanguageText.setText(R.string.arabic);
            }else
            if(currentLanguage.matches(FontUtils.LANGUAGE_GERMAN)){
                currentLanguageText.setText(R.string.german);
            }else
            if(currentLanguage.matches(FontUtils.LANGUAGE_SPANISH)){
                currentLanguageText.setText(R.string.spanish);
            }else
            if(currentLanguage.matches(FontUtils.LANGUAGE_FRENCH)){
                currentLanguageText.setText(R.string.french);
            }else
            if(currentLanguage.matches(FontUtils.LANGUAGE_INDONESIAN)){
                currentLanguageText.setText(R.string.indonesian);
            }else
            if(currentLanguage.matches(FontUtils.LANGUAGE_ITALIAN)){
                currentLanguageText.setText(R.string.italian);
            }else
            if(currentLanguage.matches(FontUtils.LANGUAGE_JAPANESE)){
                currentLanguageText.setText(R.string.japanese);
            }else
            if(currentLanguage.matches(FontUtils.LANGUAGE_KOREAN)){
                currentLanguageText.setText(R.string.korean);
            }else
            if(currentLanguage.matches(FontUtils.LANGUAGE_RUSSIAN)){
                currentLanguageText.setText(R.string.russian);
            }else
            if(currentLanguage.matches(FontUtils.LANGUAGE_TURKISH)){
                currentLanguageText.setText(R.string.turkish);
            }else {
                currentLanguageText.setText(R.string.english);
            }
        }else{
            currentLanguageText.setText(R.string.english);
        }

        // The language row opens ChangeLangaugeActivity and leaves this screen on the back stack.
        changeLanguageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Setting_Activity.this, ChangeLangaugeActivity.class));
            }
        });

        // Shows the sleep timer as a dialog fragment under the tag dialog_sleeptimer_fragment. Any
        // exception while building or showing it is logged, and the tap then has no effect.
        sleepTimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    new SleepTimerDialogFragment();
                    SleepTimerDialogFragment sleepTimerDialogFragment = SleepTimerDialogFragment.newInstance();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    sleepTimerDialogFragment.show(ft, "dialog_sleeptimer_fragment");

                } catch (Exception e) {
                    Log.e("LOG_TAG", "exception", e);
                }
            }
        });
        // Opens SupportActivity, whose up button only finishes it, so the user comes back to this
        // screen.
        contributorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Setting_Activity.this, SupportActivity.class));
            }
        });

        changeLogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Setting_Activity.this, Change_Log_Activity.class);
                startActivity(intent);
            }
        });
        // Uses ACTION_SENDTO with a mailto URI and a preset subject, so only apps that handle
        // mailto appear. The chooser lets the user pick one each time instead of using a default.
        sendFeedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto","feedback@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MP3-All in one Feedback");
                startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
            }
        });
    }
    /**
     * When the locale field is set, it is written into the new configuration, made the JVM default
     * and pushed to the base context's resources, so a configuration change keeps that language.
     * When it is null, only the superclass handling runs.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        if (locale != null)
        {
            config.locale = locale;
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
        }
    }
    /**
     * The toolbar's up arrow does exactly what the back key does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Starts DashBoard with no transition animation. finishAffinity then finishes this activity
     * and the ones below it that share its affinity, so the new dashboard replaces the earlier
     * stack instead of returning to it.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, DashBoard.class);
        startActivity(intent);
        overridePendingTransition(0,0);
        finishAffinity();
    }

    /**
     * Resume, pause and destroy are passed on to the banner so it stops working while hidden and
     * frees its resources at the end. Each call is guarded because adView exists only when a
     * network was present at creation.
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
