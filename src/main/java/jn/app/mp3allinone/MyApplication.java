/*
 * Sets up process-wide state when the app starts and holds static helpers that screens call later.
 * onCreate runs these steps in order: it creates output folders under external storage, applies
 * the saved language, opens the "userPref" preferences, starts the ffmpeg binary load and
 * initializes the image loader. Two interstitial ads live in static fields; each load call builds
 * a new ad and the matching show call displays it only once it has loaded. incrementAdClickCount
 * and shouldShowAd share the "click_event_ad" counter, and incrementAdClickCount writes through
 * prefsEditor, so onCreate must have run first.
 */
package jn.app.mp3allinone;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.u.securekeys.SecureEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

import jn.app.mp3allinone.ffmpeg.FfmpegState;
import jn.app.mp3allinone.ffmpeg.callback.LoadCallback;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.AppContextHelper;
import jn.app.mp3allinone.utils.AppInitializer;
import jn.app.mp3allinone.utils.Constants;

public class MyApplication extends Application {

	public static final String tag = MyApplication.class.getSimpleName();
	
	/**
	 * When true, buildAdRequest registers its listed test devices on every ad request it builds.
	 */
	public static boolean testMode = false;
	
	/**
	 * Root of every output folder below, evaluated once when the class loads.
	 */
	public static final String storageRoot = Environment.getExternalStorageDirectory() + File.separator;

	public static final String trimmedSongDir = storageRoot + "mp3allinone/MyCreation/TrimmedSong";
	public static final String mergedSongDir = storageRoot + "mp3allinone/MyCreation/MergedSong";
	public static final String mixedSongDir = storageRoot + "mp3allinone/MyCreation/MixedSong";
	
	public static final String mixedSongTempDir = storageRoot + "mp3allinone/MyCreation/MixedSong/.temp";
	public static final String mergedSongTempDir = storageRoot + "mp3allinone/MyCreation/MergedSong/.temp";
	
	public static final String audioRecorderDir = storageRoot + "mp3allinone/MyCreation/AudioRecoder";
	
	public static final String audioConverterDir = storageRoot + "mp3allinone/MyCreation/AudioConverter";
	public static final String audioExtracterDir = storageRoot + "mp3allinone/MyCreation/AudioExtracter";
	public static final String audioOmitterDir = storageRoot + "mp3allinone/MyCreation/AudioOmitter";
	public static final String tempAudioDir = storageRoot + "mp3allinone/MyCreation/TempAudio";
	
	public static final String audioSplitterDir = storageRoot + "mp3allinone/MyCreation/AudioSplitter";
	
	/**
	 * Both are set in onCreate on the "userPref" file. prefsEditor stays null until then, and
	 * incrementAdClickCount depends on it.
	 */
	public static SharedPreferences userPrefs;
	public static SharedPreferences.Editor prefsEditor;
	
	/**
	 * Each field holds the latest interstitial built by its load method. The show and check
	 * methods treat null, or an ad that has not finished loading, as nothing to show.
	 */
	public static InterstitialAd fullScreenAd;
	public static InterstitialAd secondFullScreenAd;
	
	/**
	 * static instance of this application
	 * 
	 */
	private static MyApplication instance;



	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first because the ffmpeg load further down passes this instance to
		// FFmpeg.getInstance.
		instance = this;
		PermissionUtils.init(this);

		// Not every directory constant is created in this method: audioOmitterDir, tempAudioDir
		// and audioSplitterDir are not.
		createDirectory(audioRecorderDir);			
		
		createDirectory(trimmedSongDir);
		createDirectory(mergedSongDir);
		
		// mkdirs also creates missing parents, so making mixedSongTempDir creates mixedSongDir
		// too, and the mixedSongDir call below then finds it already there.
		createDirectory(mixedSongTempDir);
		createDirectory(mergedSongTempDir);
		createDirectory(mixedSongDir);
		
		
		createDirectory(audioConverterDir);    	
		createDirectory(audioExtracterDir);
		
