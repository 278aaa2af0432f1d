package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.StartApp;
import com.torvodor.reader.endpoint.VideoSvc;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.widget.text.ClickableTextView;
import com.torvodor.reader.model.Video;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the player tests do as a user: open a player from a Browse list, read and tap its transcript. */
final class PlayerScreens {

    private PlayerScreens() {
    }

    /**
     * Starts the app, taps the row with this title on a Browse tab and returns the intent it
     * started, which must be for this player.
     */
    static Intent tapRowFromStart(int tabTitle, Class<? extends Fragment> page, String title,
                                  Class<? extends Activity> player) throws Exception {
        Intent intent = tapRow(StartApp.launch(), tabTitle, page, title);
        assertEquals(player.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Opens the Browse tab with this title, scrolls its list to the row with this title, taps it
     * and returns the intent of the screen it started.
     */
    static Intent tapRow(final Activity main, int tabTitle, final Class<? extends Fragment> page,
                         final String title) throws Exception {
        ((View) shownText(main.getWindow().getDecorView(), main.getString(tabTitle)).getParent()).performClick();
        final Fragment[] fragment = new Fragment[1];
        Calls.until("the tab's list", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                for (Fragment top : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
                    for (Fragment child : top.getChildFragmentManager().getFragments()) {
                        if (page.isInstance(child) && child.getView() != null) {
                            fragment[0] = child;
                        }
                    }
                }
                return fragment[0] != null;
            }
        });
        final RecyclerView list = (RecyclerView) fragment[0].getView().findViewById(R.id.recyclerView);
        final View[] found = new View[1];
        Calls.until("the row " + title, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                found[0] = shownText(list, title);
                if (found[0] == null) {
                    list.scrollBy(0, list.getHeight() / 2);
                }
                return found[0] != null;
            }
        });
        View row = found[0];
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The transcript's line views, top to bottom. */
    static List<ClickableTextView> lineViews(Activity player) {
        RecyclerView list = (RecyclerView) player.findViewById(R.id.recyclerViewTranscript);
        List<ClickableTextView> lines = new ArrayList<ClickableTextView>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View line = ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            if (line instanceof ClickableTextView) {
                lines.add((ClickableTextView) line);
            }
        }
        return lines;
    }

    static List<String> lines(Activity player) {
        List<String> texts = new ArrayList<String>();
        for (ClickableTextView line : lineViews(player)) {
            texts.add(line.getText().toString());
        }
        return texts;
    }

    /** Waits until the transcript shows this many lines. */
    static void awaitLines(final Activity player, final int count) throws InterruptedException {
        Calls.until(count + " transcript lines", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return lines(player).size() == count;
            }
        });
    }

    /** The index of the line the transcript marks as the current one (white text), or -1. */
    static int markedLine(Activity player) {
        List<ClickableTextView> lines = lineViews(player);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).getCurrentTextColor() == Color.WHITE) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the middle of the first shown occurrence of this word in the transcript. */
    static void tapWord(Activity player, String word) {
        for (ClickableTextView line : lineViews(player)) {
            int start = line.getText().toString().indexOf(word);
            if (start < 0) {
                continue;
            }
            // the x range whose offsets fall inside the word, as the view resolves a touch
            Layout layout = line.getLayout();
            int row = layout.getLineForOffset(start);
            float from = -1;
            float to = -1;
            for (float x = layout.getLineLeft(row); x <= layout.getLineRight(row); x += 0.5f) {
                int offset = layout.getOffsetForHorizontal(row, x);
                if (offset > start && offset < start + word.length()) {
                    if (from < 0) {
                        from = x;
                    }
                    to = x;
                }
            }
            float x = (from + to) / 2 + line.getTotalPaddingLeft();
            float y = (layout.getLineTop(row) + layout.getLineBottom(row)) / 2f + line.getTotalPaddingTop();
            long now = SystemClock.uptimeMillis();
            line.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            line.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        throw new AssertionError("no line shows " + word);
    }

    /** Picks the player menu's "add to my playlist" and waits for its toast, which it returns. */
    static String addToMyPlaylistFromMenu(Activity player) throws InterruptedException {
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_my_playlist));
        return awaitToast();
    }

    static String awaitToast() throws InterruptedException {
        Calls.until("a toast", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /** The ids in the signed-in user's list of this channel type, at the server. */
    static List<String> playlist(String channelType) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        User user = UserSessionManager.getInstance(context).getSession().getUser(context);
        List<Video> videos = Calls.await(VideoSvc.init(context, AndroidUtil.getSecuredServiceUrl(context), true)
                .getUserVideoList(user.getId(), user.getUserDevice().getDeviceId(), channelType, null, "default", 20, 0))
                .response.body();
        List<String> ids = new ArrayList<String>();
        for (Video video : videos) {
            ids.add(video.getId());
        }
        return ids;
    }

    /** The shown TextView under root whose text is exactly this, or null. */
    static View shownText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shownText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
