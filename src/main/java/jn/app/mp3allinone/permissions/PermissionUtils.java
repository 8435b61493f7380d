package jn.app.mp3allinone.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;

/**
 * Runtime permissions. init(Context) keeps the application context, so a check needs no
 * context. A request remembers its callback under its own request code; the activity forwards
 * its onRequestPermissionsResult here, and the callback hears the answer.
 */
public class PermissionUtils {

    private static Context context;
    private static final HashMap<Integer, PermissionCallback> callbacks = new HashMap<Integer, PermissionCallback>();
    private static int nextRequestCode = 1;

    public static void init(Context context) {
        PermissionUtils.context = context.getApplicationContext();
    }

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        int requestCode = nextRequestCode++;
        callbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestPermission(Activity activity, String permission, PermissionCallback callback) {
        requestPermissions(activity, new String[]{permission}, callback);
    }

    /**
     * Calls the callback of the request with this code: granted when every permission was
     * granted, denied otherwise (an empty result means the request was cancelled). Codes of
     * other requests are ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        PermissionCallback callback = callbacks.remove(requestCode);
        if (callback == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied();
        }
    }
}
