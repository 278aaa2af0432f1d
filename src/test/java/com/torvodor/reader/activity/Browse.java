package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.StartApp;
import com.torvodor.reader.endpoint.UserChannelSvc;
import com.torvodor.reader.endpoint.UserChannelSvcApi;
import com.torvodor.reader.endpoint.VideoSvc;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.model.Channel;
import com.torvodor.reader.model.Site;
import com.torvodor.reader.model.Video;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import retrofit2.Call;

/** What a user does on the Browse screen and the lists it opens, for the tests of those screens. */
final class Browse {

    private Browse() {
    }

    /** Taps the tab at this position of the Browse screen. */
    static void tapTab(Activity activity, int position) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        strip.getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, taps the Browse tab at this position and waits until its list shows this title. */
    static RecyclerView openTab(int position, String title) throws Exception {
        Activity activity = StartApp.launch();
        tapTab(activity, position);
        final RecyclerView list = tabList(activity, position);
        Calls.until("the list of tab " + position, () -> column(list, R.id.textViewTitle).contains(title));
        return list;
    }

    /** Taps the row that shows this text in a Browse tab and builds the list activity that it starts. */
    static <T extends Activity> T openChannel(RecyclerView tab, String text, Class<T> type) {
        row(tab, text).performClick();
        Intent intent = shadowOf((Activity) tab.getContext()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The list of the Browse tab at this position. */
    static RecyclerView tabList(Activity activity, int position) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager);
        View page = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
        return (RecyclerView) page.findViewById(position == 0 ? R.id.listView : R.id.recyclerView);
    }

    /** The shown texts under root, in layout order. */
    static List<String> texts(View root) {
        return texts(root, true);
    }

    private static List<String> texts(View root, boolean shownOnly) {
        List<String> texts = new ArrayList<String>();
        if (root instanceof TextView && (root.isShown() || !shownOnly)) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i), shownOnly));
            }
        }
        return texts;
    }

    /** The texts of all rows, scrolled through from top to bottom, each row's texts joined by " | ". */
    static List<String> rows(RecyclerView list) {
        final List<String> rows = new ArrayList<String>();
        scrollThrough(list, child -> {
            rows.add(String.join(" | ", texts(child)));
            return false;
        });
        return rows;
    }

    /** The texts of the views with this id in all rows, scrolled through from top to bottom. */
    static List<String> column(RecyclerView list, final int id) {
        final List<String> column = new ArrayList<String>();
        scrollThrough(list, child -> {
            column.addAll(StartApp.texts(child, id));
            return false;
        });
        return column;
    }

    /** The row that shows this text, scrolled into sight. */
    static View row(RecyclerView list, final String text) {
        View row = scrollThrough(list, child -> texts(child).contains(text));
        if (row == null) {
            throw new AssertionError("no row shows " + text);
        }
        return row;
    }

    /**
     * Scrolls the list from the top and hands each row, once, to the visitor until it answers true;
     * returns that row, or null at the end of the list.
     */
    private static View scrollThrough(RecyclerView list, Predicate<View> visitor) {
        Set<Integer> seen = new LinkedHashSet<Integer>();
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        while (true) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (seen.add(list.getChildAdapterPosition(child)) && visitor.test(child)) {
                    return child;
                }
            }
            if (!list.canScrollVertically(1)) {
                return null;
            }
            list.scrollBy(0, list.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Picks the item with this title in the popup (menu or list) shown last. */
    static void choose(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("a popup", popup);
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (texts(item, false).contains(title)) {
                list.performItemClick(item, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + title + " in the popup");
    }

    /** The first view of this class under root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the app has sent a broadcast with this action. */
    static boolean broadcast(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }


    /** The names of the user's subscribed channels of this type ("site", "video", "audio") at the server. */
    static List<String> subscriptions(Context context, User user, String type) {
        UserChannelSvcApi svc = UserChannelSvc.init(context, AndroidUtil.getSecuredServiceUrl(context));
        List<String> names = new ArrayList<String>();
        if (type.equals("site")) {
            for (Site site : answer(svc.getSiteChannelList(user.getId(), null))) {
                names.add(site.getName());
            }
        } else {
            for (Channel channel : answer(svc.getChannelList(user.getId(), null, type))) {
                names.add(channel.getName());
            }
        }
        return names;
    }

    /** The titles in the user's list of this type ("video", "audio") at the server. */
    static List<String> playlist(Context context, User user, String type) {
        List<String> titles = new ArrayList<String>();
        for (Video video : answer(VideoSvc.init(context, AndroidUtil.getSecuredServiceUrl(context), true)
                .getUserVideoList(user.getId(), null, type, null, "default", 20, 0))) {
            titles.add(video.getTitle());
        }
        return titles;
    }

    private static <T> T answer(Call<T> call) {
        try {
            return Calls.await(call).response.body();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
