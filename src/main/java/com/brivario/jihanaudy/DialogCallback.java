package com.brivario.jihanaudy;

/**
 * Told on the main thread of the tags read for the track-info dialog.
 */
public interface DialogCallback {
    void onTrackInfo(TrackInfo info);
}
