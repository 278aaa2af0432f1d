/*
 * Backs a popup ListView with one row per Category, showing its name and marking one selected row
 * with a highlight color and a visible image. selectItem stores the chosen position and triggers a
 * rebind. getView then styles each row and writes the matching selected flag back into its
 * Category. Row clicks are passed by hand to the OnItemClickListener already set on the ListView,
 * which is reached through a weak reference.
 */
package com.torvodor.reader.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.model.Category;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CategoryPopupListAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "CategoryPopupListAdapter";
    private List<Category> mRowList;
    LayoutInflater mInflater;
    Context mContext;
    private WeakReference<ListView> mListViewRef;
    /**
     * -1 means no row is highlighted.
     */
    private int mSelectedItem = -1;

    public CategoryPopupListAdapter(Context context, ListView listView) {
        this(context, new ArrayList<Category>(), listView);
    }

    /**
     * The given list is stored as is, so later changes to it appear after the next
     * notifyDataSetChanged.
     */
    public CategoryPopupListAdapter(Context context, List<Category> list, ListView listView) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mRowList = list;

        mListViewRef = new WeakReference<ListView>(listView);
    }

    @Override
    public View getView(final int fPosition, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // New rows inflate the layout and cache their child lookups in a ViewHolder tag; recycled
        // rows read that tag instead.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.popup_window_list_item, parent, false);

            holder.mName = (TextView) convertView.findViewById(R.id.textView);
            holder.mName.setId(fPosition);
            holder.mImageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.mImageView.setId(fPosition);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Category category = (Category) getItem(fPosition);
        holder.mName.setText(category.getName());

        // Both branches set the color, the image visibility and the Category's selected flag,
        // because a recycled row may carry the other state.
        if (fPosition == mSelectedItem) {
            float textSize = mContext.getResources().getDimension(R.dimen.yg__text_size_medium);
            int textColor = mContext.getResources().getColor(R.color.yg__text_highlight);
            holder.mName.setTextColor(textColor);
            holder.mImageView.setVisibility(View.VISIBLE);
            category.setSelected(true);
        } else {
            float textSize = mContext.getResources().getDimension(R.dimen.yg__text_size_medium);
            int textColor = mContext.getResources().getColor(R.color.yg__text_default);
            holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            holder.mName.setTextColor(textColor);
            holder.mImageView.setVisibility(View.INVISIBLE);
            category.setSelected(false);
        }

        // A new listener is attached on every bind so it captures this call's position, and it
        // passes that position as the id, matching getItemId.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdapterView.OnItemClickListener listener = mListViewRef.get().getOnItemClickListener();
                listener.onItemClick(mListViewRef.get(), v, fPosition, getItemId(fPosition));
            }

        });

        return convertView;
    }

    @Override
    public int getCount() {
        return mRowList.size();
    }

    @Override
    public Object getItem(int position) {
        return mRowList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is also its id.
        return position;
    }

    class ViewHolder {
        TextView mName;
        ImageView mImageView;
    }

    /**
     * Example: selectItem(2) highlights the third row and clears the highlight on all other rows
     * when the list rebinds.
     */
    public void selectItem(int position) {
        mSelectedItem = position;
        notifyDataSetChanged();
    }
}
