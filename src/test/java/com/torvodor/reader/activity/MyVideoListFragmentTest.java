package com.torvodor.reader.activity;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

/** J24: My page, tab "my videos": play a video of my playlist, or remove it. */
@RunWith(RobolectricTestRunner.class)
public class MyVideoListFragmentTest {

    private Context ctx;
    private User user;

    @Before
    public void signIn() throws Exception {
        StubServer.ensureStarted();
        ctx = RuntimeEnvironment.getApplication();
        user = Users.signIn(ctx);
    }

    @Test
    public void tappingAVideoPlaysItInItsPlayer() throws Exception {
        MyPage.addToMyList(ctx, user, "v3101");
        MyPage.addToMyList(ctx, user, "v3201");
        MainActivity activity = MyPage.open(2);
        MyPage.waitForTexts(activity, MyVideoListFragment.class, R.id.textViewTitle,
                Arrays.asList("A Day in Lisbon", "Why the Sky Is Blue"));

        RecyclerView list = list(activity);
        list.getChildAt(0).performClick();
        Intent youTube = shadowOf(activity).getNextStartedActivity();
        list.getChildAt(1).performClick();
        Intent hosted = shadowOf(activity).getNextStartedActivity();

        assertEquals(YouTubePlayerActivity.class.getName(), youTube.getComponent().getClassName());
        assertEquals("v3201", ((Video) youTube.getSerializableExtra("data")).getId());
        assertEquals(VideoPlayerActivity.class.getName(), hosted.getComponent().getClassName());
        assertEquals("v3101", ((Video) hosted.getSerializableExtra("data")).getId());
    }

    @Test
    public void removingAVideoTakesItOffMyPlaylist() throws Exception {
        MyPage.addToMyList(ctx, user, "v3101");
        MyPage.addToMyList(ctx, user, "v3102");
        MainActivity activity = MyPage.open(2);
        MyPage.waitForTexts(activity, MyVideoListFragment.class, R.id.textViewTitle,
                Arrays.asList("How Bees Talk", "Why the Sky Is Blue"));

        MyPage.tapRowMenu(list(activity).getChildAt(0));
        MyPage.choose(R.id.action_delete_from_my_playlist);
        MyPage.confirm();

        MyPage.waitForTexts(activity, MyVideoListFragment.class, R.id.textViewTitle,
                Arrays.asList("Why the Sky Is Blue"));
        assertTrue(await(VideoSvc.init(ctx, MyPage.url(ctx), true).getUserVideoList(user.getId(), "device",
                "video", null, "default", 20, 0)).response.body().size() == 1);
    }

    private static RecyclerView list(MainActivity activity) {
        return (RecyclerView) MyPage.fragment(activity, MyVideoListFragment.class).getView()
                .findViewById(R.id.recyclerView);
    }
}
