/*
 * Checks how PermissionUtils routes a permission result to its callback. Each round requests two
 * permissions, then answers first with another request code and then with the recorded one. The
 * foreign code must leave the callback silent. With the recorded code, two grants must call
 * onPermissionGranted, while one denial among them must call onPermissionDenied.
 */
package jn.app.mp3allinone.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    /**
     * Holds the name of the last callback that fired. The test resets it between rounds, so a
     * stale "granted" cannot satisfy the second check.
     */
    private String answer = "none";

    /** Requests two permissions, then forwards the given results as an activity does. */
    private void requestAndAnswer(int... results) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionUtils.requestPermissions(activity, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                answer = "granted";
            }

            @Override
            public void onPermissionDenied() {
                answer = "denied";
            }
        });
        // Robolectric's shadow records the request code that PermissionUtils passed to the
        // activity. Adding one to it gives a code that belongs to no pending request.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        PermissionUtils.onRequestPermissionsResult(requestCode + 1, results);
        assertEquals("a result of another request is not this callback's", "none", answer);
        PermissionUtils.onRequestPermissionsResult(requestCode, results);
    }

    @Test
    public void allGrantedCallsGrantedAndOneRefusedCallsDenied() {
        requestAndAnswer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", answer);
        answer = "none";
        requestAndAnswer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals("denied", answer);
    }
}
