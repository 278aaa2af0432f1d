/*
 * Tests of the Browse screen's audio tab against the stub server's data. Each test opens the tab
 * through Browse.openTab, which starts the app and waits until "The Lost Key" shows in the list.
 * Each row's first ImageButton opens a popup menu whose items Browse.choose picks by title;
 * tapping a row itself opens the player. Subscribing while signed out starts AuthActivity for a
 * result, which the test answers by signing a user in and handing RESULT_SIGNED_IN back. Server
 * state and broadcasts are then polled with Calls.until until they match or the wait ends.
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
import com.torvodor.reader.Sessions;
import com.torvodor.reader.Users;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.model.Channel;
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

/** The Browse screen's audio tab: audio channels with previews, subscribing, adding to my audios. */
@RunWith(RobolectricTestRunner.class)
public class ChannelAudioListFragmentTest {

    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    /**
     * Browse.tabList looks for recyclerView on every tab but position 0.
     */
    private static final int AUDIO_TAB = 2;

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theAudioTabShowsEachAudioChannelWithItsFirstAudios() throws Exception {
        RecyclerView list = Browse.openTab(AUDIO_TAB, "The Lost Key");

        // Each channel's title comes before its audios' titles, in list order: Morning News Radio
        // with its two audios, then Slow English Stories with The Lost Key.
        assertEquals(Arrays.asList("Morning News Radio", "New Bridge Opens", "Rain in the City", "Slow English Stories", "The Lost Key"),
                Browse.column(list, R.id.textViewTitle));
    }

    @Test
    public void openInAnAudioChannelsMenuShowsTheChannelsAudios() throws Exception {
        RecyclerView list = Browse.openTab(AUDIO_TAB, "The Lost Key");

        Browse.find(Browse.row(list, "Slow English Stories"), ImageButton.class).performClick();
        Browse.choose(context.getString(R.string.action_open));

        Intent audios = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(AudioListActivity.class.getName(), audios.getComponent().getClassName());
        // The chosen Channel travels in the "data" extra of the started intent.
        assertEquals("Slow English Stories", ((Channel) audios.getSerializableExtra("data")).getName());
    }

    @Test
    public void subscribingWhileSignedOutSignsInThenSubscribesOnTheAudioTab() throws Exception {
        RecyclerView list = Browse.openTab(AUDIO_TAB, "The Lost Key");
        Activity activity = (Activity) list.getContext();

        Browse.find(Browse.row(list, "Morning News Radio"), ImageButton.class).performClick();
        Browse.choose(context.getString(R.string.action_subscribe));

        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The sign-in is started for a result with the fragment's own request code, so the answer
        // can be told apart.
        assertEquals(ChannelAudioListFragment.REQUEST_CODE_SIGN_IN, signIn.requestCode);
        // Users.signIn does the sign-in the auth screen would do, before its result is handed
        // back.
        final User user = Users.signIn(context);
        // The result names the sign-in as done; the request intent is handed back as the result
        // data.
        shadowOf(activity).receiveResult(signIn.intent, AuthActivity.RESULT_SIGNED_IN, signIn.intent);

        // The server is polled until the user's audio subscriptions hold exactly this channel.
        Calls.until("the subscription at the server",
                () -> Browse.subscriptions(context, user, "audio").equals(Arrays.asList("Morning News Radio")));
        Calls.until("the broadcast", () -> Browse.broadcast("com.torvodor.reader.ACTION_ADD_TO_MY_CHANNEL_AUDIO"));
    }

    @Test
    public void addingAnAudioToMyAudiosRecordsItAndBroadcasts() throws Exception {
        // Signed in before the tab opens, so the add is made for this user, whose list is then
        // read from the server.
        final User user = Users.signIn(context);
        RecyclerView list = Browse.openTab(AUDIO_TAB, "The Lost Key");

        Browse.find(Browse.row(list, "Rain in the City"), ImageButton.class).performClick();
        Browse.choose(context.getString(R.string.action_add_to_my_playlist));

        Calls.until("the audio in my audios", () -> Browse.playlist(context, user, "audio").equals(Arrays.asList("Rain in the City")));
        Calls.until("the broadcast", () -> Browse.broadcast("com.torvodor.reader.ACTION_ADD_TO_MY_AUDIO"));
    }

    @Test
    public void anAudioOpensInTheAudioPlayerWhenSignedIn() throws Exception {
        Users.signIn(context);
        RecyclerView list = Browse.openTab(AUDIO_TAB, "The Lost Key");

        // A tap on the row itself, not its menu button, starts the player.
        Browse.row(list, "The Lost Key").performClick();

        Intent player = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        // "v3003" is the id of "The Lost Key".
        assertEquals("v3003", ((Video) player.getSerializableExtra("data")).getId());
    }
}
