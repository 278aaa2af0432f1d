/*
 * Robolectric tests of the audio channel list screen against the stub server. Each test signs a
 * fresh user in, opens the Browse screen's audio tab (position 2) and waits for "The Lost Key" to
 * show in it, then taps a channel row through Browse.openChannel. That helper checks that the tap
 * started an AudioListActivity and builds the activity from the started intent. One test checks
 * that a row starts the audio player with that audio; the other adds an audio through a row's
 * popup menu and then polls the server and the app's broadcasts.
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

/** All audios of one audio channel, reached from the Browse screen's audio tab. */
@RunWith(RobolectricTestRunner.class)
public class AudioListActivityTest {

    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void anAudioChannelsRowListsAllItsAudiosAndOpensThemInThePlayer() throws Exception {
        // Users.signIn returns only once the session has a token and a user id and the
        // ACTION_SIGNED_IN broadcast has gone out, so the screens below open signed in.
        Users.signIn(context);
        // "The Lost Key" is only the title awaited to know that the audio tab's list has loaded.
        AudioListActivity activity = Browse.openChannel(Browse.openTab(2, "The Lost Key"), "Morning News Radio", AudioListActivity.class);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);

        // Browse.column scrolls through every row from the top, so rows off screen count too;
        // equals demands exactly these two titles in this order.
        Calls.until("the channel's audios", () -> Browse.column(list, R.id.textViewTitle)
                .equals(Arrays.asList("New Bridge Opens", "Rain in the City")));
        assertEquals("Morning News Radio", activity.getSupportActionBar().getTitle());

        // Browse.row scrolls the row into sight before the click and throws an AssertionError if
        // no row shows the text.
        Browse.row(list, "Rain in the City").performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The Video travels in the "data" extra; "v3001" is the id of "Rain in the City".
        assertEquals("v3001", ((Video) player.getSerializableExtra("data")).getId());
    }

    @Test
    public void addingAnAudioFromTheChannelsListRecordsItInMyAudios() throws Exception {
        // The user is kept so the server can be asked for this user's audio list.
        final User user = Users.signIn(context);
        AudioListActivity activity = Browse.openChannel(Browse.openTab(2, "The Lost Key"), "Slow English Stories", AudioListActivity.class);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        Calls.until("the channel's audios", () -> Browse.column(list, R.id.textViewTitle).contains("The Lost Key"));

        // The first ImageButton in the row opens the popup menu that Browse.choose then reads as
        // the latest popup window.
        Browse.find(Browse.row(list, "The Lost Key"), ImageButton.class).performClick();
        Browse.choose(context.getString(R.string.action_add_to_my_playlist));

        // Browse.playlist reads the user's "audio" list (first 20 titles) from the server, so this
        // checks what was recorded, not what the screen shows.
        Calls.until("the audio in my audios", () -> Browse.playlist(context, user, "audio").equals(Arrays.asList("The Lost Key")));
        Calls.until("the broadcast", () -> Browse.broadcast("com.torvodor.reader.ACTION_ADD_TO_MY_AUDIO"));
    }
}
