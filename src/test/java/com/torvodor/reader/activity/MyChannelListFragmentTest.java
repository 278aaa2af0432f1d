package com.torvodor.reader.activity;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.StubServer;
import com.torvodor.reader.Users;
import com.torvodor.reader.endpoint.UserChannelSvc;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.model.Channel;
import com.torvodor.reader.model.Site;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J23: My page, tab "my channels": my sites, video channels and audio channels. */
@RunWith(RobolectricTestRunner.class)
public class MyChannelListFragmentTest {

    private Context ctx;
    private User user;

    @Before
    public void signIn() throws Exception {
        StubServer.ensureStarted();
        ctx = RuntimeEnvironment.getApplication();
        user = Users.signIn(ctx);
    }

    @Test
    public void mySitesShowInMyOrderAndADragSavesTheNewOrder() throws Exception {
        MyPage.subscribe(ctx, user, 1003L, 1);
        MyPage.subscribe(ctx, user, 1001L, 1);
        MainActivity activity = MyPage.open(0);
        MyPage.waitForTexts(activity, MySiteListFragment.class, R.id.textViewName,
                Arrays.asList("Home Notes", "World Daily"));

        RecyclerView grid = (RecyclerView) MyPage.fragment(activity, MySiteListFragment.class)
                .getView().findViewById(R.id.recyclerView);
        MyPage.drag(grid, grid.getChildAt(0), grid.getChildAt(1));

        MyPage.waitForTexts(activity, MySiteListFragment.class, R.id.textViewName,
                Arrays.asList("World Daily", "Home Notes"));
        Calls.until("the new order at the server", () -> Arrays.asList(1001L, 1003L).equals(serverSiteIds()));
    }

    @Test
    public void unsubscribingAVideoChannelTakesItOffTheList() throws Exception {
        MyPage.subscribe(ctx, user, 2101L, 3);
        MyPage.subscribe(ctx, user, 2102L, 2);
        MainActivity activity = MyPage.open(0);
        activity.findViewById(R.id.radioButtonVideoChannels).performClick();
        MyPage.waitForTexts(activity, MyVideoChannelListFragment.class, R.id.textViewName,
                Arrays.asList("Science Minute", "Travel Talks"));

        RecyclerView grid = (RecyclerView) MyPage.fragment(activity, MyVideoChannelListFragment.class)
                .getView().findViewById(R.id.recyclerView);
        MyPage.tapRowMenu(grid.getChildAt(0));
        MyPage.choose(R.id.action_subscribe);
        MyPage.confirm();

        MyPage.waitForTexts(activity, MyVideoChannelListFragment.class, R.id.textViewName,
                Arrays.asList("Travel Talks"));
        List<Channel> left = await(UserChannelSvc.init(ctx, MyPage.url(ctx))
                .getChannelList(user.getId(), "device", "video")).response.body();
        assertEquals(1, left.size());
        assertEquals(Long.valueOf(2102L), left.get(0).getId());
    }

    @Test
    public void tappingAnAudioChannelOpensItsAudioList() throws Exception {
        MyPage.subscribe(ctx, user, 2002L, 4);
        MainActivity activity = MyPage.open(0);
        activity.findViewById(R.id.radioButtonAudioChannels).performClick();
        MyPage.waitForTexts(activity, MyAudioChannelListFragment.class, R.id.textViewName,
                Arrays.asList("Slow English Stories"));

        RecyclerView grid = (RecyclerView) MyPage.fragment(activity, MyAudioChannelListFragment.class)
                .getView().findViewById(R.id.recyclerView);
        grid.getChildAt(0).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Long.valueOf(2002L), ((Channel) next.getSerializableExtra("data")).getId());
    }

    @Test
    public void tappingASiteOpensItInTheReader() throws Exception {
        MyPage.subscribe(ctx, user, 1009L, 1);
        MainActivity activity = MyPage.open(0);
        MyPage.waitForTexts(activity, MySiteListFragment.class, R.id.textViewName,
                Arrays.asList("Journal du Matin"));

        RecyclerView grid = (RecyclerView) MyPage.fragment(activity, MySiteListFragment.class)
                .getView().findViewById(R.id.recyclerView);
        grid.getChildAt(0).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Long.valueOf(1009L), ((Site) next.getSerializableExtra("site")).getId());
        assertEquals("fr", next.getStringExtra("pageLanguage"));
    }

    private List<Long> serverSiteIds() {
        List<Long> ids = new ArrayList<Long>();
        try {
            for (Site site : await(UserChannelSvc.init(ctx, MyPage.url(ctx))
                    .getSiteChannelList(user.getId(), "device")).response.body()) {
                ids.add(site.getId());
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }
}
