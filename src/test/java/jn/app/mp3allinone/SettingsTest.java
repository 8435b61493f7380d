/*
 * Follows the settings screen into the screens it opens, building each one from the intent the
 * previous tap started, as Android would. tap() clicks a view and hands back the activity intent
 * that click queued. The language test checks the stored preference, the applied locale, the
 * restarted picker and the dashboard reached by Back, and a second test stores a language and
 * reruns the application's onCreate to see it applied at start. The last test checks the feedback
 * and report mail intents, the change log's row counts, the contributor page intents and Back to
 * the dashboard.
 */
package jn.app.mp3allinone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import jn.app.mp3allinone.utils.FontUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: settings, language, change log, contributors and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Returns null when the click started no activity; the returned intent is removed from the
     * shadow's queue.
     */
    private static Intent tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void chosenLanguageIsStoredAndApplied() {
        Setting_Activity settings = Robolectric.buildActivity(Setting_Activity.class).setup().get();
        Intent pick = tap(settings, R.id.change_language_layout);
        ChangeLangaugeActivity languages = Robolectric.buildActivity(ChangeLangaugeActivity.class, pick).setup().get();
        ((RadioButton) languages.findViewById(R.id.german)).setChecked(true);
        // The preference holds the FontUtils pattern constant, not the language code; the code
        // "de" is checked separately on the configuration.
        assertEquals(FontUtils.GERMAN_PATTERN, PreferenceManager.getDefaultSharedPreferences(languages)
                .getString("change_language", null));
        assertEquals("de", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());

        // the screen comes back, and Back rebuilds the dashboard, both in German
        Intent again = shadowOf(languages).getNextStartedActivity();
        // The picker restarts itself after a change; building from that intent gives the German
        // instance.
        ChangeLangaugeActivity german = Robolectric.buildActivity(ChangeLangaugeActivity.class, again).setup().get();
        assertEquals(true, ((RadioButton) german.findViewById(R.id.german)).isChecked());
        german.onBackPressed();
        // Back from the picker starts the dashboard instead of just returning to settings.
        assertEquals(DashBoard.class.getName(), shadowOf(german).getNextStartedActivity().getComponent().getClassName());
        // A fresh settings screen reads the stored choice and shows the language by its own name.
        Setting_Activity shown = Robolectric.buildActivity(Setting_Activity.class).setup().get();
        assertEquals("Deutsch", ((TextView) shown.findViewById(R.id.current_language)).getText().toString());
    }

    @Test
    public void nextStartAppliesTheStoredLanguage() {
        // commit() writes synchronously, so the onCreate call below already sees the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("change_language", FontUtils.TURKISH_PATTERN).commit();
        // Rerunning the application's onCreate stands in for the next launch of the app.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("tr", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
        // The stored language is applied both to the app's resources and to the JVM default
        // locale.
        assertEquals("tr", Locale.getDefault().getLanguage());
    }

    @Test
    public void pagesOpenAndMailGoesOut() {
        Setting_Activity settings = Robolectric.buildActivity(Setting_Activity.class).setup().get();
        // The tapped intent is a chooser; the mail intent it wraps sits in EXTRA_INTENT.
        Intent feedback = tap(settings, R.id.send_feedback_layout).getParcelableExtra(Intent.EXTRA_INTENT);
        // Uri.decode undoes any percent-encoding in the mailto data before comparing.
        assertEquals("mailto:feedback@mail.example", Uri.decode(feedback.getDataString()));
        assertEquals("MP3-All in one Feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        Change_Log_Activity log = Robolectric.buildActivity(Change_Log_Activity.class,
                tap(settings, R.id.change_log_layout)).setup().get();
        // The latest-version section is expected to hold 7 rows and the previous-version section
        // 3.
        assertEquals(7, ((LinearLayout) log.findViewById(R.id.LatestVersionLogLayout)).getChildCount());
        assertEquals(3, ((LinearLayout) log.findViewById(R.id.PreviousVersionLogLayout)).getChildCount());
        // The report button also opens a chooser wrapping a mail intent with its own subject.
        assertEquals("MP3-All in one Report", tap(log, R.id.report)
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_SUBJECT));

        SupportActivity support = Robolectric.buildActivity(SupportActivity.class,
                tap(settings, R.id.contributer_layout)).setup().get();
        // Each page tap starts a view intent whose data string is the page address.
        assertEquals("https://www.facebook.com/examplepage", tap(support, R.id.FacebookPageLayout).getDataString());
        assertEquals("https://twitter.com/exampleaccount", tap(support, R.id.TwitterPageLayout).getDataString());

        // Back from settings also starts the dashboard explicitly.
        settings.onBackPressed();
        assertEquals(DashBoard.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
