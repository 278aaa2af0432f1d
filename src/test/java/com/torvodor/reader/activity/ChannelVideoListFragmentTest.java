/*
 * Robolectric tests for the video tab of the Browse screen, each opening it through Browse.openTab
 * and acting on the rows it finds by title. They check the channel and video titles after paging,
 * subscribing to a channel, adding a video to the user's playlist, and opening a video.
 * Subscribing and adding are confirmed twice: by asking the server for the user's lists, and by an
 * app broadcast. Every test starts from the signed-out rule, so a test that needs a user signs in
 * through Users.signIn first. Opening a video or subscribing while signed out leads to
 * AuthActivity instead.
 */
package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.StartApp;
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
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The Browse screen's video tab: video channels with previews, subscribing, adding to my playlist. */
@RunWith(RobolectricTestRunner.class)
public class ChannelVideoListFragmentTest {

    /**
     * Applied around every test, so each one starts without a session, and the signed-out cases
     * below depend on that.
     */
    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    /**
     * Tab index passed to Browse.openTab; every test here opens this tab.
     */
    private static final int VIDEO_TAB = 1;

    private Context context;

    @Before
    public void setUp() throws Exception {
        // The one application context, used both to sign users in and to resolve the menu labels
        // that Browse.choose matches.
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theVideoTabShowsEachChannelWithItsFirstVideosAndAsksForTheNextPageAtTheEnd() throws Exception {
        final RecyclerView list = Browse.openTab(VIDEO_TAB, "A Day in Lisbon");

        // At the end of the list the next page is asked for at the server's nextOffset; it is empty.
        Browse.column(list, R.id.textViewTitle);
        // The adapter count is polled rather than read once, because the further page arrives
        // after the first titles are already shown.
        Calls.until("the last page", () -> list.getAdapter().getItemCount() == 8);

        // Science Minute has four videos, of which the newest three are shown.
        assertEquals(Arrays.asList("Science Minute", "How Bees Talk", "Why the Sky Is Blue", "Where Rain Comes From",
                "Travel Talks", "A Day in Lisbon"),
                Browse.column(list, R.id.textViewTitle));
    }

    @Test
    public void subscribingToAVideoChannelRecordsItAtTheServer() throws Exception {
        // Signing in before the tab opens means the subscribe menu acts at once, with no detour
        // through AuthActivity.
        final User user = Users.signIn(context);
        RecyclerView list = Browse.openTab(VIDEO_TAB, "A Day in Lisbon");

        // The row's ImageButton opens the row menu, and Browse.choose then picks the entry whose
        // text equals the localized label.
        Browse.find(Browse.row(list, "Travel Talks"), ImageButton.class).performClick();
        Browse.choose(context.getString(R.string.action_subscribe));

        // Equality with a one-element list also proves that no other video channel got subscribed.
        Calls.until("the subscription at the server", () -> Browse.subscriptions(context, user, "video").equals(Arrays.asList("Travel Talks")));
        Calls.until("the broadcast", () -> Browse.broadcast("com.torvodor.reader.ACTION_ADD_TO_MY_CHANNEL_VIDEO"));
    }

    @Test
    public void subscribingWhileSignedOutSignsInThenSubscribesOnTheVideoTab() throws Exception {
        RecyclerView list = Browse.openTab(VIDEO_TAB, "A Day in Lisbon");
        Activity activity = (Activity) list.getContext();

        Browse.find(Browse.row(list, "Science Minute"), ImageButton.class).performClick();
        Browse.choose(context.getString(R.string.action_subscribe));

        // While signed out the subscribe choice starts AuthActivity for a result instead of
        // subscribing.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The session is created before the result is delivered, so when the fragment handles
        // RESULT_SIGNED_IN a signed-in user already exists for the pending subscription.
        final User user = Users.signIn(context);
        // Robolectric does not return results by itself; receiveResult delivers the sign-in
        // outcome to the activity that asked for it.
        shadowOf(activity).receiveResult(signIn.intent, AuthActivity.RESULT_SIGNED_IN, signIn.intent);

        Calls.until("the subscription at the server", () -> Browse.subscriptions(context, user, "video").equals(Arrays.asList("Science Minute")));
    }

    @Test
    public void addingAVideoToMyPlaylistRecordsItAndBroadcasts() throws Exception {
        final User user = Users.signIn(context);
        RecyclerView list = Browse.openTab(VIDEO_TAB, "A Day in Lisbon");

        Browse.find(Browse.row(list, "How Bees Talk"), ImageButton.class).performClick();
        Browse.choose(context.getString(R.string.action_add_to_my_playlist));

        // Checked on the server for type "video", as the only entry.
        Calls.until("the video in my playlist", () -> Browse.playlist(context, user, "video").equals(Arrays.asList("How Bees Talk")));
        Calls.until("the broadcast", () -> Browse.broadcast("com.torvodor.reader.ACTION_ADD_TO_MY_VIDEO"));
    }

    @Test
    public void aVideoOpensInItsPlayerOnlyWhenSignedIn() throws Exception {
        RecyclerView list = Browse.openTab(VIDEO_TAB, "A Day in Lisbon");
        Activity activity = (Activity) list.getContext();

        // The first tap happens without a session and must reach AuthActivity rather than a
        // player.
        Browse.row(list, "A Day in Lisbon").performClick();
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Users.signIn(context);
        Browse.row(list, "A Day in Lisbon").performClick();
        // Once signed in, the same row opens a player and hands it the Video as the serializable
        // "data" extra.
        Intent youTube = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouTubePlayerActivity.class.getName(), youTube.getComponent().getClassName());
        assertEquals("v3201", ((Video) youTube.getSerializableExtra("data")).getId());

        // A different video ("v3102") is routed to VideoPlayerActivity instead of
        // YouTubePlayerActivity, so the player depends on the tapped video.
        Browse.row(list, "How Bees Talk").performClick();
        Intent hosted = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), hosted.getComponent().getClassName());
        assertEquals("v3102", ((Video) hosted.getSerializableExtra("data")).getId());
    }
}
