/*
 * Tests for the "my channels" tab (index 0): subscribed sites, video channels and audio channels,
 * each in its own fragment list. Subscriptions are seeded by id, the list waits for the expected
 * names, and every change is checked against UserChannelSvc at the server. serverSiteIds turns the
 * server's site list into ids, so Calls.until can compare order and membership.
 */
package com.torvodor.reader.activity;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.endpoint.UserChannelSvc;
import com.torvodor.reader.model.Channel;
import com.torvodor.reader.model.Site;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My page, tab "my channels": my sites, video channels and audio channels. */
public class MyChannelListFragmentTest extends MyPageTest {

    @Test
    public void mySitesShowInMyOrderAndADragSavesTheNewOrderThatTheRowMenuFollows() throws Exception {
        // Subscribed in the order 1003, then 1001; the list shows "Home Notes" before "World
        // Daily", so the subscription order is kept.
        subscribe(1003L, 1);
        subscribe(1001L, 1);
        open(0);
        waitForTexts(MySiteListFragment.class, R.id.textViewName, "Home Notes", "World Daily");

        RecyclerView grid = list(MySiteListFragment.class, R.id.recyclerView);
        // Dragging the first cell onto the second swaps them, and the new order must be saved at
        // the server as 1001, 1003.
        drag(grid, grid.getChildAt(0), grid.getChildAt(1));

        waitForTexts(MySiteListFragment.class, R.id.textViewName, "World Daily", "Home Notes");
        Calls.until("the new order at the server", () -> Arrays.asList(1001L, 1003L).equals(serverSiteIds()));

        // The row is found by name after the drag, because its position changed; its subscribe
        // menu entry unsubscribes it.
        removeRow(Browse.row(grid, "Home Notes"), R.id.action_subscribe);
        Calls.until("Home Notes unsubscribed", () -> Arrays.asList(1001L).equals(serverSiteIds()));
    }

    @Test
    public void unsubscribingAVideoChannelTakesItOffTheList() throws Exception {
        subscribe(2101L, 3);
        subscribe(2102L, 2);
        open(0);
        // The radio button switches the tab to the video-channel list.
        activity.findViewById(R.id.radioButtonVideoChannels).performClick();
        waitForTexts(MyVideoChannelListFragment.class, R.id.textViewName, "Science Minute", "Travel Talks");

        removeRow(list(MyVideoChannelListFragment.class, R.id.recyclerView).getChildAt(0), R.id.action_subscribe);

        waitForTexts(MyVideoChannelListFragment.class, R.id.textViewName, "Travel Talks");
        List<Channel> left = await(UserChannelSvc.init(ctx, url())
                .getChannelList(user.getId(), "device", "video")).response.body();
        assertEquals(1, left.size());
        // The server keeps 2102, "Travel Talks", the row left on screen.
        assertEquals(Long.valueOf(2102L), left.get(0).getId());
    }

    @Test
    public void tappingAnAudioChannelOpensItsAudioList() throws Exception {
        subscribe(2002L, 4);
        open(0);
        activity.findViewById(R.id.radioButtonAudioChannels).performClick();
        waitForTexts(MyAudioChannelListFragment.class, R.id.textViewName, "Slow English Stories");

        Intent next = tap(list(MyAudioChannelListFragment.class, R.id.recyclerView).getChildAt(0));

        assertEquals(AudioListActivity.class.getName(), next.getComponent().getClassName());
        // The audio list screen receives the channel as its "data" extra.
        assertEquals(Long.valueOf(2002L), ((Channel) next.getSerializableExtra("data")).getId());
    }

    @Test
    public void tappingASiteOpensItInTheReader() throws Exception {
        subscribe(1009L, 1);
        open(0);
        waitForTexts(MySiteListFragment.class, R.id.textViewName, "Journal du Matin");
        showReaderHome();

        Intent next = tap(list(MySiteListFragment.class, R.id.recyclerView).getChildAt(0));

        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Long.valueOf(1009L), ((Site) next.getSerializableExtra("site")).getId());
        // The reader also receives the site's page language.
        assertEquals("fr", next.getStringExtra("pageLanguage"));
    }

    /**
     * Rethrows InterruptedException unchecked, so it can be used inside Calls.until conditions.
     */
    private List<Long> serverSiteIds() {
        List<Long> ids = new ArrayList<Long>();
        try {
            for (Site site : await(UserChannelSvc.init(ctx, url()).getSiteChannelList(user.getId(), "device"))
                    .response.body()) {
                ids.add(site.getId());
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }
}
