package jn.app.mp3allinone.interfaces;

/**
 * The recorder's part in its host activity: the host hands it the Back key.
 */
public interface RecordListener {

    void onBackPressed();
}
