package jn.app.mp3allinone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

/**
 * The app's default preferences, with the flags the screens pass each other through them, and
 * the order the video list is shown in.
 */
public class AppContextHelper {

    /** The default preferences; set by getInstance or setContext. */
    public static SharedPreferences preferences;

    private static AppContextHelper instance;

    /** ORDER BY of the video list. It lives as long as the process. */
    private static String sortOrder = MediaStore.Video.Media.DEFAULT_SORT_ORDER;

    private AppContextHelper() {
    }

    public static AppContextHelper getInstance(Context context) {
        setContext(context);
        if (instance == null) {
            instance = new AppContextHelper();
        }
        return instance;
    }

    /** Points preferences at the context's default preferences. A null context keeps the ones set before. */
    public static void setContext(Context context) {
        if (context != null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /** True after a language change: the dashboard must be built again in the new language. */
    public static void setUpdateScreen(boolean updateScreen) {
        preferences.edit().putBoolean("UPDATE_SCREEN", updateScreen).commit();
    }

    /** True when the playlists changed and the playlist list must load them again. */
    public static void setPlaylistRefresh(boolean refresh) {
        preferences.edit().putBoolean("playlist_refresh", refresh).commit();
    }

    public static void setSortOrder(String orderBy) {
        sortOrder = orderBy;
    }

    public static String getSortOrder() {
        return sortOrder;
    }
}