		AppInitializer.init(this);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit();
		// The stored choice defaults to "0". String.matches treats each Constants value as a
		// regular expression that must match the whole stored string. A value matching none of
		// them falls through to English, as does the English value itself.
		String language = sp.getString("change_language", "0");
		if (!language.matches(Constants.LanguageEnglish)) {

			if (language.matches(Constants.LanguageArabic)) {
				setLocale("ar");

			} else if (language.matches(Constants.LanguageGerman)) {
				setLocale("de");

			} else if (language.matches(Constants.LanguageSpanish)) {
				setLocale("es");

			} else if (language.matches(Constants.LanguageFrench)) {
				setLocale("fr");

			} else if (language.matches(Constants.LanguageIndonesian)) {
				setLocale("in");

			} else if (language.matches(Constants.LanguageItalian)) {
				setLocale("it");

			} else if (language.matches(Constants.LanguageJapanese)) {
				setLocale("ja");

			} else if (language.matches(Constants.LanguageKorean)) {
				setLocale("ko");

			} else if (language.matches(Constants.LanguageRussian)) {
				setLocale("ru");

			} else if (language.matches(Constants.LanguageTurkish)) {
				setLocale("tr");

			} else {
				setLocale("en");

			}
		} else {
			setLocale("en");

		}
		
		
		userPrefs = getApplicationContext().getSharedPreferences("userPref", Context.MODE_PRIVATE);
		prefsEditor = userPrefs.edit();
		
