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
import com.torvodor.reader.model.Site;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Drag-reorderable list of Site rows. The list passed to the constructor is kept by reference, so
 * every add, remove, move and reset below also changes the caller's list.
 */
public class MySiteListAdapter extends RecyclerView.Adapter<MySiteListAdapter.ViewHolder>
    implements ItemTouchHelperAdapter {
  private static final String TAG = MySiteListAdapter.class.getSimpleName();

  private Context mContext;
  private List<Site> mDataset;

  /**
   * Each adapter has its own listener. It is held weakly so the adapter does not keep the listener
   * alive.
   */
  private WeakReference<OnItemClickListener> mOnItemClickListenerRef;

  // provide a reference to the views for each data item
  // complex data items may need more than one view per item, and
  // you provide access to all the views for a data item in a view holder
  public class ViewHolder extends RecyclerView.ViewHolder {
    ImageView mImageViewThumbnail;
    TextView mTextViewName;
    TextView mTextViewLanguage;
    ImageButton mButtonPopupMenu;

    public ViewHolder(View v) {
      super(v);

      // wire up views
      mImageViewThumbnail = (ImageView)v.findViewById(R.id.imageViewThumbnail);
      mTextViewName = (TextView)v.findViewById(R.id.textViewName);
      mTextViewLanguage = (TextView)v.findViewById(R.id.textViewLanguage);
      mButtonPopupMenu = (ImageButton)v.findViewById(R.id.imageButtonPopupMenu);

      // set event handler
      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The position is read at click time, not bind time, so it reflects inserts, removes and
          // moves made since the row was bound.
          int adapterPosition = ViewHolder.super.getAdapterPosition();

          mOnItemClickListenerRef.get().onItemClick(view, adapterPosition);
        };
      });
    }
  }

  /**
   * One listener serves every row. The row's holder comes back from the button's tag, which
   * onBindViewHolder sets, and gives the row's position at click time, after any move.
   */
  View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int position = ((ViewHolder) v.getTag()).getAdapterPosition();
      mOnItemClickListenerRef.get().onPopupMenuClick(v, position);
    }
  };

  public interface OnItemClickListener {
    void onItemClick(View view, int position);
    void onItemMove(int from, int to);
    void onPopupMenuClick(View view, int position);
  }
  public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    mOnItemClickListenerRef = new WeakReference<>(onItemClickListener);
  }
  private OnStartDragListener mDragStartListener;

  public void setOnStartDragListener(OnStartDragListener dragStartListener) {
    mDragStartListener = dragStartListener;
  }


  // provide a suitable constructor (depends on the kind of dataset)
  public MySiteListAdapter(Context context) {
    this(context, new ArrayList<Site>());
  }

  public MySiteListAdapter(Context context, List<Site> sites) {
    mContext = context;
    mDataset = sites;
  }

  // create new views (invoked by the layout manager)
  @Override
  public MySiteListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
    // create a new view
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_site_small, parent, false);

    final ViewHolder vh = new ViewHolder(v);
    // A long press on a row starts dragging it.
    v.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        mDragStartListener.onStartDrag(vh);
        return true;
      }
    });

    return vh;
  }

  // replace the contents of a view (invoked by the layout manager)
  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    Site site = getItem(position);

    String language = site.getLanguage();
    // Shows the language name in the device's default locale, e.g. code "ko" shows as "Korean" on
    // an English device.
    String languageName = new Locale(language).getDisplayLanguage();

    holder.mTextViewName.setText(site.getName());
    holder.mTextViewLanguage.setText(languageName);

    Map<String, String> thumbnails = site.getThumbnail();
    String url = null;
    // Site thumbnails are a flat map from size name to URL, and only the "medium" entry is used.
    if (thumbnails != null && thumbnails.containsKey("medium"))
      url = thumbnails.get("medium");

    // A missing or blank URL cancels any pending load and shows the default channel logo. A failed
    // load shows the default channel logo.
    if (url != null && url.trim().equals("") == false)
      Picasso.with(mContext)
          .load(url)
          .error(R.drawable.ic_channel_logo_default)
          .into(holder.mImageViewThumbnail);
    else {
      Picasso.with(mContext).cancelRequest(holder.mImageViewThumbnail);
      holder.mImageViewThumbnail.setImageResource(R.drawable.ic_channel_logo_default);
    }

    // Keeps the row's holder in the button's tag for mPopupMenuButtonOnClickListener.
    holder.mButtonPopupMenu.setTag(holder);
    holder.mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
  }

  // return the size of your dataset (invoked by the layout manager)
  @Override
  public int getItemCount() {
    return mDataset.size();
  }

  public Site getItem(int position) {
    return mDataset.get(position);
  }

  public void add(int position, Site item) {
    mDataset.add(position, item);
    notifyItemInserted(position);
  }

  public void remove(Site item) {
    int position = mDataset.indexOf(item);
    mDataset.remove(position);
    notifyItemRemoved(position);
  }

  public void remove(int position) {
    mDataset.remove(position);
    notifyItemRemoved(position);
  }

  /**
   * Clearing first makes the new items replace the old ones rather than append to them.
   */
  public void setDataset(List<Site> items) {
    mDataset.clear();
    mDataset.addAll(items);
    notifyDataSetChanged();
  }

  public void addDataset(List<Site> items) {
    mDataset.addAll(items);
    notifyDataSetChanged();
  }

  /**
   * remove all items from the dataset
   */
  public void clearAll() {
    mDataset.clear();
    notifyDataSetChanged();
  }

  /**
   * 현재 보여지는 순서대로 아이템 ID(PK) 리스트를 반환한다.
   */
  public List<Long> getOrderedItemIDList() {
    List<Long> list = new ArrayList<>();
    // Reads mDataset, so the order includes any drag moves made through onItemMove.
    for (Site item: mDataset) {
      list.add(item.getId());
    }

    return list;
  }

  @Override
  public boolean onItemMove(int fromPosition, int toPosition) {
    // Remove then insert moves one element, e.g. [A,B,C,D] moved from 1 to 3 gives [A,C,D,B]. The
    // list must change before notifyItemMoved so rebinding reads the new order.
    mDataset.add(toPosition, mDataset.remove(fromPosition));
    notifyItemMoved(fromPosition, toPosition);

    // The listener hears of the move only after the data and the view are updated.
    mOnItemClickListenerRef.get().onItemMove(fromPosition, toPosition);

    return true;
  }

  @Override
  public void onItemDismiss(int position) {

  }
}
