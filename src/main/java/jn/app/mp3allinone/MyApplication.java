package jn.app.mp3allinone;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.b.a.b.e_2;
import com.b.a.c.d$1;
import com.github.hiteshsondhi88.libffmpeg.d;
import com.google.android.gms.ads.h;
import com.u.securekeys.SecureEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

import jn.app.mp3allinone.ffmpeg.FfmpegState;
import jn.app.mp3allinone.ffmpeg.FfmpegState$1;
import jn.app.mp3allinone.ffmpeg.callback.LoadCallback;
import jn.app.mp3allinone.permission.PermissionUtils;
import jn.app.mp3allinone.utils.AppContextHelper;
import jn.app.mp3allinone.utils.AppInitializer;
import jn.app.mp3allinone.utils.Constants;

public class MyApplication extends Application {

	/**
	 * Every path below is built once, when the class loads, from the external storage root plus a
	 * trailing separator.
	 */
	public static final String tag = MyApplication.class.getSimpleName();
	
	/**
	 * When true, buildAdRequest adds the listed hashed device IDs to every ad request.
	 */
	public static boolean testMode = false;
	
	public static final String storageRoot = Environment.getExternalStorageDirectory() + File.separator;

	public static final String trimmedSongDir = storageRoot + "mp3allinone/MyCreation/TrimmedSong";
	public static final String mergedSongDir = storageRoot + "mp3allinone/MyCreation/MergedSong";
	public static final String mixedSongDir = storageRoot + "mp3allinone/MyCreation/MixedSong";
	
	/**
	 * The leading dot hides these temp folders from ordinary directory listings.
	 */
	public static final String mixedSongTempDir = storageRoot + "mp3allinone/MyCreation/MixedSong/.temp";
	public static final String mergedSongTempDir = storageRoot + "mp3allinone/MyCreation/MergedSong/.temp";
	
	public static final String audioRecorderDir = storageRoot + "mp3allinone/MyCreation/AudioRecoder";
	
	public static final String audioConverterDir = storageRoot + "mp3allinone/MyCreation/AudioConverter";
	public static final String audioExtracterDir = storageRoot + "mp3allinone/MyCreation/AudioExtracter";
	public static final String audioOmitterDir = storageRoot + "mp3allinone/MyCreation/AudioOmitter";
	public static final String tempAudioDir = storageRoot + "mp3allinone/MyCreation/TempAudio";
	
	public static final String audioSplitterDir = storageRoot + "mp3allinone/MyCreation/AudioSplitter";
	
	/**
	 * Both are null until onCreate runs. incrementAdClickCount writes through prefsEditor, so it
	 * needs onCreate to have run first.
	 */
	public static SharedPreferences userPrefs;
	public static SharedPreferences.Editor prefsEditor;
	
	public static h fullScreenAd;
	public static h secondFullScreenAd;
	
	/**
	 * static instance of this application
	 * 
	 */
	private static MyApplication instance;



	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before the ffmpeg load below, which is given instance rather than this.
		instance = this;
		PermissionUtils.init(this);

		// mkdirs also creates missing parents, so each temp folder can be created before its
		// parent.
		createDirectory(audioRecorderDir);			
		
		createDirectory(trimmedSongDir);
		createDirectory(mergedSongDir);
		
		createDirectory(mixedSongTempDir);
		createDirectory(mergedSongTempDir);
		createDirectory(mixedSongDir);
		
		
		createDirectory(audioConverterDir);    	
		createDirectory(audioExtracterDir);
		
		AppInitializer.init(this);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit();
		// The default "0" is used when no language has been chosen. matches() treats each constant
		// as a regex that must match the whole value. Any value that no constant matches falls
		// back to "en".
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
		// Any exception while starting the ffmpeg load marks FfmpegState.available false. The
		// callback passed in overrides nothing.
		try {
		        d ffmpeg = d.a(instance);
		        ffmpeg.a(new FfmpegState$1(callback));
		} catch (Exception e) {
				FfmpegState.available = false;

		}
		
		e_2.a_2 configBuilder = new e_2.a_2(this);
		// Assigned before the defaults below, so the null check further down never replaces it.
		// Its a(String) always throws IOException.
		configBuilder.q = new com.b.a.b.d.a_2(this) {
			AppContextHelper helper;
			{
				this.helper = AppContextHelper.getInstance(MyApplication.this);
			} 
			@Override
			protected InputStream a(String imageUri) throws IOException {
				throw new IOException();
			}
		};

