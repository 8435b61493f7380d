package jn.app.mp3allinone.utils;

import android.content.Context;

import jn.app.mp3allinone.MyApplication;

/**
 * Decides whether a screen asks for ads.
 */
public class AdHelper {

    /** Ads are only asked for while the device is online. */
    public static boolean canShowAds(Context context) {
        return MyApplication.isNetworkAvailable(context);
    }
}
