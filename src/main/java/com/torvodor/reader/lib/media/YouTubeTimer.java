package com.torvodor.reader.lib.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.youtube.player.YouTubePlayer;

import java.lang.ref.WeakReference;

/**
 * PlayerTimer for the YouTube player: polls its current time every DELAY_TIME ms and reports it
 * to the listener, on the Looper of the thread that created it.
 */
public class YouTubeTimer extends Handler {

    private static final int TIMER = 1;
    private static final int DELAY_TIME = 100;
    private WeakReference<YouTubePlayer> mPlayerRef;
    private WeakReference<YouTubeTimerListener> mListenerRef;

    private int prevTimeMillis;

    public YouTubeTimer(YouTubePlayer player) {
        mPlayerRef = new WeakReference<>(player);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == TIMER) {
            try {
                int millis = mPlayerRef.get().getCurrentTimeMillis();

                // Report the ticks that were skipped since the previous update.
                if (millis != 0) {
                    int gap = millis / DELAY_TIME - prevTimeMillis / DELAY_TIME;
                    for (int i = 1; i < gap; i++) {
                        mListenerRef.get().onTimeElapsed(prevTimeMillis + (i * DELAY_TIME));
                    }
                }

                Log.d(YouTubeTimer.class.getSimpleName(), "*** onTimeElapsed: millis = " + millis);
                mListenerRef.get().onTimeElapsed(millis);
                prevTimeMillis = millis;

                sendMessageDelayed(obtainMessage(TIMER), DELAY_TIME);
            } catch (Exception e) { }
        }
    }

    public interface YouTubeTimerListener {
        void onTimeElapsed(int millis);
    }

    public void play() {
        sendEmptyMessage(TIMER);
    }

    public void stop() {
        removeMessages(TIMER);
    }

    /**
     * The listener must be set before play. A non-implementing object throws ClassCastException
     * naming it.
     */
    public void setYouTubeTimerListener(Object activity) {
        try {
            mListenerRef = new WeakReference<>((YouTubeTimerListener) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement YouTubeTimerListener");
        }
    }
}
