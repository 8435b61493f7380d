package jn.app.mp3allinone.listener;

/**
 * Told the selected range of a range seek bar whenever it changes.
 */
public interface OnRangeChangeListener {

    void onRangeChanged(Number minValue, Number maxValue);
}
