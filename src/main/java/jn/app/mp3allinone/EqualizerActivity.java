/*
 * Attaches an Equalizer, a BassBoost and a PresetReverb to the player's current audio session,
 * then lets the user shape them with one slider per band, a preset spinner and two rotary
 * controllers for bass and 3D. onCreate restores band levels, preset position, bass strength and
 * reverb preset from the default SharedPreferences, and builds effects and sliders only when the
 * session id is nonzero. The toolbar switch routes through setEqualizerEnabled, which turns every
 * effect and widget on or off together. BandSlider maps each SeekBar position to a band level in
 * millibels, and PresetAdapter applies a device preset and pushes its levels back into the
 * sliders. onBackPressed writes the state back under the same keys onCreate reads and releases the
 * equalizer.
 */
package jn.app.mp3allinone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import jn.app.mp3allinone.utils.FontUtils;
import jn.app.mp3allinone.view.AnalogController;

public class EqualizerActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * One slider per equalizer band, in band order; stays null when no audio session exists, a
	 * case setEqualizerEnabled handles.
	 */
	private BandSlider[] bandSliders;
	private TextView presetPrefix;
	private Spinner presetSpinner;
	private Equalizer equalizer;
	private SwitchCompat equalizerSwitch;
	private AnalogController bassController, reverbController;
	PresetReverb reverb;
	BassBoost bassBoost;
	/**
	 * Session ids the effects were built on; the bass id is compared with the current session to
	 * decide whether to release and rebuild the bass effect.
	 */
	int bassSessionId = 0, reverbSessionId = 0;
	/**
	 * Controller positions on a 0..19 scale, derived from the stored strength and preset; they
	 * stay 0 when nothing is stored.
	 */
	private int bassProgress = 0, reverbProgress = 0;
	/** Bass boost strength and reverb preset last set here; -1 when none is stored. */
	static short bassStrength = -1, reverbPreset = -1;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_equalizer);

		presetPrefix = (TextView) findViewById(R.id.equalizerPresetPrefix);
		presetSpinner = (Spinner) findViewById(R.id.equalizerPresetSpinner);
		FontUtils.setFont(presetPrefix, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");

		// Bass and Reverb Controllers

		bassController = (AnalogController) findViewById(R.id.controllerBass);
		reverbController = (AnalogController) findViewById(R.id.controller3D);

		bassController.setLabel("Bass");
		bassController.trackPaint.setColor(Color.parseColor("#40ffffff"));
		bassController.progressPaint.setColor(getResources().getColor(
				R.color.playback_indicator));
		bassController.invalidate();

		reverbController.setLabel("3D");
		reverbController.trackPaint.setColor(Color.parseColor("#40ffffff"));
		reverbController.progressPaint.setColor(getResources().getColor(
				R.color.playback_indicator));
		reverbController.invalidate();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			toolbar.setTitle(R.string.header_equalizer);

			// The switch is built in code and its listener is this activity, so every toggle
			// reaches setEqualizerEnabled through onCheckedChanged.
			equalizerSwitch = new SwitchCompat(this);
			equalizerSwitch.setOnCheckedChangeListener(this);

			final Toolbar.LayoutParams params = new Toolbar.LayoutParams(
					android.view.Gravity.END
					);
			// Converts 16 dp to pixels with the screen density, e.g. density 2.0 gives 32 px on
			// each side.
			final int margin = (int) (16 * getResources().getDisplayMetrics().density);
			params.setMargins(margin, 0, margin, 0);
			toolbar.addView(equalizerSwitch, params);

	AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f);
            fadeIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            fadeIn.setInterpolator(this, android.R.anim.decelerate_interpolator);
		equalizerSwitch.startAnimation(fadeIn);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		final LinearLayout equalizerPanel = (LinearLayout) findViewById(R.id.equalizer_panel);
		// A session id of 0 means no player session; then no effects or sliders are created and
		// the panel stays empty.
		if (PlaybackController.getAudioSessionId() != 0) {
			final SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			equalizer = new Equalizer(0, PlaybackController.getAudioSessionId());
			// Band levels saved on the last Back come back before the sliders read them.
			if (sp.getString("prefEqualizerSettings", null) != null) {
				equalizer.setProperties(new Equalizer.Settings(sp.getString("prefEqualizerSettings", null)));
			}
			final short numberOfFrequencyBands = equalizer
					.getNumberOfBands();
			// The adapter keeps this same array, which the loop below fills before the spinner
			// dispatches its first selection after layout.
			bandSliders = new BandSlider[numberOfFrequencyBands];

			final PresetAdapter presetAdapter = new PresetAdapter(this,
					equalizer, bandSliders);
			presetSpinner.setAdapter(presetAdapter);
			// Stored preset ids are spinner positions minus one, Custom being -1, so adding one
			// gives the position; a missing key gives -1 and so position 0, Custom.
			presetSpinner.setSelection(sp.getInt("equalizerPresetId", -1) + 1);
			presetSpinner.setOnItemSelectedListener(presetAdapter);

			// Each inflate appends one row to the panel, so getChildAt(i) is the row just added
			// only while the panel holds no other children.
			for (short i = 0; i < numberOfFrequencyBands; ++i) {
				getLayoutInflater().inflate(R.layout.instance_eq_slider,
						equalizerPanel, true);
				bandSliders[i] = new BandSlider(equalizerPanel.getChildAt(i),
						equalizer, i, presetSpinner);
			}

			// Retrieve Reverb and Bass effect value from preferences
			reverbPreset = (short) sp.getInt("Three_D_effect", -1);
			// Both keys give -1 when absent, the value the rest of the class treats as nothing
			// stored.
			bassStrength = (short) sp.getInt("Bass_effect", -1);

			// Code to check and setBassBoost on a session
			try {
				int currentSession = PlaybackController.getAudioSessionId();
				// Builds a bass effect when none exists or the session changed, releasing the
				// previous one first so two effects never sit on one object.
				if (bassBoost == null || currentSession != bassSessionId) {
					if ((currentSession != bassSessionId) && bassBoost != null) {
						bassBoost.release();
						bassBoost = null;
					}
					try {
						bassBoost = new BassBoost(0, currentSession);
						bassSessionId = currentSession;
					} catch (java.lang.IllegalArgumentException e) {
						Log.e("EQULIZER", "getBassBoost() BassBoost not found exception: "
								+ e);
					} catch (java.lang.UnsupportedOperationException e) {
						Log.e("EQULIZER",
								"getBassBoost() Effect library not loaded exception: "
										+ e);
					}
				}

				// Set Bass boost settings for a particular session
				try {
					BassBoost.Settings settings = new BassBoost.Settings(
							bassBoost.getProperties().toString());
					// With nothing stored the strength defaults to 52 on the 0..1000 BassBoost
					// scale; otherwise the saved strength is reapplied.
					if (EqualizerActivity.bassStrength == -1) {
						settings.strength = 52;
					} else {
						settings.strength = EqualizerActivity.bassStrength;
					}
					bassBoost.setProperties(settings);
					// setProperties above already carries the strength; the direct call is made
					// only when the device reports the strength as adjustable.
					if (bassBoost.getStrengthSupported()) {
						bassBoost.setStrength(settings.strength);
					}
				} catch (java.lang.IllegalArgumentException e) {
					Log.e("setBassBoot()", "Bad parameter value" + e);
				} catch (java.lang.UnsupportedOperationException e) {
					Log.e("setBassBoot()", "get parameter() rejected" + e);
				} catch (java.lang.IllegalStateException e) {
					Log.e("setBassBoot()",
							"get parameter() called in wrong state" + e);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Code to check and setPresentReverb on session
			try {
				int currentSession = PlaybackController.getAudioSessionId();
				try {
					// The reverb is always built anew; with nothing stored it gets preset 0, which
					// PresetReverb defines as no reverb.
					reverb = new PresetReverb(0, currentSession);
					reverbSessionId = currentSession;
					if (EqualizerActivity.reverbPreset == -1) {
						reverb.setPreset((short) 0);
					} else {
						reverb.setPreset(EqualizerActivity.reverbPreset);
					}

				} catch (java.lang.IllegalArgumentException e) {
					Log.e("setPresentReverb()", "Bad parameter value" + e);
				} catch (java.lang.UnsupportedOperationException e) {
					Log.e("setPresentReverb()", "get parameter() rejected" + e);
				} catch (java.lang.IllegalStateException e) {
					Log.e("setPresentReverb()",
							"get parameter() called in wrong state" + e);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// When the stored flag differs from the switch, setChecked inside this call fires
			// onCheckedChanged, which re-enters setEqualizerEnabled with the same value; the inner
			// call finds them equal and the recursion stops there.
			setEqualizerEnabled(sp.getBoolean("prefUseEqualizer", false));

			// Setting bass progress
			if (bassStrength != -1 && bassBoost != null) {
				try {
					// Strength 0..1000 to progress 0..19, rounded back to the step it came from,
					// e.g. 526 * 19 / 1000 = 9.99 gives 10.
					bassProgress = Math.round(EqualizerActivity.bassStrength * 19 / 1000f);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (reverbPreset != -1 && reverb != null) {
				try {
					// Maps preset 0..6 onto 0..19 with integer math, e.g. preset 3 gives 57 / 6 =
					// 9.
					reverbProgress = reverb.getPreset() * 19 / 6;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Start setting bass and reverb progress
			
			if (bassProgress == 0) {
				// A computed position of 0 is drawn as 1 on the dial.
				bassController.setProgress(1);
			} else {
				bassController.setProgress(bassProgress);
			}

			if (reverbProgress == 0) {
				reverbController.setProgress(1);
			} else {
				reverbController.setProgress(reverbProgress);
			}
			

			// Bass Progress Change listener
			bassController
					.setOnProgressChangedListener(new AnalogController.ProgressListener() {

						@Override
						public void onProgressChanged(int progress) {

							try {
								// 52.63158 is about 1000 / 19, so position 19 gives strength 1000
								// and position 10 gives 526 after the cast truncates.
								bassStrength = (short) (52.63158f * progress);
								if (bassBoost.getStrengthSupported()) {
									bassBoost.setStrength(bassStrength);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			// Reverb Progress Change Listener
			reverbController
					.setOnProgressChangedListener(new AnalogController.ProgressListener() {

						@Override
						public void onProgressChanged(int progress) {
							try {
								// Inverse of the mapping above with integer division, e.g.
								// position 10 gives 60 / 19 = 3 and position 19 gives 6.
								reverbPreset = (short) (progress * 6 / 19);
								reverb.setPreset(reverbPreset);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});

		}
		FontUtils.setFont(findViewById(R.id.equalizerNotes), "HelveticaNeue Light.ttf");
	}

	
	@Override
	public void onBackPressed() {

		// The preference write below still runs after super returns, since this object stays alive
		// until the method ends.
		super.onBackPressed();
		if (equalizer != null) {
			try {
				final SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(this);
				// getSelectedItemId is the adapter's position minus one, so Custom is saved as -1;
				// apply writes asynchronously.
				sp.edit()
						.putString("prefEqualizerSettings",
								equalizer.getProperties().toString())
						.putBoolean("prefUseEqualizer",
								equalizerSwitch.isChecked())
						.putInt("equalizerPresetId",
								(int) presetSpinner.getSelectedItemId())
						.putInt("Bass_effect", EqualizerActivity.bassStrength)
						.putInt("Three_D_effect",
								EqualizerActivity.reverbPreset).apply();
				equalizer.release();
			} catch (Exception e) {
				Log.e("Equalizer", "exception" + e);
			}
		}
		finish();
	}

	private void setEqualizerEnabled(boolean enabled) {
		// The switch is touched only when it differs, which is what ends the re-entry through
		// onCheckedChanged.
		if (equalizerSwitch.isChecked() != enabled) {
			equalizerSwitch.setChecked(enabled);
		}
		if (equalizer != null) {
			equalizer.setEnabled(enabled);
		}
		if (presetPrefix != null) {
			presetPrefix.setEnabled(enabled);
		}
		if (presetSpinner != null) {
			presetSpinner.setEnabled(enabled);
		}
		if(reverb != null){
			reverb.setEnabled(enabled);
		}
		if(enabled){
			if(bassBoost != null){
				bassBoost.setEnabled(true);
            }
        }else{
        	if(bassBoost != null){
				bassBoost.setEnabled(false);
            }
        }
		// With nothing playing there are no band sliders; the switch still toggles.
		for (BandSlider bandSlider : bandSliders != null ? bandSliders : new BandSlider[0]) {
			if (enabled) {
				bandSlider.slider.setAlpha(1f);
				// mutate gives this thumb its own drawable state, so the alpha change does not
				// reach thumbs sharing the same drawable.
				bandSlider.slider.getThumb().mutate().setAlpha(255);
			} else {
				bandSlider.slider.setAlpha(0.75f);
				bandSlider.slider.getThumb().mutate().setAlpha(0);
			}

			bandSlider.slider.setEnabled(enabled);
			bandSlider.bandName.setEnabled(enabled);
		}

		// Each toggle broadcasts one of the two audio effect session intents, carrying the player
		// session id and this package name.
		if (!enabled) {
			Intent intent = new Intent(
					AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
			intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
					PlaybackController.getAudioSessionId());
			intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());

			sendBroadcast(intent);
		} else {
			Intent intent = new Intent(
					AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
			intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
					PlaybackController.getAudioSessionId());
			intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());

			sendBroadcast(intent);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		setEqualizerEnabled(isChecked);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;

		// The toolbar Up arrow takes the same save-and-release path as the Back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}

	/** Slider for controlling frequency band levels */
	public final class BandSlider implements SeekBar.OnSeekBarChangeListener {

		final SeekBar slider;
		final TextView bandName;
		private final Equalizer equalizer;
		private final short bandIndex;
		/**
		 * Kept visible because PresetAdapter uses it to turn band levels back into slider
		 * positions.
		 */
		final short minLevel;
		private final short maxLevel;
		private final TextView minusDb;
		private final TextView plusDb;
		private final Spinner presetSpinner;
		private Context context;

		public BandSlider(View view, Equalizer equalizer, short bandIndex,
				Spinner presetSpinner) {

			this.equalizer = equalizer;
			this.bandIndex = bandIndex;
			this.presetSpinner = presetSpinner;
			context = EqualizerActivity.this;

			slider = (SeekBar) view.findViewById(R.id.eq_slider);
			bandName = (TextView) view.findViewById(R.id.eq_band_name);
			minusDb = (TextView) view.findViewById(R.id.minus_db);
			plusDb = (TextView) view.findViewById(R.id.plus_db);
			FontUtils.setFont(bandName, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
			FontUtils.setFont(minusDb, "HelveticaNeue Light.ttf");
			FontUtils.setFont(plusDb, "HelveticaNeue Light.ttf");
			// getCenterFreq returns milliHertz, so dividing by 1000 gives Hz, e.g. 60000 becomes
			// 60 Hz.
			bandName.setText(Integer.toString(equalizer.getCenterFreq(bandIndex) / 1000) + " Hz"); 


			final short[] bandLevelRange = equalizer.getBandLevelRange();
			this.minLevel = bandLevelRange[0];
			this.maxLevel = bandLevelRange[1];
			// Band levels are millibels, so dividing by 100 gives decibels, e.g. -1500 becomes
			// -15.
			int minDb = this.minLevel / 100;
			int maxDb = this.maxLevel / 100;
		minusDb.setText(minDb+" db");
			plusDb.setText(maxDb +" db");

			// The slider covers the level range shifted to start at zero, e.g. a range of
			// -1500..1500 gives a maximum of 3000; this relies on the minimum being negative or
			// zero.
			slider.setMax(Math.abs(this.minLevel) + this.maxLevel);

			final short bandLevel = equalizer.getBandLevel(bandIndex);
			// In that example a level of 0 puts the thumb at 1500, the middle.
			slider.setProgress(Math.abs(bandLevelRange[0]) + bandLevel);
			slider.setOnSeekBarChangeListener(this);
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
			// When the user releases the thumb the spinner moves to Custom, id -1, which
			// onItemSelected ignores, so the hand-set levels stay.
			presetSpinner.setSelection(0);
		}

		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Runs both for drags and for setProgress calls from preset selection; position 1500
			// minus 1500 gives 0 mB in the example range.
			equalizer
					.setBandLevel(
							bandIndex,
							(short) (progress - Math.abs(minLevel)));
		}
	}

	private final class PresetAdapter extends BaseAdapter implements
			AdapterView.OnItemSelectedListener {

		private String[] presetNames;
		private Equalizer equalizer;
		private BandSlider[] sliders;
		private Context context;

		PresetAdapter(Context context, Equalizer equalizer, BandSlider[] sliders) {
			this.context = context;
			this.equalizer = equalizer;
			this.sliders = sliders;

			// One more entry than the device offers presets, because position 0 is Custom.
			presetNames = new String[equalizer.getNumberOfPresets() + 1];

			presetNames[0] = "Custom";
			// Device preset i fills position i + 1, matching getItemId, which subtracts one.
			for (short i = 0; i < presetNames.length - 1; i++) {
				presetNames[i + 1] = equalizer.getPresetName(i);
			}
		}

		@Override
		public final int getCount() {
			return presetNames.length;
		}

		@Override
		public final Object getItem(int position) {
			return presetNames[position];
		}

		// Position 0 is the custom entry, so preset ids are shifted by one
		@Override
		public final long getItemId(int position) {
			return position - 1;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			// A new view is built on each call; convertView is not reused.
			final TextView tv = new TextView(EqualizerActivity.this);
			tv.setGravity(android.view.Gravity.CENTER);
			tv.setPadding(16, 16, 16, 16);
			tv.setTextSize(16);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow, 0);
			tv.setText(presetNames[position]);
			tv.setTextColor(Color.parseColor("#ffffff"));
			FontUtils.setFont(tv, "Helvetica Neue LT Com 35 Thin.ttf");
			return tv;
		}

		@Override
		public final View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			final TextView tv = new TextView(EqualizerActivity.this);
			tv.setPadding(16, 16, 16, 16);
			tv.setTextSize(16);
			tv.setGravity(android.view.Gravity.CENTER_VERTICAL);
			tv.setText(presetNames[position]);
			tv.setTextColor(Color.parseColor("#ffffff"));
			FontUtils.setFont(tv, "Helvetica Neue LT Com 35 Thin.ttf");

			tv.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
			return tv;
		}

		@Override
		public final void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Custom leaves the bands as they are; any other id applies the device preset and
			// moves each slider to its new level, which calls setBandLevel again with the same
			// value through onProgressChanged.
			if (id != -1) {
				equalizer.usePreset((short) id);
				for (short i = 0; i < sliders.length; i++) {
					final BandSlider band = sliders[i];
					short bandLevel = equalizer
							.getBandLevel(i);
					band.slider.setProgress(Math.abs(band.minLevel)
							+ bandLevel);
				}
			}
		}

		@Override
		public final void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
