package jn.app.mp3allinone.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Hashtable;

/**
 * Fonts from the assets folder, and the language values the language screen stores.
 */
public class FontUtils {

    /** The stored language values, as ChangeLangaugeActivity writes and reads them. */
    public static final String ENGLISH_PATTERN = Constants.LanguageEnglish;
    public static final String ARABIC_PATTERN = Constants.LanguageArabic;
    public static final String GERMAN_PATTERN = Constants.LanguageGerman;
    public static final String SPANISH_PATTERN = Constants.LanguageSpanish;
    public static final String FRENCH_PATTERN = Constants.LanguageFrench;
    public static final String INDONESIAN_PATTERN = Constants.LanguageIndonesian;
    public static final String ITALIAN_PATTERN = Constants.LanguageItalian;
    public static final String JAPANESE_PATTERN = Constants.LanguageJapanese;
    public static final String KOREAN_PATTERN = Constants.LanguageKorean;
    public static final String RUSSIAN_PATTERN = Constants.LanguageRussian;
    public static final String TURKISH_PATTERN = Constants.LanguageTurkish;

    /** The same values, as Setting_Activity matches them. */
    public static final String LANGUAGE_ENGLISH = Constants.LanguageEnglish;
    public static final String LANGUAGE_ARABIC = Constants.LanguageArabic;
    public static final String LANGUAGE_GERMAN = Constants.LanguageGerman;
    public static final String LANGUAGE_SPANISH = Constants.LanguageSpanish;
    public static final String LANGUAGE_FRENCH = Constants.LanguageFrench;
    public static final String LANGUAGE_INDONESIAN = Constants.LanguageIndonesian;
    public static final String LANGUAGE_ITALIAN = Constants.LanguageItalian;
    public static final String LANGUAGE_JAPANESE = Constants.LanguageJapanese;
    public static final String LANGUAGE_KOREAN = Constants.LanguageKorean;
    public static final String LANGUAGE_RUSSIAN = Constants.LanguageRussian;
    public static final String LANGUAGE_TURKISH = Constants.LanguageTurkish;

    private static final Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();

    /** The font with this file name in the assets folder, loaded once. */
    private static Typeface getTypeface(Context context, String fontName) {
        Typeface typeface = typefaces.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            typefaces.put(fontName, typeface);
        }
        return typeface;
    }

    /** Sets the font on a text view (EditText, Button, RadioButton ...); other views are left as they are. */
    public static void setFont(View view, String fontName) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(getTypeface(view.getContext(), fontName));
        }
    }

    /** Clears the error text as soon as the user types into the field. */
    public static void bindErrorView(EditText editText, final TextView errorView) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorView.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
