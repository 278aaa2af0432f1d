/*
 * Callbacks the audio service sends as its player prepares, plays, pauses, and ends or fails.
 */
package com.torvodor.reader.lib.media;

public interface MediaPlayerStateChangeListener {
    public void onPreparing();
    public void onPrepared();
    public void onPlay();
    public void onPause();
    public void onEnded();
}
