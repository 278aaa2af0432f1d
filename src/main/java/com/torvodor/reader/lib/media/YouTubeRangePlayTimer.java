package com.torvodor.reader.lib.media;

import com.google.android.youtube.player.YouTubePlayer;

/**
 * RangePlayTimer for the YouTube player: plays from startPosition and pauses once the player's
 * time reaches endPosition, in milliseconds.
 */
public class YouTubeRangePlayTimer extends RangePlayTimer {

    /**
     * RangePlayTimer keeps only a weak reference to the control, so the control is held here.
     */
    private final YouTubePlayerControl mControl;

    public YouTubeRangePlayTimer(YouTubePlayer player, int startPosition, int endPosition) {
        this(new YouTubePlayerControl(player), startPosition, endPosition);
    }

    private YouTubeRangePlayTimer(YouTubePlayerControl control, int startPosition, int endPosition) {
        super(control, startPosition, endPosition);
        mControl = control;
    }
}
