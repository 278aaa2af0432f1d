package com.torvodor.reader.lib.media;

import com.google.android.youtube.player.YouTubePlayer;

/**
 * PlayerTimer for the YouTube player: polls its current time every DELAY_TIME ms and reports it
 * to the listener, on the Looper of the thread that created it.
 */
public class YouTubeTimer extends PlayerTimer {

    /**
     * PlayerTimer keeps only a weak reference to the control, so the control is held here.
     */
    private final YouTubePlayerControl mControl;

    public YouTubeTimer(YouTubePlayer player) {
        this(new YouTubePlayerControl(player));
    }

    private YouTubeTimer(YouTubePlayerControl control) {
        super(control);
        mControl = control;
    }

    public interface YouTubeTimerListener extends PlayerTimerListener {
    }

    /**
     * The listener must be set before play.
     */
    public void setYouTubeTimerListener(Object activity) {
        setPlayerTimerListener(activity);
    }
}
