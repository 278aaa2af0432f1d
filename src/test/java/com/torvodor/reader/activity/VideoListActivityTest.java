/*
 * Drives the video list screen under Robolectric. Each test signs in, goes through Browse to a
 * channel entry to get a VideoListActivity, and reads its RecyclerView. Checks on the list's
 * contents go through Calls.until with a description and a condition, while the action bar title
 * is asserted directly. One test taps a row and inspects the Intent the activity started. The
 * other uses a row's ImageButton menu to add the video to the playlist, then checks both the
 * stored playlist and a broadcast.
 */
package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.Users;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.model.Video;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** All videos of one video channel, reached from the Browse screen's video tab. */
@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    /**
     * Tests that need a user call Users.signIn themselves, on top of the state this rule sets up.
     */
    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    private Context context;

    @Before
    public void setUp() throws Exception {
        // The Robolectric application is the Context for signing in and for resolving string
        // resources such as the playlist action's label.
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void moreUnderAChannelListsAllItsVideosUnderItsBannerAndOpensThem() throws Exception {
        Users.signIn(context);
        VideoListActivity activity = Browse.openChannel(Browse.openTab(1, "A Day in Lisbon"), "More", VideoListActivity.class);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);

        // Equality on the list demands exactly these four titles in this order, so an extra,
        // missing or reordered video fails the wait.
        Calls.until("the channel's videos", () -> Browse.column(list, R.id.textViewTitle)
                .equals(Arrays.asList("How Bees Talk", "Why the Sky Is Blue", "Where Rain Comes From", "Why Leaves Fall")));
        assertEquals("Science Minute", activity.getSupportActionBar().getTitle());
        // Row 0 is the channel's banner, so the videos come after it in the same RecyclerView.
        Calls.until("the channel's banner", () -> Browse.rows(list).get(0).endsWith("Listen every day"));

        Browse.row(list, "Why the Sky Is Blue").performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The tapped row hands its Video to the player as the serializable extra "data". v3101 is
        // the same id the player test expects for this title.
        assertEquals("v3101", ((Video) player.getSerializableExtra("data")).getId());
    }

    @Test
    public void addingAVideoFromTheChannelsListRecordsItInMyPlaylist() throws Exception {
        final User user = Users.signIn(context);
        VideoListActivity activity = Browse.openChannel(Browse.openTab(1, "A Day in Lisbon"), "Travel Talks", VideoListActivity.class);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        Calls.until("the channel's videos", () -> Browse.column(list, R.id.textViewTitle).contains("A Day in Lisbon"));

        // The row's ImageButton opens a menu, and the entry is picked by its localised label, so
        // the test follows the string resource rather than a fixed text.
        Browse.find(Browse.row(list, "A Day in Lisbon"), ImageButton.class).performClick();
        Browse.choose(context.getString(R.string.action_add_to_my_playlist));

        // The "video" playlist must hold only this title. This and the broadcast are both waited
        // for, because the add may finish after the menu choice returns.
        Calls.until("the video in my playlist", () -> Browse.playlist(context, user, "video").equals(Arrays.asList("A Day in Lisbon")));
        Calls.until("the broadcast", () -> Browse.broadcast("com.torvodor.reader.ACTION_ADD_TO_MY_VIDEO"));
    }
}
