/*
 * Plays a clip from startPosition to endPosition on a MediaPlayerControl. play notifies the
 * listener, seeks, starts, then checks the position about every millisecond. When the position
 * reaches endPosition, stop pauses the player and reports endPosition. Player and listener are
 * weak references, and the listener must be set before play.
 */
package com.torvodor.reader.lib.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.MediaController;

import java.lang.ref.WeakReference;

public class RangePlayTimer extends Handler {

    private static final int TIMER = 1;
    private WeakReference<MediaController.MediaPlayerControl> mPlayerRef;
    private WeakReference<RangePlayTimerListener> mListenerRef;

    private int startPosition;
    private int endPosition;

    public RangePlayTimer(MediaController.MediaPlayerControl playerControl, int startPosition, int endPosition) {
        mPlayerRef = new WeakReference<>(playerControl);
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == TIMER) {
            try {
                // The check is >= rather than equality because the position is sampled and can
                // pass the end between two checks.
                if (mPlayerRef.get().getCurrentPosition() >= endPosition) {
                    stop();
                } else {
                    Message timer = obtainMessage(TIMER);
                    // A 1 ms delay re-checks as often as the looper allows, so the pause lands
                    // close to endPosition.
                    sendMessageDelayed(timer, 1);
                }
            } catch (Exception e) {
                Log.e(RangePlayTimer.class.getSimpleName(), "*** " + e.getMessage(), e);
            }
        }
    }

    public interface RangePlayTimerListener {
        void onRangePlayStart(int millis);
        void onRangePlayStop(int millis);
    }

    public void play() {
        mListenerRef.get().onRangePlayStart(startPosition);
        mPlayerRef.get().seekTo(startPosition);
        mPlayerRef.get().start();
        startSchedule();
    }

    /**
     * Can also be called directly to end early; it still reports endPosition, not the actual
     * position.
     */
    public void stop() {
        stopSchedule();
        mPlayerRef.get().pause();
        mListenerRef.get().onRangePlayStop(endPosition);
    }

    private void startSchedule() {
        sendEmptyMessage(TIMER);
    }

    private void stopSchedule() {
        removeMessages(TIMER);
    }

    /**
     * Takes any object, such as an activity; if the cast fails, the exception is rethrown with a
     * message naming the required interface.
     */
    public void setRangePlayTimerListener(Object activity) {
        try {
            mListenerRef = new WeakReference<>((RangePlayTimerListener) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RangePlayTimerListener");
        }
    }
}
