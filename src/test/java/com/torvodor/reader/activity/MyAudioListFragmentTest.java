/*
 * Tests for the "my audios" tab of MyPageTest's page: entries are put on the user's list by video
 * id, the page opens at tab index 3, and rows are found in MyAudioListFragment's RecyclerView.
 * Tapping a row must start the audio player with that video, and deleting one must remove it both
 * from the screen and from the server list.
 */
package com.torvodor.reader.activity;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.torvodor.reader.R;
import com.torvodor.reader.endpoint.VideoSvc;
import com.torvodor.reader.model.Video;

import org.junit.Test;

/** My page, tab "my audios": play an audio of my list, or remove it. */
public class MyAudioListFragmentTest extends MyPageTest {

    @Test
    public void tappingAnAudioPlaysIt() throws Exception {
        // Adding the entry before opening the tab means the first load already contains it.
        addToMyList("v3003");
        open(3);
        waitForTexts(MyAudioListFragment.class, R.id.textViewTitle, "The Lost Key");

        // tap returns the Intent the row started, checked below for its target and its "data"
        // extra.
        Intent next = tap(list(MyAudioListFragment.class, R.id.recyclerView).getChildAt(0));

        assertEquals(AudioPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("v3003", ((Video) next.getSerializableExtra("data")).getId());
    }

    @Test
    public void removingAnAudioTakesItOffMyList() throws Exception {
        addToMyList("v3001", "v3002", "v3003");
        open(3);
        waitForTexts(MyAudioListFragment.class, R.id.textViewTitle, "The Lost Key", "New Bridge Opens",
                "Rain in the City");

        // The middle row, "New Bridge Opens", is removed through the row menu's
        // delete-from-playlist entry.
        removeRow(list(MyAudioListFragment.class, R.id.recyclerView).getChildAt(1),
                R.id.action_delete_from_my_playlist);

        waitForTexts(MyAudioListFragment.class, R.id.textViewTitle, "The Lost Key", "Rain in the City");
        // The server's audio list for the user must hold exactly the two titles still shown.
        assertEquals(2, await(VideoSvc.init(ctx, url(), true).getUserVideoList(user.getId(), "device",
                "audio", null, "default", 20, 0)).response.body().size());
    }
}
