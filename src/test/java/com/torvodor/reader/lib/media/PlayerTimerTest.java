/*
 * Drives PlayerTimer with a MediaPlayerControl whose position the test sets, and records every
 * position the timer passes to its listener. Time moves only through the Robolectric main looper
 * and system clock, so ticks fire only when the test idles the looper or advances the clock.
 */
package com.torvodor.reader.lib.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.MediaController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTimerTest {

    /**
     * Read by getCurrentPosition and written by seekTo, so the test controls what each tick sees.
     */
    private int position;

    /** A player whose position the test moves. */
    private final MediaController.MediaPlayerControl player = new MediaController.MediaPlayerControl() {
        public void start() { }
        public void pause() { }
        public int getDuration() { return 600000; }
        public int getCurrentPosition() { return position; }
        public void seekTo(int millis) { position = millis; }
        public boolean isPlaying() { return true; }
        public int getBufferPercentage() { return 100; }
        public boolean canPause() { return true; }
        public boolean canSeekBackward() { return true; }
        public boolean canSeekForward() { return true; }
        public int getAudioSessionId() { return 0; }
    };

    @Test
    public void aLateTickMakesUpTheTicksItMissedButASeekReportsOnlyTheNewTime() {
        List<Integer> reported = new ArrayList<Integer>();
        PlayerTimer timer = new PlayerTimer(player);
        // The cast tells the method reference which listener type to implement, and each reported
        // position is appended to the list.
        timer.setPlayerTimerListener((PlayerTimer.PlayerTimerListener) reported::add);
        position = 1000;
        timer.play();
        // The first tick reports the starting position, 1000.
        shadowOf(Looper.getMainLooper()).idle();

        // the next tick comes 350 ms later, while 350 ms were played
        position = 1350;
        ShadowSystemClock.advanceBy(Duration.ofMillis(350));
        shadowOf(Looper.getMainLooper()).idle();
        // One tick arrives 350 ms late. The timer fills in the missed 100 ms steps, 1100 and 1200,
        // and then reports the real position, 1350.
        assertEquals(Arrays.asList(1000, 1100, 1200, 1350), reported);

        // a seek from 1.35 s to 1 min
        position = 60000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A jump far beyond one tick's progress is reported as 60000 alone, with no filler steps
        // between 1350 and 60000.
        assertEquals(Arrays.asList(1000, 1100, 1200, 1350, 60000), reported);
        // Stopping ends the ticks this timer scheduled on the main looper.
        timer.stop();
    }
}
