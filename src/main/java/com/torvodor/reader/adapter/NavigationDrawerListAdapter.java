/*
 * Renders navigation drawer entries from a fixed array, highlighting at most one selected entry.
 * getView reuses convertView through a ViewHolder kept in the row's tag, so findViewById runs only
 * when a row is first inflated. selectItem records the chosen position and calls
 * notifyDataSetChanged, so the visible rows are rebound and restyled for the new selection.
 */
package com.torvodor.reader.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.model.NavigationDrawerItem;

public class NavigationDrawerListAdapter extends ArrayAdapter<NavigationDrawerItem> {
  LayoutInflater mInflater;
  /**
   * -1 matches no row, so nothing is highlighted until selectItem is called.
   */
  private int mSelectedItemPosition = -1;

  public NavigationDrawerListAdapter(Context context, int resource, NavigationDrawerItem[] items) {
    super(context, resource, items);

    mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    View view;
    if (convertView == null) {
      viewHolder = new ViewHolder();
      view = mInflater.inflate(R.layout.navigation_drawer_list_item, parent, false);

      viewHolder.mImageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
      viewHolder.mImageViewIcon.setId(position);

      viewHolder.mName = (TextView) view.findViewById(R.id.textView);
      viewHolder.mName.setId(position);

      viewHolder.mImageViewCheck = (ImageView) view.findViewById(R.id.imageViewCheck);
      viewHolder.mImageViewCheck.setId(position);

      view.setTag(viewHolder);
    } else {
      // A reused row gets back the holder stored in its tag when it was inflated.
      viewHolder = (ViewHolder) convertView.getTag();
      view = convertView;
    }

    NavigationDrawerItem item = getItem(position);

    viewHolder.mImageViewIcon.setImageResource(item.getIcon());
    viewHolder.mName.setText(item.getTitle());
    // Both branches set the typeface, text size and color, so a recycled row that was highlighted
    // returns to the default style. Only the color and the check icon differ between them.
    if (position == mSelectedItemPosition) {
      viewHolder.mName.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
      float textSize = getContext().getResources().getDimension(R.dimen.yg__text_size_medium);
      int highlightColor = getContext().getResources().getColor(R.color.yg__text_highlight);
      viewHolder.mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      viewHolder.mName.setTextColor(highlightColor);

      viewHolder.mImageViewCheck.setVisibility(View.VISIBLE);
    } else {
      viewHolder.mName.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
      float textSize = getContext().getResources().getDimension(R.dimen.yg__text_size_medium);
      int defaultColor = getContext().getResources().getColor(R.color.yg__text_default);
      viewHolder.mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      viewHolder.mName.setTextColor(defaultColor);

      // INVISIBLE keeps the check icon's space, so the row's layout does not shift between
      // selected and unselected.
      viewHolder.mImageViewCheck.setVisibility(View.INVISIBLE);
    }

    return view;
  }

  public void selectItem(int position) {
    mSelectedItemPosition = position;
    notifyDataSetChanged();
  }

  public int getSelectedItemPosition() {
    return mSelectedItemPosition;
  }

  /**
   * Holds one row's child views so they are looked up only once per inflated view.
   */
  class ViewHolder {
    ImageView mImageViewIcon;
    TextView mName;
    ImageView mImageViewCheck;
  }
}
