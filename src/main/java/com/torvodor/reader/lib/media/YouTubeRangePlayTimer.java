package com.torvodor.reader.lib.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.youtube.player.YouTubePlayer;

import java.lang.ref.WeakReference;

/**
 * RangePlayTimer for the YouTube player: plays from startPosition and pauses once the player's
 * time reaches endPosition, in milliseconds.
 */
public class YouTubeRangePlayTimer extends Handler {

    private static final int TIMER = 1;
    private WeakReference<YouTubePlayer> mPlayerRef;
    private WeakReference<RangePlayTimerListener> mListenerRef;

    private int startPosition;
    private int endPosition;

    public YouTubeRangePlayTimer(YouTubePlayer player, int startPosition, int endPosition) {
        mPlayerRef = new WeakReference<>(player);
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == TIMER) {
            try {
                if (mPlayerRef.get().getCurrentTimeMillis() >= endPosition) {
                    stop();
                } else {
                    // A 1 ms delay keeps the pause close to endPosition.
                    sendMessageDelayed(obtainMessage(TIMER), 1);
                }
            } catch (Exception e) {
                Log.e(YouTubeRangePlayTimer.class.getSimpleName(), "*** " + e.getMessage(), e);
            }
        }
    }

    public interface RangePlayTimerListener {
        void onRangePlayStart(int millis);
        void onRangePlayStop(int millis);
    }

    /**
     * The listener must be set first. Seeking before play makes playback begin at startPosition.
     */
    public void play() {
        mListenerRef.get().onRangePlayStart(startPosition);
        mPlayerRef.get().seekToMillis(startPosition);
        mPlayerRef.get().play();
        sendEmptyMessage(TIMER);
    }

    public void stop() {
        removeMessages(TIMER);
        mPlayerRef.get().pause();
        mListenerRef.get().onRangePlayStop(endPosition);
    }

    public void setRangePlayTimerListener(Object activity) {
        try {
            mListenerRef = new WeakReference<>((RangePlayTimerListener) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RangePlayTimerListener");
        }
    }
}
