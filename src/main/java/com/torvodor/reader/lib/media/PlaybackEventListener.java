/*
 * Callbacks for playback events: playing, paused, buffering start or end, stopped, and a seek to a
 * position.
 */
package com.torvodor.reader.lib.media;

public interface PlaybackEventListener {
    public void onPlaying();
    public void onPaused();
    public void onBuffering(boolean start);
    public void onStopped();
    public void onSeekTo(int position);
}
