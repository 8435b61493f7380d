package jn.app.mp3allinone.utils;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import jn.app.mp3allinone.MyApplication;

import static org.junit.Assert.assertEquals;

/** The language the language screen stores is the one the app starts in. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void storedLanguageSetsLocaleAtStart() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("change_language", FontUtils.GERMAN_PATTERN).commit();
        app.onCreate();
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
    }
}
