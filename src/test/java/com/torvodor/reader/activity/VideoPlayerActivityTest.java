/*
 * Plays one channel video on Robolectric's fake MediaPlayer. Setup registers one-minute media for
 * the video's URL, signs in, and opens VideoPlayerActivity with the Intent that PlayerScreens
 * builds by tapping "Why the Sky Is Blue" in the channels tab. It then waits until two transcript
 * lines are shown. The first test gives the texture view a surface, presses play, and advances the
 * main looper's clock to see which transcript line is marked. The second test adds the video to
 * the playlist through the menu.
 */
package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.torvodor.reader.R;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.Users;
import com.torvodor.reader.lib.media.VideoTextureView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;

/** A hosted video with its transcript, on Robolectric's MediaPlayer, opened from Browse's video list. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    private Activity player;

    @Before
    public void openTheVideoFromBrowse() throws Exception {
        // what the device's media player finds at the video's URL: one minute, ready after 100 ms
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://assets.example/europa/media/v3101.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 100));
        Users.signIn(RuntimeEnvironment.getApplication());
        player = Robolectric.buildActivity(VideoPlayerActivity.class, PlayerScreens.tapRowFromStart(
                R.string.tab_title_channels_1, ChannelVideoListFragment.class, "Why the Sky Is Blue",
                VideoPlayerActivity.class)).setup().get();
        // Both tests assume the transcript's two lines are present. The second of these lines is
        // the one expected to be marked once 4 s have played.
        PlayerScreens.awaitLines(player, 2);
    }

    @Test
    public void whenPlaybackTimeMovesOnTheTranscriptMarksTheCurrentLine() {
        // the window hands the view its surface, as a hardware-accelerated window does on a device
        VideoTextureView view = (VideoTextureView) player.findViewById(R.id.textureView);
        // Texture name 0 is passed as-is. The test only needs an object to hand to the view and
        // its listener.
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        // 200 ms is longer than the 100 ms preparation delay registered in setup, so the media is
        // ready before play is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        player.findViewById(R.id.buttonPlayControl).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One second into playback, the first line (index 0) is marked.
        assertEquals(0, PlayerScreens.markedLine(player));

        // the second line starts at 4 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // 1000 + 3500 = 4500 ms after the click, which is past the 4 s start of the line at index
        // 1.
        assertEquals(1, PlayerScreens.markedLine(player));
    }

    @Test
    public void theMenuAddsTheVideoToMyPlaylist() throws Exception {
        assertEquals(player.getString(R.string.msg_success_add_video_to_playlist),
                PlayerScreens.addToMyPlaylistFromMenu(player));

        // The playlist records the video's id v3101, the name of the file registered in setup, not
        // its title.
        assertEquals(Collections.singletonList("v3101"), PlayerScreens.playlist("video"));
    }
}
