/*
 * A Handler that, once play is called, reads the player's position every 100 ms on its looper and
 * passes each reading to a PlayerTimerListener. When a reading arrives late it also reports the
 * 100 ms ticks it skipped. Player and listener are held weakly, and the listener must be set
 * before play. If either is gone, the exception is caught and polling ends because nothing is
 * rescheduled. stop removes pending ticks.
 */
package com.torvodor.reader.lib.media;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.MediaController;

import java.lang.ref.WeakReference;

public class PlayerTimer extends Handler {

    private static final int TIMER = 1;
    private static final int DELAY_TIME = 100;
    private WeakReference<MediaController.MediaPlayerControl> mPlayerRef;
    private WeakReference<PlayerTimerListener> mListenerRef;

    /**
     * Last reported position and the uptime when it was reported; play resets the uptime so the
     * first cap counts from the start.
     */
    private int prevTimeMillis;
    private long prevUptimeMillis;

    public PlayerTimer(MediaController.MediaPlayerControl playerControl) {
        mPlayerRef = new WeakReference<>(playerControl);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == TIMER) {
            try {
                int millis = mPlayerRef.get().getCurrentPosition();

                if (millis != 0) {
                    // Example: previous 1000 ms, now 1350 ms, 400 ms of uptime passed. The ticks
                    // are 13 - 10 = 3 and the cap is 4, so gap stays 3; 1100 and 1200 are made up,
                    // then 1350 is reported. A position of 0 skips the make-up.
                    int currentTick = millis / DELAY_TIME;
                    int previousTick = prevTimeMillis / DELAY_TIME;
                    int gap = currentTick - previousTick;
                    // A seek, or a start at a saved position, jumps further than the time that
                    // passed, and only the ticks that this time holds are made up.
                    gap = Math.min(gap, (int) ((SystemClock.uptimeMillis() - prevUptimeMillis) / DELAY_TIME));

                    // Report the ticks that were skipped since the previous update.
                    if (gap > 1) {
                        for (int i = 1; i < gap; i++) {
                            int skippedMillis = prevTimeMillis + (i * DELAY_TIME);
                            mListenerRef.get().onTimeElapsed(skippedMillis);
                            try {
                                Log.d(PlayerTimer.class.getSimpleName(), "*** onTimeElapsed(MakeUp): millis = " + skippedMillis);
                            } catch (Exception e) { }
                        }
                    }
                }

                try {
                    Log.d(PlayerTimer.class.getSimpleName(), "*** onTimeElapsed: millis = " + millis);
                } catch (Exception e) { }
                mListenerRef.get().onTimeElapsed(millis);
                prevTimeMillis = millis;
                prevUptimeMillis = SystemClock.uptimeMillis();

                // The next tick is scheduled only after a reading succeeds, so an exception
                // anywhere above stops the timer.
                Message timer = obtainMessage(TIMER);
                sendMessageDelayed(timer, DELAY_TIME);
            } catch (Exception e) { }
        }
    }

    public interface PlayerTimerListener {
        void onTimeElapsed(int millis);
    }

    public void play() {
        startSchedule();
    }

    public void stop() {
        stopSchedule();
    }

    private void startSchedule() {
        prevUptimeMillis = SystemClock.uptimeMillis();
        sendEmptyMessage(TIMER);
    }

    private void stopSchedule() {
        removeMessages(TIMER);
    }

    /**
     * Takes any object, such as an activity; if the cast fails, the exception is rethrown with a
     * message naming the required interface.
     */
    public void setPlayerTimerListener(Object activity) {
        try {
            mListenerRef = new WeakReference<>((PlayerTimerListener) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PlayerTimerListener");
        }
    }
}
