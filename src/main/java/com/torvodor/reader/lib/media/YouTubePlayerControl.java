package com.torvodor.reader.lib.media;

import android.widget.MediaController;

import com.google.android.youtube.player.YouTubePlayer;

/**
 * The YouTube player seen as a MediaPlayerControl, so that PlayerTimer and RangePlayTimer can
 * drive it. The timers only read the position, seek, start and pause; the player reports nothing
 * of the rest.
 */
class YouTubePlayerControl implements MediaController.MediaPlayerControl {

    private final YouTubePlayer mPlayer;

    YouTubePlayerControl(YouTubePlayer player) {
        mPlayer = player;
    }

    @Override
    public void start() {
        mPlayer.play();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer.getCurrentTimeMillis();
    }

    @Override
    public void seekTo(int millis) {
        mPlayer.seekToMillis(millis);
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
