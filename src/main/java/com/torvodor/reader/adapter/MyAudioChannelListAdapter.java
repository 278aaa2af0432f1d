/*
 * Shows channels in a RecyclerView, one row each with thumbnail, name, language name and a popup
 * menu button, and supports reordering rows by drag. A long press hands the row's holder to the
 * OnStartDragListener. As the drag proceeds, onItemMove reorders the list, notifies the
 * RecyclerView and forwards the move to the OnItemClickListener. Row taps and popup taps look up
 * the position at click time through getAdapterPosition and report it to that same listener. Both
 * listeners are called directly, so they must be set before rows can be tapped, long-pressed or
 * moved. getOrderedItemIDList reads the ids back in their current order.
 */
package com.torvodor.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.widget.helper.ItemTouchHelperAdapter;
import com.torvodor.reader.lib.widget.helper.OnStartDragListener;
import com.torvodor.reader.model.Channel;
import com.torvodor.reader.model.Site;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MyAudioChannelListAdapter extends RecyclerView.Adapter<MyAudioChannelListAdapter.ViewHolder>
        implements ItemTouchHelperAdapter
{
    private static final String TAG = "MyAudioChannelListAdapter";
    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageViewThumbnail;
        TextView mTextViewName;
        TextView mTextViewLanguage;
        ImageButton mButtonPopupMenu;
        /**
         * Set in onCreateViewHolder right after construction. The static holder has no other route
         * to the adapter's listener.
         */
        MyAudioChannelListAdapter mAdapter;

        public ViewHolder(View itemView) {
            super(itemView);

            mImageViewThumbnail = (ImageView)itemView.findViewById(R.id.imageViewThumbnail);
            mTextViewName = (TextView)itemView.findViewById(R.id.textViewName);
            mTextViewLanguage = (TextView)itemView.findViewById(R.id.textViewLanguage);
            mButtonPopupMenu = (ImageButton)itemView.findViewById(R.id.imageButtonPopupMenu);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // getAdapterPosition reflects moves made since binding, and returns
                    // RecyclerView.NO_POSITION (-1) while the row's position is pending an update.
                    mAdapter.mOnItemClickListenerRef.get().onItemClick(view, position);
                }
            });
        }
    }

    private List<Channel> mDataset;
    /**
     * Per instance. mOnItemClickListener keeps the listener alive while the adapter holds it.
     */
    private WeakReference<OnItemClickListener> mOnItemClickListenerRef;
    private OnItemClickListener mOnItemClickListener;
    private Context mContext;

    // The popup button's tag holds the row's holder (set in onBindViewHolder)
    View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The holder gives the row's position at click time, after any move.
            int position = ((ViewHolder) view.getTag()).getAdapterPosition();
            mOnItemClickListenerRef.get().onPopupMenuClick(view, position);
        }
    };


    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onPopupMenuClick(View view, int position);
        void onItemMove(int fromPos, int toPos);
    }

    public void setOnItemClickListener(OnItemClickListener o) {
        mOnItemClickListener = o;
        mOnItemClickListenerRef = new WeakReference<OnItemClickListener>(o);
    }

    private OnStartDragListener mDragStartListener;

    public void setOnStartDragListener(OnStartDragListener dragStartListener) {
        mDragStartListener = dragStartListener;
    }

    public MyAudioChannelListAdapter(Context context) {
        this(context, new ArrayList<Channel>());
    }

    /**
     * The list is kept, not copied, so the add, remove, set and move methods all change the
     * caller's list too.
     */
    public MyAudioChannelListAdapter(Context context, List<Channel> dataset) {
        mContext = context;
        mDataset = dataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyAudioChannelListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_channel_small, parent, false);

        final ViewHolder vh = new ViewHolder(v);
        vh.mAdapter = this;
        // A long press on a row starts dragging it.
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so no row click fires after a drag
                // starts.
                mDragStartListener.onStartDrag(vh);
                return true;
            }
        });
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel channel = getItem(position);

        String name = channel.getName();
        String language = channel.getLanguage();
        // Turns a language code into its name in the device locale, for example "fr" shows as
        // "French" on an English device.
        Locale locale = new Locale(language);
        String languageDisplayName = locale.getDisplayLanguage();


        holder.mTextViewName.setText(name);
        holder.mTextViewLanguage.setText(languageDisplayName);

        Map<String, Object> thumbnail = channel.getThumbnail();

        String imageUrl = null;

        // Thumbnail sizes are tried in the order medium, high, default. The first key that is
        // present wins even if its map has no url, which then falls to the placeholder.
        if (thumbnail != null && thumbnail.containsKey("medium")) {
            Map thumbnailMedium = (Map)thumbnail.get("medium");
            imageUrl = (String)thumbnailMedium.get("url");
        } else if (thumbnail != null && thumbnail.containsKey("high")) {
            Map thumbnailHigh = (Map)thumbnail.get("high");
            imageUrl = (String)thumbnailHigh.get("url");
        } else if (thumbnail != null && thumbnail.containsKey("default")) {
            Map thumbnailDefault = (Map)thumbnail.get("default");
            imageUrl = (String)thumbnailDefault.get("url");
        }

        if (imageUrl != null && !imageUrl.trim().equals("")) {
            Picasso.with(mContext)
                    .load(imageUrl)
                    .error(R.drawable.ic_channel_logo_default)
                    .into(holder.mImageViewThumbnail);
        } else {
            // Cancels any earlier load still pending for this recycled ImageView, so it cannot
            // overwrite the placeholder later.
            Picasso.with(mContext).cancelRequest(holder.mImageViewThumbnail);
            holder.mImageViewThumbnail.setImageResource(R.drawable.ic_channel_logo_default);
        }

        // The shared listener reads the row's holder from the button's tag.
        holder.mButtonPopupMenu.setTag(holder);
        holder.mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public Channel getItem(int position) {
        return mDataset.get(position);
    }

    public void add(int position, Channel data) {
        mDataset.add(position, data);
        notifyItemInserted(position);
    }

    /**
     * Looks up the element by equality and notifies at the index it occupied before removal.
     */
    public void remove(Site data) {
        int position = mDataset.indexOf(data);
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Clears and refills the same list instead of replacing it, so anyone else holding the list
     * sees the new contents.
     */
    public void setDataset(List<Channel> data) {
        mDataset.clear();
        mDataset.addAll(data);
        notifyDataSetChanged();
    }

    public void addDataset(List<Channel> data) {
        mDataset.addAll(data);
        notifyDataSetChanged();
    }

    public void clearAll() {
        this.mDataset.clear();

        // notify adapter
        notifyDataSetChanged();
    }

    /**
     * Ids follow the current row order, including drags. For example, moving c from 2 to 0 in
     * [a,b,c] gives the ids of [c,a,b].
     */
    public List<Long> getOrderedItemIDList() {
        List<Long> itemIDList = new ArrayList<Long>();
        for (Channel item : mDataset) {
            itemIDList.add(item.getId());
        }
        return itemIDList;
    }

    /**
     * On move, reorder mDataset and notify item move to adapter
     * @param fromPosition
     * @param toPosition
     * @return
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Remove-then-insert shifts the items in between. For example, moving 0 to 2 in [a,b,c]:
        // removing a gives [b,c], and inserting at 2 gives [b,c,a], matching what notifyItemMoved
        // shows.
        mDataset.add(toPosition, mDataset.remove(fromPosition));
        // notify adapter
        notifyItemMoved(fromPosition, toPosition);
        // Passes on the same indices just applied, so the listener can persist the new order.
        mOnItemClickListenerRef.get().onItemMove(fromPosition, toPosition);
        return true;
    }

    // Swipe-to-dismiss is not handled by this adapter.
    @Override
    public void onItemDismiss(int position) {
    }

}
