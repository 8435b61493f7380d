/*
 * Lets the user pick the app's interface language from eleven radio buttons, persists the choice,
 * and applies it by switching the locale and restarting this screen. onCreate reads the saved
 * value from default shared preferences to pre-check one button, then attaches a listener to each
 * button. Each listener commits the new value, sets the default locale and resource configuration,
 * recreates the activity without animation and raises an update flag through AppContextHelper.
 * onBackPressed reads that flag back to decide between reopening DashBoard as a fresh task and
 * simply finishing, then clears it. The ad banner exists only if the network was available in
 * onCreate, so every lifecycle hook null-checks it.
 */
package jn.app.mp3allinone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.android.gms.ads.AdView;

import java.util.Locale;

import jn.app.mp3allinone.utils.AppContextHelper;
import jn.app.mp3allinone.utils.FontUtils;

public class ChangeLangaugeActivity extends AppCompatActivity {

	/**
	 * One button per supported language; the listeners capture these fields directly, so they must
	 * all be assigned before any listener is registered.
	 */
	private RadioButton englishRadio, arabicRadio, germanRadio, spanishRadio, frenchRadio, indonesianRadio, italianRadio,
			japaneseRadio, koreanRadio, russianRadio, turkishRadio;
	
	private Toolbar toolbar;
	
	private AdView adView;
	private LinearLayout bannerAdLayout;
	
