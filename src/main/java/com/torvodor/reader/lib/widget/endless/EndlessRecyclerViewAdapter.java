package com.torvodor.reader.lib.widget.endless;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a list adapter and, while appending, adds one "pending" row after its items. Binding that
 * row, i.e. scrolling to the end of the list, asks the listener for more; no further request is
 * made until onDataReady or restartAppending. onDataReady(false) ends appending and removes the
 * row.
 */
public class EndlessRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PENDING = Integer.MIN_VALUE;

    public interface RequestToLoadMoreListener {
        void onLoadMoreRequested();
    }

    private final Context mContext;
    private final RecyclerView.Adapter mWrapped;
    private final RequestToLoadMoreListener mListener;
    private final int mPendingViewResId;
    private boolean mKeepOnAppending;
    private boolean mDataPending;
    private int mPendingViewVisibility = View.VISIBLE;
    private View mPendingView;

    public EndlessRecyclerViewAdapter(Context context, RecyclerView.Adapter wrapped,
            RequestToLoadMoreListener listener, int pendingViewResId, boolean keepOnAppending) {
        mContext = context;
        mWrapped = wrapped;
        mListener = listener;
        mPendingViewResId = pendingViewResId;
        mKeepOnAppending = keepOnAppending;

        // Changes the wrapped adapter announces are passed on at the same positions, since its
        // items come first.
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });
    }

    /**
     * Called when a requested page has been added to the wrapped adapter: keepOnAppending false
     * means that was the last page.
     */
    public void onDataReady(boolean keepOnAppending) {
        mDataPending = false;
        setKeepOnAppending(keepOnAppending);
    }

    /**
     * Turns appending back on, e.g. after the list was cleared, so the pending row asks for the
     * first page again.
     */
    public void restartAppending() {
        mDataPending = false;
        setKeepOnAppending(true);
    }

    public void setPendingViewVisibility(int visibility) {
        mPendingViewVisibility = visibility;
        if (mPendingView != null) {
            mPendingView.setVisibility(visibility);
        }
    }

    private void setKeepOnAppending(boolean keepOnAppending) {
        if (mKeepOnAppending == keepOnAppending) {
            return;
        }
        mKeepOnAppending = keepOnAppending;
        if (keepOnAppending) {
            notifyItemInserted(mWrapped.getItemCount());
        } else {
            notifyItemRemoved(mWrapped.getItemCount());
        }
    }

    private boolean isPendingPosition(int position) {
        return mKeepOnAppending && position == mWrapped.getItemCount();
    }

    @Override
    public int getItemCount() {
        return mWrapped.getItemCount() + (mKeepOnAppending ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isPendingPosition(position) ? TYPE_PENDING : mWrapped.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return isPendingPosition(position) ? RecyclerView.NO_ID : mWrapped.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_PENDING) {
            View view = LayoutInflater.from(mContext).inflate(mPendingViewResId, parent, false);
            return new PendingViewHolder(view);
        }
        return mWrapped.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PendingViewHolder) {
            mPendingView = holder.itemView;
            mPendingView.setVisibility(mPendingViewVisibility);
            if (!mDataPending) {
                mDataPending = true;
                mListener.onLoadMoreRequested();
            }
            return;
        }
        mWrapped.onBindViewHolder(holder, position);
    }

    private static class PendingViewHolder extends RecyclerView.ViewHolder {
        PendingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
