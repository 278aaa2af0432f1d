/*
 * Puts videos on the signed-in user's list at the server, then opens the third tab of My page and
 * checks its rows. Tapping a row must start the player that video needs. Removing a row must leave
 * only the other video in the list at the server.
 */
package com.torvodor.reader.activity;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.torvodor.reader.R;
import com.torvodor.reader.endpoint.VideoSvc;
import com.torvodor.reader.model.Video;

import org.junit.Test;

import java.util.List;

/** My page, tab "my videos": play a video of my playlist, or remove it. */
public class MyVideoListFragmentTest extends MyPageTest {

    @Test
    public void tappingAVideoPlaysItInItsPlayer() throws Exception {
        addToMyList("v3101", "v3201");
        open(2);
        waitForTexts(MyVideoListFragment.class, R.id.textViewTitle, "A Day in Lisbon", "Why the Sky Is Blue");

        RecyclerView list = list(MyVideoListFragment.class, R.id.recyclerView);
        // Row 0 holds the video added last, v3201, which opens YouTubePlayerActivity, while v3101
        // opens VideoPlayerActivity.
        Intent youTube = tap(list.getChildAt(0));
        Intent hosted = tap(list.getChildAt(1));

        assertEquals(YouTubePlayerActivity.class.getName(), youTube.getComponent().getClassName());
        assertEquals("v3201", ((Video) youTube.getSerializableExtra("data")).getId());
        assertEquals(VideoPlayerActivity.class.getName(), hosted.getComponent().getClassName());
        assertEquals("v3101", ((Video) hosted.getSerializableExtra("data")).getId());
    }

    @Test
    public void removingAVideoTakesItOffMyPlaylist() throws Exception {
        addToMyList("v3101", "v3102");
        open(2);
        waitForTexts(MyVideoListFragment.class, R.id.textViewTitle, "How Bees Talk", "Why the Sky Is Blue");

        // Row 0 is v3102, the later of the two videos added, so v3101 must be the only one left.
        removeRow(list(MyVideoListFragment.class, R.id.recyclerView).getChildAt(0),
                R.id.action_delete_from_my_playlist);

        waitForTexts(MyVideoListFragment.class, R.id.textViewTitle, "Why the Sky Is Blue");
        // Asks for up to 20 items of type video from offset 0, which is enough to show that the
        // list holds nothing else.
        List<Video> left = await(VideoSvc.init(ctx, url(), true).getUserVideoList(user.getId(), "device",
                "video", null, "default", 20, 0)).response.body();
        assertEquals("v3101", left.get(0).getId());
        assertEquals(1, left.size());
    }
}
