package jn.app.mp3allinone.utils;

/**
 * Values shared across the app.
 */
public class Constants {

    /*
     * The languages the user can choose. ChangeLangaugeActivity stores one of these under
     * "change_language"; MyApplication and Setting_Activity match the stored value against them
     * with String.matches, so each is a plain word that also matches itself as a pattern.
     */
    public static final String LanguageEnglish = "english";
    public static final String LanguageArabic = "arabic";
    public static final String LanguageGerman = "german";
    public static final String LanguageSpanish = "spanish";
    public static final String LanguageFrench = "french";
    public static final String LanguageIndonesian = "indonesian";
    public static final String LanguageItalian = "italian";
    public static final String LanguageJapanese = "japanese";
    public static final String LanguageKorean = "korean";
    public static final String LanguageRussian = "russian";
    public static final String LanguageTurkish = "turkish";
}
