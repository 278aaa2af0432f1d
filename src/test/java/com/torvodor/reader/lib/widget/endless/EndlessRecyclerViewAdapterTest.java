/*
 * Wraps a plain row adapter in EndlessRecyclerViewAdapter inside a RecyclerView sized by hand to
 * 480 by 800 pixels, and counts the load-more requests it makes. Pages are delivered as a list
 * screen would deliver them, by adding rows and then calling onDataReady with whether the page was
 * full. The list is measured and laid out again after each change, so the rows in view are bound
 * before the request count is checked.
 */
package com.torvodor.reader.lib.widget.endless;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EndlessRecyclerViewAdapterTest {

    /**
     * A delivered page of at least this many rows keeps appending, and a shorter one ends it.
     */
    private static final int PAGE_LIMIT = 20;
    private static final int ROW_HEIGHT = 100;

    /** Rows of 100 px, so a list 800 px high shows eight. */
    private static class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<String> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * New rows are numbered on from the current count, for example "item 20" onward after the
         * first page.
         */
        void addPage(int size) {
            int start = items.size();
            for (int i = 0; i < size; i++) {
                items.add("item " + (start + i));
            }
            notifyDataSetChanged();
        }
    }

    private RecyclerView mList;
    private RowAdapter mRows;
    private EndlessRecyclerViewAdapter mEndless;
    private int mRequests;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mList = new RecyclerView(activity);
        mList.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(mList);

        mRows = new RowAdapter();
        // Each load-more request only increments mRequests, and the tests supply the data
        // themselves through deliverPage.
        mEndless = new EndlessRecyclerViewAdapter(activity, mRows,
                new EndlessRecyclerViewAdapter.RequestToLoadMoreListener() {
                    @Override
                    public void onLoadMoreRequested() {
                        mRequests++;
                    }
                }, android.R.layout.simple_list_item_1, true);
        mList.setAdapter(mEndless);
        layout();
    }

    private void layout() {
        // 8 × 100 px gives a list exactly eight rows high.
        mList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8 * ROW_HEIGHT, View.MeasureSpec.EXACTLY));
        mList.layout(0, 0, 480, 8 * ROW_HEIGHT);
    }

    private void scrollToEnd() {
        // The last position includes the adapter's extra pending row when one is shown.
        mList.scrollToPosition(mEndless.getItemCount() - 1);
        layout();
    }

    /** What the list screens do with a page: add it, and keep appending only after a full one. */
    private void deliverPage(int size) {
        mRows.addPage(size);
        // A page of 20 passes true and keeps appending, while a page of 5 passes false.
        mEndless.onDataReady(size >= PAGE_LIMIT);
        layout();
    }

    @Test
    public void asksForMoreOnlyAtTheEndOfTheListAndStopsAfterAShortPage() {
        // The setup layout of the empty list has already made the first request.
        assertEquals("the empty list asks for its first page", 1, mRequests);

        deliverPage(PAGE_LIMIT);
        assertEquals("no request while the end of the list is out of sight", 1, mRequests);
        // 20 rows plus one pending row make 21 items.
        assertEquals(PAGE_LIMIT + 1, mEndless.getItemCount());

        scrollToEnd();
        assertEquals("reaching the end asks for the next page", 2, mRequests);
        // Another layout pass with no new data must not request a second time while a page is
        // still pending.
        mRows.notifyDataSetChanged();
        layout();
        assertEquals("no second request while a page is pending", 2, mRequests);

        deliverPage(5);
        scrollToEnd();
        assertEquals("a short page ends appending", 2, mRequests);
        // After the short page there are 20 + 5 = 25 items and no pending row.
        assertEquals("the pending row is gone", PAGE_LIMIT + 5, mEndless.getItemCount());
    }

    @Test
    public void restartAppendingAsksForTheFirstPageAgain() {
        deliverPage(3);
        assertEquals(1, mRequests);

        // The list is emptied and appending restarted, and then the next layout of the empty list
        // asks again, which makes the count 2.
        mRows.items.clear();
        mRows.notifyDataSetChanged();
        mEndless.restartAppending();
        layout();

        assertEquals(2, mRequests);
    }
}