		// fill in the image loader defaults that were not set above
		if (configBuilder.c == null) {
			// Each unset builder field gets a default. A field that was already set instead raises
			// the matching flag (e, f).
			configBuilder.c = com.b.a.b.a_2.a(configBuilder.g_3, configBuilder.h, configBuilder.j);
		} else {
			configBuilder.e = true;
		}
		if (configBuilder.d == null) {
			configBuilder.d = com.b.a.b.a_2.a(configBuilder.g_3, configBuilder.h, configBuilder.j);
		} else {
			configBuilder.f = true;
		}
		if (configBuilder.o == null) {
			if (configBuilder.p == null) {
				configBuilder.p = new com.b.a.a.a.b.b();
			}
			configBuilder.o = com.b.a.b.a_2.a(configBuilder.b, configBuilder.p, configBuilder.l, configBuilder.m);
		}
		if (configBuilder.n == null) {
			Context builderContext = configBuilder.b;
			int memoryCacheSize = configBuilder.k;
			// A size of 0 means none was configured, so the size is taken from the device memory
			// class.
			if (memoryCacheSize == 0) {
				ActivityManager activityManager = (ActivityManager) builderContext.getSystemService(Context.ACTIVITY_SERVICE);
				int memoryClass = activityManager.getMemoryClass();
				// apps declaring a large heap use the large memory class
				if (Build.VERSION.SDK_INT >= 11 && (builderContext.getApplicationInfo().flags & 0x100000) != 0) {
					memoryClass = activityManager.getLargeMemoryClass();
				}
				// Uses one eighth of the memory class, which is given in MB. For example, 64 gives
				// 64 * 1048576 / 8 = 8388608 bytes.
				memoryCacheSize = memoryClass * 1048576 / 8;
			}
			configBuilder.n = new com.b.a.a.b.a.b(memoryCacheSize);
		}
		if (configBuilder.i) {
			configBuilder.n = new com.b.a.a.b.a.a_2(configBuilder.n, new d$1());
		}
		if (configBuilder.q == null) {
			configBuilder.q = new com.b.a.b.d.a_2(configBuilder.b);
		}
		if (configBuilder.r == null) {
			configBuilder.r = new com.b.a.b.b.a_2(configBuilder.t);
		}
		if (configBuilder.s == null) {
			configBuilder.s = new com.b.a.b.c_2.a_2().a();
		}
		e_2 config = new e_2(configBuilder, (byte) 0);
	com.b.a.b.d_2.a().a(config);
	}

	/**
	 * Sets the JVM default locale and the resources configuration together, so both resolve to the
	 * same language.
	 */
	private void setLocale( String localeString ) {
        Locale locale = new Locale( localeString );
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getResources().updateConfiguration( configuration, getResources().getDisplayMetrics() );
    }
	
	/**
	 * Reads the count through the given context but writes it with the shared static editor. Both
	 * point at the same "userPref" file.
	 */
	public static void incrementAdClickCount (Context context)
	{
		SharedPreferences userPrefs = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
		int clickCount = userPrefs.getInt("click_event_ad", 0);
		clickCount++;
		prefsEditor.putInt("click_event_ad", clickCount);
		prefsEditor.commit();
	}
	
	public static boolean shouldShowAd(Context context)
	{
		SharedPreferences userPrefs = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
		int clickCount = userPrefs.getInt("click_event_ad", 0);
		// True on the 4th, 8th, 12th… recorded click. A count of 0 never qualifies.
		if(clickCount != 0 && clickCount % 4 == 0) {
		return true;
		}
		else
		{
		return false;
		}
	}
	
	
	/**
	 * Does nothing if the directory already exists. The result of mkdirs is not checked.
	 */
	private static void createDirectory(String mDirectory) {
		
		File folder = new File(mDirectory);
    	if(!folder.exists()) {
    		folder.mkdirs();
    	}

	}


	
	public static com.google.android.gms.ads.e_2 createBannerAd(Context context) {
		String bannerId = SecureEnvironment.a("banner_id");
		com.google.android.gms.ads.e_2 bannerAd = new com.google.android.gms.ads.e_2(context);
		bannerAd.setAdUnitId(bannerId);
		bannerAd.setAdSize(com.google.android.gms.ads.d_2.g);
		com.google.android.gms.ads.c_2 adRequest = buildAdRequest().a();
		bannerAd.setAdListener(new com.google.android.gms.ads.a_2() {
			@Override
			public void a(int errorCode) {
				super.a(errorCode);
				
			}

			@Override
			public void a() {
				super.a();
			}
		});
		bannerAd.a(adRequest);
		return bannerAd;
	}
	
	/**
	 * Returns 3, 4 or 5.
	 */
	public static int randomAdInterval() {
		Random rand = new Random();
		int n = rand.nextInt(3) + 3;
		return n;
	}
	
	/**
	 * Returns 1 to 100 inclusive.
	 */
	public static int randomPercent() {
		Random rand = new Random();
		int n = rand.nextInt(100) + 1;
		return n;
	}
	
	private static com.google.android.gms.ads.c_2.a_2 buildAdRequest() {
      	  com.google.android.gms.ads.c_2.a_2 builder = new com.google.android.gms.ads.c_2.a_2();
        	  // Outside test mode the builder is returned with no settings added.
        	  if (testMode) {
			  // This will request test ads on the emulator and
          	  // device by passing this hashed device ID.                
              builder.a("308B6A2A8DD73DE23A53C8013C38ECEB");
              builder.a("661ED70AB53E40AC1052710D762CE369");
              builder.a("218BE1C69D0214C0F1F0A74B53CA3DAE");
              builder.a("E6F81975B53BA84B76C4FF68F51570E9");
              builder.a("F81B97DC7D5497417EC165D10324EDC0");
              builder.a("9AD942B6F655AA7554757A439494945C");
              builder.a("2C5FA759AD38D6DDB6BEDFEC75EAD765");
              builder.a("B2647D31FAA76E4D1E0561E90CD1DE78");
              builder.a("32117E4D462D93BA5BB2C6F3EE07B0EA");
              builder.a("63EFACCF63D05FA01892D88E2F137B3E");
              builder.a("486DEE59CFC7AE4F7B4B04E721B5F6DE");
              builder.a("58F5B8364DB6CED42289C8890DDC1937");
              builder.a("40DDE960EDF0212C0EB2EEB5F5A625C8");
              builder.a("3BD3D9E5264F815BE1EFD27F1FD7ACFA");

              return builder;        }
        	  else {
        		  return builder;
        	  }
	
	}
	
	/**
	 * Each call replaces fullScreenAd with a new instance and starts a new request.
	 */
	public static void loadFullScreenAd(Context context) {
		String interstitialId = SecureEnvironment.a("full_screen_id");
		fullScreenAd = new h(context);
		fullScreenAd.a(interstitialId);
		com.google.android.gms.ads.c_2 adRequest = buildAdRequest().a();
		
		fullScreenAd.a(adRequest);
		
		fullScreenAd.a(new com.google.android.gms.ads.a_2() {
			@Override
			public void a(int errorCode) {
				super.a(errorCode);
				
			}

			@Override
			public void a() {
				super.a();
			}
		});
	}
	
	/**
	 * Does nothing while fullScreenAd is null or when the check on it fails.
	 */
	public static void showFullScreenAd() {
		
		if (fullScreenAd != null) {
			if(fullScreenAd.a.a()) {
				fullScreenAd.a();
			}
		}
	}
	
	/**
	 * Returns null in the same cases in which showFullScreenAd does nothing, so callers must check
	 * for null.
	 */
	public static h getFullScreenAd() {
		if (fullScreenAd != null) {
			if(fullScreenAd.a.a()) {
				return fullScreenAd;
			}
		}
		return null;
	}
	
	/**
	 * False until loadSecondFullScreenAd has run.
	 */
	public static boolean isSecondFullScreenAdLoaded() {
		if (secondFullScreenAd != null) {
			return secondFullScreenAd.a.a();
		} 
		return false;
	}
	
	public static void loadSecondFullScreenAd(Context context) {
		// Uses the same "full_screen_id" key as loadFullScreenAd.
		String interstitialId = SecureEnvironment.a("full_screen_id");
		secondFullScreenAd = new h(context);
		secondFullScreenAd.a(interstitialId);
		com.google.android.gms.ads.c_2 adRequest = buildAdRequest().a();
		
		secondFullScreenAd.a(adRequest);
		
		secondFullScreenAd.a(new com.google.android.gms.ads.a_2() {
			@Override
			public void a(int errorCode) {
				super.a(errorCode);
				
			}

			@Override
			public void a() {
				super.a();
			}
		});
	}
	
	public static void showSecondFullScreenAd() {
		
		if (secondFullScreenAd != null) {
			if(secondFullScreenAd.a.a()) {
				secondFullScreenAd.a();
			}
		}
	}
	

	public static boolean isNetworkAvailable(Context context) {

		// Stays true if mobile data is connected. Wi-Fi is checked only when mobile data is
		// missing or not connected. Any exception gives false.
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
