/*
 * Backs a ListView of folders in which at most one row, given by index through selectItem, is
 * highlighted with a highlight text color and a visible image. getView reuses rows through a
 * holder stored as the row tag, and it also writes each Folder's selected flag while binding. A
 * row click is passed to the ListView's own OnItemClickListener, reached through a weak reference,
 * with the row position and id.
 */
package com.torvodor.reader.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.model.Folder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FolderPopupListAdapter extends BaseAdapter {
    private static final String TAG = "FolderPopupListAdapter";

    LayoutInflater mInflater;
    Context mContext;
    private List<Folder> mRowList;
    /**
     * Index of the highlighted row; -1, the starting value, highlights none.
     */
    private int mSelectedItem = -1;

    /**
     * Held weakly so the adapter does not keep the ListView alive; forwarding clicks needs it to
     * still be present.
     */
    private WeakReference<ListView> mListViewRef;

    public FolderPopupListAdapter(Context context, List<Folder> folderList, ListView listView) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mRowList = folderList;
        mListViewRef = new WeakReference<>(listView);
    }

    public FolderPopupListAdapter(Context context, ListView listView) {
        this(context, new ArrayList<Folder>(), listView);
    }

    @Override
    public View getView(final int fPosition, View _row, ViewGroup parent) {
        ViewHolder holder;
        View row;

        // A row is inflated only when no recycled view is offered; the holder kept as the tag
        // saves the view lookups on reuse.
        if (_row == null) {
            holder = new ViewHolder();

            row = mInflater.inflate(R.layout.popup_window_list_item, parent, false);
            holder.mName = (TextView) row.findViewById(R.id.textView);
            holder.mName.setId(fPosition);

            holder.mImageView = (ImageView) row.findViewById(R.id.imageView);
            holder.mImageView.setId(fPosition);

            row.setTag(holder);
        } else {
            row = _row;
            holder = (ViewHolder) row.getTag();
        }

        Folder item = (Folder) getItem(fPosition);
        holder.mName.setText(item.getName());

        // Both branches set the text color and image visibility because a row may be recycled from
        // the other state. The model's selected flag follows mSelectedItem only for rows that have
        // been bound.
        if (fPosition == mSelectedItem) {
            float textSize = mContext.getResources().getDimension(R.dimen.yg__text_size_medium);
            int textColor = mContext.getResources().getColor(R.color.yg__text_highlight);

            holder.mName.setTextColor(textColor);

            holder.mImageView.setVisibility(View.VISIBLE);
            item.setSelected(true);

        } else {
            float textSize = mContext.getResources().getDimension(R.dimen.yg__text_size_medium);
            int textColor = mContext.getResources().getColor(R.color.yg__text_default);

            holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            holder.mName.setTextColor(textColor);

            holder.mImageView.setVisibility(View.INVISIBLE);
            item.setSelected(false);
        }

        // A new listener is set on each bind so it captures this call's position. It expects the
        // ListView to still be referenced and to have an OnItemClickListener set.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forward the click to the list view's OnItemClickListener.
                mListViewRef.get().getOnItemClickListener().onItemClick(mListViewRef.get(), view, fPosition, getItemId(fPosition));
            }
        });

        return row;

    }

    class ViewHolder {
        TextView mName;
        ImageView mImageView;
    }

    @Override
    public int getCount() {
        return mRowList.size();
    }

    @Override
    public Object getItem(int index) {
        // A negative index returns null; any other index is passed straight to the list.
        if (index < 0) {
            return null;
        } else {
            return mRowList.get(index);
        }
    }

    @Override
    public long getItemId(int index) {
        // The id is the position itself, and the row click forwards it as such.
        return index;
    }

    /**
     * Highlights one row and redraws the list; passing -1 clears the highlight.
     */
    public void selectItem(int index) {
        this.mSelectedItem = index;
        notifyDataSetChanged();
    }

}
