package com.torvodor.reader.activity;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.StartApp;
import com.torvodor.reader.StubServer;
import com.torvodor.reader.Users;
import com.torvodor.reader.endpoint.VideoSvc;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.model.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * J10: a YouTube video with its transcript, opened from Browse's video list, on the YouTube
 * stand-in. Native graphics lays the transcript's text out as a device does, so a tap lands on a word.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YouTubePlayerActivityTest {

    private Context context;
    private Activity player;

    @Before
    public void openTheVideoFromBrowse() throws Exception {
        StubServer.ensureStarted();
        context = RuntimeEnvironment.getApplication();
        Users.signIn(context);
        Activity main = StartApp.launch();
        Intent intent = PlayerScreens.tapRow(main, R.string.tab_title_channels_1,
                ChannelVideoListFragment.class, "A Day in Lisbon");
        assertEquals(YouTubePlayerActivity.class.getName(), intent.getComponent().getClassName());
        player = Robolectric.buildActivity(YouTubePlayerActivity.class, intent).setup().get();
        PlayerScreens.awaitLines(player, 1);
    }

    @Test
    public void theTranscriptShowsTheSeededSubtitleLines() {
        assertEquals(Collections.singletonList("We start our trip on an old tram."), PlayerScreens.lines(player));
    }

    @Test
    public void playingMarksTheLineOfThePlayersTime() {
        assertEquals(-1, PlayerScreens.markedLine(player));

        // a tap on the player's view plays, as its play control does
        player.findViewById(R.id.fragmentYouTube).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(0, PlayerScreens.markedLine(player));
    }

    @Test
    public void aTappedWordOpensTheDictionary() throws Exception {
        PlayerScreens.tapWord(player, "trip");

        final TextView entry = (TextView) player.findViewById(R.id.textViewWord);
        Calls.until("the dictionary entry", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return entry.isShown() && entry.getText().toString().contains("여행");
            }
        });
        assertTrue(entry.getText().toString().startsWith("trip"));
    }

    @Test
    public void theMenuAddsTheVideoToMyPlaylist() throws Exception {
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_my_playlist));
        Calls.until("the toast", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ShadowToast.getLatestToast() != null;
            }
        });

        assertEquals(context.getString(R.string.msg_success_add_video_to_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("v3201"), playlist("video"));
        assertEquals("com.torvodor.reader.ACTION_ADD_TO_MY_VIDEO",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                        shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1).getAction());
    }

    /** The ids in the signed-in user's list of this channel type, at the server. */
    static List<String> playlist(String channelType) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        User user = UserSessionManager.getInstance(context).getSession().getUser(context);
        List<Video> videos = await(VideoSvc.init(context, AndroidUtil.getSecuredServiceUrl(context), true)
                .getUserVideoList(user.getId(), user.getUserDevice().getDeviceId(), channelType, null, "default", 20, 0))
                .response.body();
        List<String> ids = new ArrayList<String>();
        for (Video video : videos) {
            ids.add(video.getId());
        }
        return ids;
    }
}
