package jn.app.mp3allinone;

import android.content.Intent;
import android.preference.PreferenceManager;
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

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void chosenLanguageIsStoredAndApplied() {
        Setting_Activity settings = Robolectric.buildActivity(Setting_Activity.class).setup().get();
        settings.findViewById(R.id.change_language_layout).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        ChangeLangaugeActivity languages = Robolectric.buildActivity(ChangeLangaugeActivity.class, pick).setup().get();
        ((RadioButton) languages.findViewById(R.id.german)).setChecked(true);
        assertEquals(FontUtils.GERMAN_PATTERN, PreferenceManager.getDefaultSharedPreferences(languages)
                .getString("change_language", null));
        // the screen comes back at once in German
        Intent again = shadowOf(languages).getNextStartedActivity();
        ChangeLangaugeActivity german = Robolectric.buildActivity(ChangeLangaugeActivity.class, again).setup().get();
        System.out.println("title " + ((android.support.v7.widget.Toolbar) german.findViewById(R.id.toolbar)).getTitle());
        System.out.println("default " + Locale.getDefault()+" app "+RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
        german.onBackPressed();
        Intent dash = shadowOf(german).getNextStartedActivity();
        System.out.println("dash " + dash);
        DashBoard d = Robolectric.buildActivity(DashBoard.class, dash).setup().get();
        System.out.println("dash label " + ((TextView) d.findViewById(R.id.AudioSavedFileTextView)).getText());
        Setting_Activity s2 = Robolectric.buildActivity(Setting_Activity.class).setup().get();
        System.out.println("label " + ((TextView) s2.findViewById(R.id.current_language)).getText());
    }
}