		LoadCallback callback = new LoadCallback() {
		};
		// Any exception while starting the ffmpeg load marks FfmpegState.loaded false. The
		// callback passed in overrides nothing.
		try {
		        FFmpeg ffmpeg = FFmpeg.getInstance(instance);
		        ffmpeg.loadBinary(new FfmpegState.LoadHandler(callback));
		} catch (Exception e) {
				FfmpegState.loaded = false;

		}
		
		ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this);
		// The builder fills in the defaults of everything else. Its getStreamFromNetwork always
		// throws IOException.
		configBuilder.imageDownloader(new BaseImageDownloader(this) {
			AppContextHelper helper;
			{
				this.helper = AppContextHelper.getInstance(MyApplication.this);
			} 
			@Override
			protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
				throw new IOException();
			}
		});

		ImageLoaderConfiguration config = configBuilder.build();
	ImageLoader.getInstance().init(config);
	}

	/**
	 * Builds a fresh Configuration holding only the locale, makes it the JVM default and pushes it
	 * into this Application's resources, so string lookups through the application context use it.
	 * For example, "de" selects values-de resources where present.
	 */
	private void setLocale( String localeString ) {
        Locale locale = new Locale( localeString );
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getResources().updateConfiguration( configuration, getResources().getDisplayMetrics() );
    }
	
	/**
	 * Reads the counter through the given context's "userPref" file but writes through the static
	 * prefsEditor, which points at the same file. A count of 3 becomes 4 and is committed
	 * synchronously.
	 */
	public static void incrementAdClickCount (Context context)
	{
		SharedPreferences userPrefs = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
		int clickCount = userPrefs.getInt("click_event_ad", 0);
		clickCount++;
		prefsEditor.putInt("click_event_ad", clickCount);
		prefsEditor.commit();
	}
	
	/**
	 * True only for a nonzero multiple of four: counts 4 and 8 give true, while 0, 3 and 5 give
	 * false. The counter itself is left unchanged.
	 */
	public static boolean shouldShowAd(Context context)
	{
		SharedPreferences userPrefs = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
		int clickCount = userPrefs.getInt("click_event_ad", 0);
		if(clickCount != 0 && clickCount % 4 == 0) {
		return true;
		}
		else
		{
		return false;
		}
	}
	
	
	/**
	 * An existing folder is left alone. The result of mkdirs is ignored, so a folder that cannot
	 * be created raises nothing here.
	 */
	private static void createDirectory(String directory) {
		
		File folder = new File(directory);
    	if(!folder.exists()) {
    		folder.mkdirs();
    	}

	}


	
	/**
	 * Builds a smart banner whose unit id comes from SecureEnvironment under "banner_id", starts
	 * loading it at once and returns the view for the caller to place. The listener adds nothing
	 * beyond the default handlers.
	 */
	public static AdView createBannerAd(Context context) {
		String bannerId = SecureEnvironment.getString("banner_id");
		AdView bannerAd = new AdView(context);
		bannerAd.setAdUnitId(bannerId);
		bannerAd.setAdSize(AdSize.SMART_BANNER);
		AdRequest adRequest = buildAdRequest().build();
		bannerAd.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
		});
		bannerAd.loadAd(adRequest);
		return bannerAd;
	}
	
	/**
	 * nextInt(3) yields 0 to 2, so the result is 3, 4 or 5.
	 */
	public static int randomAdInterval() {
		Random rand = new Random();
		int n = rand.nextInt(3) + 3;
		return n;
	}
	
	/**
	 * nextInt(100) yields 0 to 99, so the result runs from 1 to 100 inclusive.
	 */
	public static int randomPercent() {
		Random rand = new Random();
		int n = rand.nextInt(100) + 1;
		return n;
	}
	
	/**
	 * Returns the builder unbuilt so that callers call build() themselves. Both branches return
	 * the same builder, and test devices are added only in testMode.
	 */
	private static AdRequest.Builder buildAdRequest() {
      	  AdRequest.Builder builder = new AdRequest.Builder();
        	  if (testMode) {
			  // This will request test ads on the emulator and
          	  // device by passing this hashed device ID.                
              builder.addTestDevice("30313ECE26289E562E625C3AB40A182B");
              builder.addTestDevice("667A28C56CD6A6372FDD453FE47791A1");
              builder.addTestDevice("212F2FDD521D4AE63DA4F8122909726C");
              builder.addTestDevice("E688FD1BB6C717EF71FF68C09807820D");
              builder.addTestDevice("F825EF7D6766AB81B31975D72C0B1EA2");
              builder.addTestDevice("9A60F04A6A3D19DFF3660761ECDDFC77");
              builder.addTestDevice("2C8821349791D00A495B7A193E2BC1BC");
              builder.addTestDevice("B2701ED6D86C62EDEF2F31EF07EE8094");
              builder.addTestDevice("3280024D4E4D1742174D7D660E9EFBE2");
              builder.addTestDevice("635D7F360B1122F709E23CC77DB05611");
              builder.addTestDevice("48711D592EFB1125AE817E2B44F151A6");
              builder.addTestDevice("58AADA9A97B512A51F1AB3DDC0C8D5B3");
              builder.addTestDevice("407443397C2A8F50249378533D38D7E3");
              builder.addTestDevice("3BFFBE070EFC71BFCA355C0E247A8895");

              return builder;        }
        	  else {
        		  return builder;
        	  }
	
	}
	
	/**
	 * Each call replaces fullScreenAd with a new interstitial and starts its load. The listener is
	 * attached after loadAd and only forwards to the default handlers.
	 */
	public static void loadFullScreenAd(Context context) {
		String interstitialId = SecureEnvironment.getString("full_screen_id");
		fullScreenAd = new InterstitialAd(context);
		fullScreenAd.setAdUnitId(interstitialId);
		AdRequest adRequest = buildAdRequest().build();
		
		fullScreenAd.loadAd(adRequest);
		
		fullScreenAd.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
		});
	}
	
	/**
	 * Does nothing when no ad was created or loading has not finished, so calling it early simply
	 * skips the ad.
	 */
	public static void showFullScreenAd() {
		
		if (fullScreenAd != null) {
			if(fullScreenAd.isLoaded()) {
				fullScreenAd.show();
			}
		}
	}
	
	/**
	 * Returns the ad only when it is ready to show and null otherwise, so callers need a null
	 * check.
	 */
	public static InterstitialAd getFullScreenAd() {
		if (fullScreenAd != null) {
			if(fullScreenAd.isLoaded()) {
				return fullScreenAd;
			}
		}
		return null;
	}
	
	public static boolean isSecondFullScreenAdLoaded() {
		if (secondFullScreenAd != null) {
			return secondFullScreenAd.isLoaded();
		} 
		return false;
	}
	
	/**
	 * Uses the same "full_screen_id" unit id as loadFullScreenAd but keeps its ad in
	 * secondFullScreenAd, so the two ads load and show independently.
	 */
	public static void loadSecondFullScreenAd(Context context) {
		String interstitialId = SecureEnvironment.getString("full_screen_id");
		secondFullScreenAd = new InterstitialAd(context);
		secondFullScreenAd.setAdUnitId(interstitialId);
		AdRequest adRequest = buildAdRequest().build();
		
		secondFullScreenAd.loadAd(adRequest);
		
		secondFullScreenAd.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
		});
	}
	
	public static void showSecondFullScreenAd() {
		
		if (secondFullScreenAd != null) {
			if(secondFullScreenAd.isLoaded()) {
				secondFullScreenAd.show();
			}
		}
	}
	

	/**
	 * Starts from true and keeps that if the mobile network is connected; otherwise the answer is
	 * whether wifi is connected. Any exception, including one from a null ConnectivityManager,
	 * gives false. Network types other than mobile and wifi are not checked.
	 */
	public static boolean isNetworkAvailable(Context context) {

		boolean networkAvailable = true;

		try {

			ConnectivityManager cm = (ConnectivityManager) context

			.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mobileInfo = cm

			.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (mobileInfo == null

			|| mobileInfo.getState() != NetworkInfo.State.CONNECTED) {

				NetworkInfo wifiInfo = cm

				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				networkAvailable = wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;

			}

		} catch (Exception e) {

			e.printStackTrace();

			networkAvailable = false;

		}

		return networkAvailable;

	}
}