	/**
	 * Default shared preferences hold the chosen language under the "change_language" key; the
	 * single editor is created once in onCreate and reused by every listener.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_change_language);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		// The layout may have no toolbar, and the action bar calls below are skipped both when it
		// is missing and when setSupportActionBar leaves no action bar.
		if(toolbar != null) {

			toolbar.setTitle(this.getResources().getString(R.string.change_language));
			setSupportActionBar(toolbar);

			if(getSupportActionBar() != null) {

				// Turns on the up arrow, whose press reaches onOptionsItemSelected as
				// android.R.id.home and is sent to onBackPressed.
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
			}
		}
		
		bannerAdLayout = (LinearLayout) this.findViewById(R.id.BannerAdFirstAdLayout);
		
		englishRadio = (RadioButton) this.findViewById(R.id.english);
		arabicRadio = (RadioButton) this.findViewById(R.id.arabic);
		germanRadio = (RadioButton) this.findViewById(R.id.german);
		spanishRadio = (RadioButton) this.findViewById(R.id.spanish);
		frenchRadio = (RadioButton) this.findViewById(R.id.french);
		indonesianRadio = (RadioButton) this.findViewById(R.id.indonessian); 
		italianRadio = (RadioButton) this.findViewById(R.id.italian);
		japaneseRadio = (RadioButton) this.findViewById(R.id.japanese);
		koreanRadio = (RadioButton) this.findViewById(R.id.korean);
		russianRadio = (RadioButton) this.findViewById(R.id.russian);
		turkishRadio = (RadioButton) this.findViewById(R.id.turkish);
		
		// With no connection at this moment adView stays null and nothing is added to the banner
		// layout; onResume, onPause and onDestroy depend on that null.
		if (MyApplication.isNetworkAvailable(ChangeLangaugeActivity.this)) {
			adView = MyApplication.createBannerAd(ChangeLangaugeActivity.this);
			bannerAdLayout.addView(adView);
		}
		
		FontUtils.setFont(englishRadio, "Helvetica Neue LT Com 35 Thin.ttf");
		FontUtils.setFont(arabicRadio, "Helvetica Neue LT Com 35 Thin.ttf");
		FontUtils.setFont(germanRadio, "Helvetica Neue LT Com 35 Thin.ttf");
		FontUtils.setFont(spanishRadio, "Helvetica Neue LT Com 35 Thin.ttf");
		FontUtils.setFont(frenchRadio, "Helvetica Neue LT Com 35 Thin.ttf");
		FontUtils.setFont(indonesianRadio, "Helvetica Neue LT Com 35 Thin.ttf");
		FontUtils.setFont(italianRadio, "Helvetica Neue LT Com 35 Thin.ttf");
		FontUtils.setFont(japaneseRadio, "Helvetica Neue LT Com 35 Thin.ttf");
		FontUtils.setFont(koreanRadio, "Helvetica Neue LT Com 35 Thin.ttf");
		FontUtils.setFont(russianRadio, "Helvetica Neue LT Com 35 Thin.ttf");
		FontUtils.setFont(turkishRadio, "Helvetica Neue LT Com 35 Thin.ttf");

		// The stored value is one of the FontUtils pattern constants written by the listeners
		// below, and it is compared back with String.matches, which treats each pattern as a
		// regular expression.
		final String langPref = "change_language";
		// On first run the preference is absent, so the empty default is used and, unless some
		// pattern accepts an empty string, the chain ends in the final else that checks English.
		String currentlang = prefs.getString(langPref, "");
		
		// Patterns are tried in a fixed order from English to Turkish and the first match wins, so
		// only one button is checked here.
		if(currentlang.matches(FontUtils.ENGLISH_PATTERN)) {
			
			englishRadio.setChecked(true);
		}

		else {
			
			if(currentlang.matches(FontUtils.ARABIC_PATTERN)) {
				
				arabicRadio.setChecked(true);
			}

			else {

				if(currentlang.matches(FontUtils.GERMAN_PATTERN)) {
					
					germanRadio.setChecked(true);
				}

				else {

					if(currentlang.matches(FontUtils.SPANISH_PATTERN)) {
						
						spanishRadio.setChecked(true);
					}

					else {

						if(currentlang.matches(FontUtils.FRENCH_PATTERN)) {
							
							frenchRadio.setChecked(true);
						}

						else {

							if(currentlang.matches(FontUtils.INDONESIAN_PATTERN)) {
								
								indonesianRadio.setChecked(true);
							}

							else {

								if(currentlang.matches(FontUtils.ITALIAN_PATTERN)) {
									
									italianRadio.setChecked(true);
								}

								else {

									if(currentlang.matches(FontUtils.JAPANESE_PATTERN)) {
										
										japaneseRadio.setChecked(true);
									}

									else {

										if(currentlang.matches(FontUtils.KOREAN_PATTERN)) {
											
											koreanRadio.setChecked(true);
										}

										else {

											if(currentlang.matches(FontUtils.RUSSIAN_PATTERN)) {
												
												russianRadio.setChecked(true);
											}

											else {

												if(currentlang.matches(FontUtils.TURKISH_PATTERN)) {
													
													turkishRadio.setChecked(true);
												}

												else {
													
													// Any unrecognised stored value also falls back to
													// English, so one button is always checked on entry.
													englishRadio.setChecked(true);
												}
											}
										}
									}
								}
							}

						}
					}
				}

			}
		}
		
		// Listeners are attached only after the initial setChecked calls above, so pre-checking
		// the saved language does not fire a listener and trigger a restart loop.
		turkishRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Only the checked (true) branch below does any work; an unchecking event does
				// nothing further.
				turkishRadio.setChecked(isChecked);

				if(isChecked) {

					// commit writes synchronously, so the new value is on disk before finish and
					// the restart, and the recreated activity's onCreate reads it back to check
					// this button.
					prefsEditor.putString(langPref,FontUtils.TURKISH_PATTERN).commit();

					// Setting both the JVM default locale and the resources configuration makes
					// later lookups through Locale.getDefault and through getResources use the new
					// language.
					Locale locale = new Locale("tr");
					Locale.setDefault(locale);
					android.content.res.Configuration config = new android.content.res.Configuration();
					config.locale = locale;
					// The fresh Configuration carries only the locale, and the display metrics are
					// passed unchanged, so only the language part of the resources is replaced.
					getResources().updateConfiguration(config, getResources().getDisplayMetrics());
					
					// Reusing this activity's own intent and finishing before starting it
					// recreates the same screen, now inflated with strings of the new locale; the
					// no-animation flag and overridePendingTransition(0, 0) hide the swap.
					Intent in = getIntent();
					in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					startActivity(in);
					overridePendingTransition(0, 0);

                    // Setting the context before setUpdateScreen(true) pairs with onBackPressed,
                    // which reads UPDATE_SCREEN from the helper's preferences to know a language
                    // change happened.
                    AppContextHelper.setContext(ChangeLangaugeActivity.this);
                    AppContextHelper.setUpdateScreen(true);
				}		
			}
		});
		
		// Same sequence as the Turkish listener, with the Russian pattern and locale code "ru".
		russianRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				russianRadio.setChecked(isChecked);

				if(isChecked) {

					prefsEditor.putString(langPref,FontUtils.RUSSIAN_PATTERN).commit();

					Locale locale = new Locale("ru");
					Locale.setDefault(locale);
					android.content.res.Configuration config = new android.content.res.Configuration();
					config.locale = locale;
					getResources().updateConfiguration(config, getResources().getDisplayMetrics());
					
					Intent in = getIntent();
					in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					startActivity(in);
					overridePendingTransition(0, 0);

                    AppContextHelper.setContext(ChangeLangaugeActivity.this);
                    AppContextHelper.setUpdateScreen(true);
				}
			}
		});
		
		// Same sequence, with the Korean pattern and locale "ko".
		koreanRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				koreanRadio.setChecked(isChecked);

				if(isChecked) {

					prefsEditor.putString(langPref,FontUtils.KOREAN_PATTERN).commit();

					Locale locale = new Locale("ko");
					Locale.setDefault(locale);
					android.content.res.Configuration config = new android.content.res.Configuration();
					config.locale = locale;
					getResources().updateConfiguration(config, getResources().getDisplayMetrics());
					
					Intent in = getIntent();
					in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					startActivity(in);
					overridePendingTransition(0, 0);

                    AppContextHelper.setContext(ChangeLangaugeActivity.this);
                    AppContextHelper.setUpdateScreen(true);
				}
			}
		});
		
		// Same sequence, with the Japanese pattern and locale "ja".
		japaneseRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				japaneseRadio.setChecked(isChecked);

				if(isChecked) {

					prefsEditor.putString(langPref,FontUtils.JAPANESE_PATTERN).commit();

					Locale locale = new Locale("ja");
					Locale.setDefault(locale);
					android.content.res.Configuration config = new android.content.res.Configuration();
					config.locale = locale;
					getResources().updateConfiguration(config, getResources().getDisplayMetrics());
					
					Intent in = getIntent();
					in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					startActivity(in);
					overridePendingTransition(0, 0);

                    AppContextHelper.setContext(ChangeLangaugeActivity.this);
                    AppContextHelper.setUpdateScreen(true);
				}
			}
		});
		
		// Same sequence, with the Italian pattern and locale "it".
		italianRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				italianRadio.setChecked(isChecked);

				if(isChecked) {

					prefsEditor.putString(langPref,FontUtils.ITALIAN_PATTERN).commit();

					Locale locale = new Locale("it");
					Locale.setDefault(locale);
					android.content.res.Configuration config = new android.content.res.Configuration();
					config.locale = locale;
					getResources().updateConfiguration(config, getResources().getDisplayMetrics());
					
					Intent in = getIntent();
					in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					startActivity(in);
					overridePendingTransition(0, 0);

                    AppContextHelper.setContext(ChangeLangaugeActivity.this);
                    AppContextHelper.setUpdateScreen(true);
				}
			}
		});
		
		indonesianRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				indonesianRadio.setChecked(isChecked);

				if(isChecked) {

					prefsEditor.putString(langPref,FontUtils.INDONESIAN_PATTERN).commit();

					// Java's Locale uses "in" as the language code for Indonesian, so this value
					// is written for it.
					Locale locale = new Locale("in");
					Locale.setDefault(locale);
					android.content.res.Configuration config = new android.content.res.Configuration();
					config.locale = locale;
					getResources().updateConfiguration(config, getResources().getDisplayMetrics());
					
					Intent in = getIntent();
					in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					startActivity(in);
					overridePendingTransition(0, 0);

                    AppContextHelper.setContext(ChangeLangaugeActivity.this);
                    AppContextHelper.setUpdateScreen(true);
				}
			}
		});
		
		// Same sequence, with the French pattern and locale "fr".
		frenchRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				frenchRadio.setChecked(isChecked);

				if(isChecked) {

					prefsEditor.putString(langPref, FontUtils.FRENCH_PATTERN).commit();

					Locale locale = new Locale("fr");
					Locale.setDefault(locale);
					android.content.res.Configuration config = new android.content.res.Configuration();
					config.locale = locale;
					getResources().updateConfiguration(config, getResources().getDisplayMetrics());
					
					Intent in = getIntent();
					in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					startActivity(in);
					overridePendingTransition(0, 0);

                    AppContextHelper.setContext(ChangeLangaugeActivity.this);
                    AppContextHelper.setUpdateScreen(true);
				}
			}
		});

		// Same sequence, with the Spanish pattern and locale "es".
		spanishRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				spanishRadio.setChecked(isChecked);

				if(isChecked) {

					prefsEditor.putString(langPref, FontUtils.SPANISH_PATTERN).commit();

					Locale locale = new Locale("es");
					Locale.setDefault(locale);
					android.content.res.Configuration config = new android.content.res.Configuration();
					config.locale = locale;
					getResources().updateConfiguration(config, getResources().getDisplayMetrics());
					
					Intent in = getIntent();
					in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					startActivity(in);
					overridePendingTransition(0, 0);

                    AppContextHelper.setContext(ChangeLangaugeActivity.this);
                    AppContextHelper.setUpdateScreen(true);
				}
			}
		});

		// Same sequence, with the German pattern and locale "de".
		germanRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				germanRadio.setChecked(isChecked);

				if(isChecked) {

					prefsEditor.putString(langPref,FontUtils.GERMAN_PATTERN).commit();

					Locale locale = new Locale("de");
					Locale.setDefault(locale);
					android.content.res.Configuration config = new android.content.res.Configuration();
					config.locale = locale;
					getResources().updateConfiguration(config, getResources().getDisplayMetrics());
					
					Intent in = getIntent();
					in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					startActivity(in);
					overridePendingTransition(0, 0);

                    AppContextHelper.setContext(ChangeLangaugeActivity.this);
                    AppContextHelper.setUpdateScreen(true);
				}
			}
		});

		// Same sequence, with the Arabic pattern and locale "ar".
		arabicRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				arabicRadio.setChecked(isChecked);

				if(isChecked) {

					prefsEditor.putString(langPref,FontUtils.ARABIC_PATTERN).commit();

					Locale locale = new Locale("ar");
					Locale.setDefault(locale);
					android.content.res.Configuration config = new android.content.res.Configuration();
					config.locale = locale;
					getResources().updateConfiguration(config, getResources().getDisplayMetrics());
					
					Intent in = getIntent();
					in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					startActivity(in);
					overridePendingTransition(0, 0);

                    AppContextHelper.setContext(ChangeLangaugeActivity.this);
                    AppContextHelper.setUpdateScreen(true);
				}
			}
		});

		// Same sequence, with the English pattern and locale "en", which is also the fallback
		// choice in onCreate.
		englishRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				englishRadio.setChecked(isChecked);

				if(isChecked) {

					prefsEditor.putString(langPref,FontUtils.ENGLISH_PATTERN).commit();

					Locale locale = new Locale("en");
					Locale.setDefault(locale);
					android.content.res.Configuration config = new android.content.res.Configuration();
					config.locale = locale;
					getResources().updateConfiguration(config, getResources().getDisplayMetrics());
					
					Intent in = getIntent();
					in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					startActivity(in);
					overridePendingTransition(0, 0);

                    AppContextHelper.setContext(ChangeLangaugeActivity.this);
                    AppContextHelper.setUpdateScreen(true);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Routing the home item through onBackPressed gives the toolbar arrow the same update-flag
		// handling as the system back key; any other item goes to the default handling.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * adView is null when no banner was created in onCreate, so each lifecycle hook checks it
	 * before forwarding resume, pause or destroy.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if(adView != null) {
			adView.resume();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if(adView != null) {
			adView.pause();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		if(adView != null) {
			adView.destroy();
		}
	}
	
	@Override
	public void onBackPressed() {

        AppContextHelper.setContext(ChangeLangaugeActivity.this);

        // True only when a language listener ran since the flag was last cleared; the false
        // default covers a key that was never written.
        if (AppContextHelper.preferences.getBoolean("UPDATE_SCREEN", false)) {

            Intent intent = new Intent(ChangeLangaugeActivity.this, DashBoard.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            // DashBoard is started first, then finishAffinity closes this activity and those below
            // it with the same affinity, leaving the new dashboard on top, now built under the
            // chosen locale.
            finishAffinity();

        } else {

            finish();
        }

        // The flag is cleared on both branches so a later back press without a new language choice
        // just finishes.
        AppContextHelper.setContext(ChangeLangaugeActivity.this);
        AppContextHelper.setUpdateScreen(false);
	}
}
