package jn.app.mp3allinone.permissions;

/**
 * Told the user's answer to a PermissionUtils request.
 */
public interface PermissionCallback {

    /** Every permission asked for was granted. */
    void onPermissionGranted();

    /** At least one permission asked for was refused. */
    void onPermissionDenied();
}
