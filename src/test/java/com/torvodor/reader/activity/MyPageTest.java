package com.torvodor.reader.activity;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.StartApp;
import com.torvodor.reader.Users;
import com.torvodor.reader.endpoint.BookmarkSvc;
import com.torvodor.reader.endpoint.FolderSvc;
import com.torvodor.reader.endpoint.UserChannelSvc;
import com.torvodor.reader.endpoint.VideoSvc;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.model.Bookmark;
import com.torvodor.reader.model.Folder;
import com.torvodor.reader.model.UserChannel;
import com.torvodor.reader.model.UserVideo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tests of "My page" with a new signed-in user: what the user does there (opens it from the
 * app's start, taps, long-presses, drags and picks menu items) and the user's data that a test
 * puts at the server first, through the app's own endpoints.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MyPageTest {

    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    protected Context ctx;
    protected User user;
    protected MainActivity activity;

    @Before
    public void signIn() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        user = Users.signIn(ctx);
    }

    /** Starts the app, picks My page in the drawer, then the tab at this index. */
    protected void open(final int tab) throws Exception {
        activity = (MainActivity) StartApp.launch();
        shadowOf((ListView) activity.findViewById(R.id.listViewDrawer)).performItemClick(1);
        Calls.until("My page", () -> fragment(MyPageTabbedFragment.class) != null
                && fragment(MyPageTabbedFragment.class).isVisible());
        final View page = fragment(MyPageTabbedFragment.class).getView();
        ((ViewGroup) ((ViewGroup) page.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(tab).performClick();
        Calls.until("tab " + tab, () -> ((ViewPager) page.findViewById(R.id.viewpager)).getCurrentItem() == tab);
    }

    /**
     * The fragment of this type that the activity holds, at any depth, or null. The last one added
     * is taken, as FragmentManager.findFragmentByTag does: MyPageTabbedFragment.onResume asks the
     * pager for the bookmark page before the pager's first layout, and that copy is never shown.
     */
    protected <T extends Fragment> T fragment(Class<T> type) {
        return fragment(activity.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> type) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = fragment(fragment.getChildFragmentManager().getFragments(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The list with this id in the view of the fragment of this type. */
    protected RecyclerView list(Class<? extends Fragment> page, int listId) {
        return (RecyclerView) fragment(page).getView().findViewById(listId);
    }

    /** Waits until the shown texts with this id in the view of the fragment of this type are these. */
    protected void waitForTexts(final Class<? extends Fragment> page, final int id, String... expected)
            throws Exception {
        final List<String> texts = Arrays.asList(expected);
        Calls.until(texts + " in " + page.getSimpleName(), () -> {
            Fragment fragment = fragment(page);
            return texts.equals(fragment == null || fragment.getView() == null
                    ? Collections.<String>emptyList() : StartApp.texts(fragment.getView(), id));
        });
    }

    /**
     * Opens the reader from My page's search item: its home page lists my sites and my bookmarks,
     * with lists of its own. Then goes back.
     */
    protected void showReaderHome() {
        fragment(MyPageTabbedFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_search_webview));
        ActivityController<WebViewActivity> reader =
                Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        reader.get().findViewById(R.id.radioButtonMyBookmarks).performClick();
        idle();
        reader.pause().stop().destroy();
    }

    /** Taps a row and returns the intent of the screen that it opens. */
    protected Intent tap(View row) throws Exception {
        row.performClick();
        Calls.until("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the "more" button of a row, then the menu item with this id, then OK. */
    protected static void removeRow(View row, int menuItemId) {
        tapRowMenu(row);
        choose(menuItemId);
        confirm();
    }

    protected static void tapRowMenu(View row) {
        find(row, ImageButton.class).performClick();
    }

    /** Picks the item with this id in the popup menu that is showing. */
    protected static void choose(int itemId) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = window.getContentView() instanceof ListView ? (ListView) window.getContentView()
                : find(window.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** Picks the row at this position in the popup list (android.R.id.list) that is showing. */
    protected static void chooseInPopupList(int position) throws Exception {
        Calls.until("the popup list", () -> {
            PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return window != null && window.isShowing() && window.getContentView().findViewById(android.R.id.list) != null;
        });
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(android.R.id.list);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Presses OK in the alert dialog that is showing. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A tap, or a long press, in the middle of a row of a list. */
    protected static void touch(ViewGroup list, View row, boolean longPress) {
        gesture(list, row, row, longPress ? 1000 : 50);
    }

    /** Long-presses a row of a list, drags it over another row, past that row's middle, and lets go. */
    protected static void drag(ViewGroup list, View from, View to) {
        gesture(list, from, to, 1000);
    }

    private static void gesture(ViewGroup list, View from, View to, long holdMillis) {
        float x = from.getLeft() + from.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        if (to != from) {
            float toX = to.getLeft() + to.getWidth() * 0.8f;
            float toY = to.getTop() + to.getHeight() * 0.8f;
            for (int step = 1; step <= 10; step++) {
                list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            x = toX;
            y = toY;
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Subscribes the user to a site (type 1) or channel at the server. */
    protected void subscribe(long channelId, int channelType) throws Exception {
        UserChannel channel = new UserChannel();
        channel.setUserId(user.getId());
        channel.setUsername(user.getUsername());
        channel.setChannelId(channelId);
        channel.setChannelType(channelType);
        assertTrue(await(UserChannelSvc.init(ctx, url()).subscribeChannel(user.getId(), channel)).response.isSuccess());
    }

    /** Adds videos or audios of the seed to the user's list at the server. */
    protected void addToMyList(String... videoIds) throws Exception {
        for (String videoId : videoIds) {
            UserVideo video = new UserVideo();
            video.setUserId(user.getId());
            video.setUsername(user.getUsername());
            video.setVideoId(videoId);
            assertTrue(await(VideoSvc.init(ctx, url(), true).insertUserVideo(user.getId(), "device", video))
                    .response.isSuccess());
        }
    }

    /** Makes a bookmark folder of group 10 at the server; returns its id. */
    protected long folder(String name) throws Exception {
        Folder folder = new Folder();
        folder.setName(name);
        folder.setGroupId(10);
        folder.setDepth(1);
        return await(FolderSvc.init(ctx, url()).insertFolder(user.getId(), "device", folder)).response.body();
    }

    /** Makes a bookmark at the server; returns its id. */
    protected long bookmark(String title, String url, Long siteId, Long folderId) throws Exception {
        Bookmark bookmark = new Bookmark();
        bookmark.setUserId(user.getId());
        bookmark.setCustomTitle(title);
        bookmark.setTitle(title);
        bookmark.setUrl(url);
        bookmark.setSiteId(siteId);
        bookmark.setFolderId(folderId);
        return Long.parseLong(await(BookmarkSvc.init(ctx, url()).insertBookmark(user.getId(), "device", bookmark))
                .response.body());
    }

    protected String url() {
        return AndroidUtil.getSecuredServiceUrl(ctx);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view under root, itself included, of this type. */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) {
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
}
