package com.torvodor.reader.activity;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.torvodor.reader.R;
import com.torvodor.reader.StubServer;
import com.torvodor.reader.Users;
import com.torvodor.reader.endpoint.VideoSvc;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.model.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** J25: My page, tab "my audios": play an audio of my list, or remove it. */
@RunWith(RobolectricTestRunner.class)
public class MyAudioListFragmentTest {

    private Context ctx;
    private User user;

    @Before
    public void signIn() throws Exception {
        StubServer.ensureStarted();
        ctx = RuntimeEnvironment.getApplication();
        user = Users.signIn(ctx);
    }

    @Test
    public void tappingAnAudioPlaysIt() throws Exception {
        MyPage.addToMyList(ctx, user, "v3003");
        MainActivity activity = MyPage.open(3);
        MyPage.waitForTexts(activity, MyAudioListFragment.class, R.id.textViewTitle,
                Arrays.asList("The Lost Key"));

        list(activity).getChildAt(0).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("v3003", ((Video) next.getSerializableExtra("data")).getId());
    }

    @Test
    public void removingAnAudioTakesItOffMyList() throws Exception {
        MyPage.addToMyList(ctx, user, "v3001");
        MyPage.addToMyList(ctx, user, "v3002");
        MainActivity activity = MyPage.open(3);
        MyPage.waitForTexts(activity, MyAudioListFragment.class, R.id.textViewTitle,
                Arrays.asList("New Bridge Opens", "Rain in the City"));

        MyPage.tapRowMenu(list(activity).getChildAt(1));
        MyPage.choose(R.id.action_delete_from_my_playlist);
        MyPage.confirm();

        MyPage.waitForTexts(activity, MyAudioListFragment.class, R.id.textViewTitle,
                Arrays.asList("New Bridge Opens"));
        List<Video> left = await(VideoSvc.init(ctx, MyPage.url(ctx), true).getUserVideoList(user.getId(),
                "device", "audio", null, "default", 20, 0)).response.body();
        assertEquals(1, left.size());
        assertEquals("v3002", left.get(0).getId());
    }

    private static RecyclerView list(MainActivity activity) {
        return (RecyclerView) MyPage.fragment(activity, MyAudioListFragment.class).getView()
                .findViewById(R.id.recyclerView);
    }
}
