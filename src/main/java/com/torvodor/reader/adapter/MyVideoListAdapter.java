/*
 * Shows a list of videos in a RecyclerView, with an optional header row at adapter position 0. Any
 * setHeader overload turns the header on. After that, getItemCount adds one row, getItemViewType
 * returns TYPE_HEADER for position 0, and getItem subtracts one to turn an adapter position into a
 * dataset index. The header shows either one default image or a pager of banners. Row taps and
 * popup-menu taps go to a single OnItemClickListener, which is held weakly in a static field, so
 * every instance of the adapter shares the listener set last.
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
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.model.Banner;
import com.torvodor.reader.model.Video;
import com.torvodor.reader.view.HeaderPagerView;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MyVideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private static final String TAG = MyVideoListAdapter.class.getSimpleName();

  /**
   * These view types are returned by getItemViewType and checked in onCreateViewHolder to choose
   * the layout.
   */
  private static final int TYPE_HEADER = 0;
  private static final int TYPE_ITEM = 1;

  private Context mContext;
  private List<Video> mDataset;
  private String mUserLanguage;

  /**
   * Each setHeader overload sets this to true, and nothing in this class sets it back to false.
   */
  private boolean useHeader;
  private List<Banner> mHeaderPages;
  private String mDefaultHeaderImageUrl;

  /**
   * The field is static, so all instances share it. Because it is a WeakReference, the adapter
   * does not keep the listener alive, and get() returns null once the listener has been collected.
   */
  private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;

  // provide a reference to the views for each data item
  // complex data items may need more than one view per item, and
  // you provide access to all the views for a data item in a view holder
  public static class VideoViewHolder extends RecyclerView.ViewHolder {
    ImageView mImageView;
    TextView mTextViewDuration;
    TextView mTextViewTitle;
    TextView mTextViewDesc;
    TextView mTextViewInfo;
    TextView mTextViewHasTranscript;
    TextView mTextViewHasTranscriptLink;
    TextView mTextViewHasTranslation;
    ImageButton mButtonPopupMenu;

    public VideoViewHolder(View v) {
      super(v);

      // wire up views
      mImageView = (ImageView)v.findViewById(R.id.imageView);
      mTextViewDuration = (TextView)v.findViewById(R.id.textViewDuration);
      mTextViewTitle = (TextView)v.findViewById(R.id.textViewTitle);
      mTextViewDesc = (TextView)v.findViewById(R.id.textViewDesc);
      mTextViewInfo = (TextView)v.findViewById(R.id.textViewInfo);
      mTextViewHasTranscript = (TextView)v.findViewById(R.id.textViewHasTranscript);
      mTextViewHasTranscriptLink = (TextView)v.findViewById(R.id.textViewHasTranscriptLink);
      mTextViewHasTranslation = (TextView)v.findViewById(R.id.textViewHasTranslation);
      mButtonPopupMenu = (ImageButton)v.findViewById(R.id.imageButtonPopupMenu);

      // set event handler
      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          int adapterPosition = VideoViewHolder.super.getAdapterPosition();
          // The position passed on is the holder's current adapter position, so it counts the
          // header row when one is used.
          if (mOnItemClickListenerRef != null)
            mOnItemClickListenerRef.get().onItemClick(view, adapterPosition);
        };
      });
    }
  }

  public static class HeaderViewHolder extends RecyclerView.ViewHolder {
    HeaderPagerView mHeaderPagerView;

    public HeaderViewHolder(View v) {
      super(v);

      mHeaderPagerView = (HeaderPagerView)v.findViewById(R.id.headerPagerView);
    }
  }

  /**
   * One listener serves the popup button of every row. The holder comes from the button's tag, set
   * in onBindViewHolder, so the position is read at click time.
   */
  View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int position = ((RecyclerView.ViewHolder)v.getTag()).getAdapterPosition();
      mOnItemClickListenerRef.get().onPopupMenuClick(v, position);
    }
  };

  public interface OnItemClickListener {
    void onItemClick(View view, int position);
    void onPopupMenuClick(View view, int position);
  }
  public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    mOnItemClickListenerRef = new WeakReference<>(onItemClickListener);
  }

  // provide a suitable constructor (depends on the kind of dataset)
  public MyVideoListAdapter(Context context) {
    mContext = context;

    mDataset = new ArrayList<>();
    // Read once at construction. onBindViewHolder compares it with each video's language to decide
    // whether the translation badge shows.
    mUserLanguage = AndroidUtil.getUserLanguage(mContext);
  }

  // create new views (invoked by the layout manager)
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
    // Only TYPE_HEADER gets the pager layout; every other view type gets a video row.
    if (viewType == TYPE_HEADER) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_channel_header_pager, parent, false);
      return new HeaderViewHolder(view);
    }

    // create a new view
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_my_video, parent, false);

    VideoViewHolder vh = new VideoViewHolder(v);

    return vh;
  }

  // replace the contents of a view (invoked by the layout manager)
  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
    // Branches on the holder's class, which onCreateViewHolder already chose from the view type.
    if (viewHolder instanceof HeaderViewHolder) {
      HeaderViewHolder holder = (HeaderViewHolder)viewHolder;
      // The default image is used only when there are no banner pages. If banners exist, the pager
      // is used even when a default URL is also set. If there are neither, the header is left as
      // it was.
      if (mDefaultHeaderImageUrl != null
          && (mHeaderPages == null || mHeaderPages.size() == 0)) {
        holder.mHeaderPagerView.setHeaderImage(mDefaultHeaderImageUrl);
      }
      else if (mHeaderPages != null && mHeaderPages.size() > 0) {
        holder.mHeaderPagerView.setHeaderPages(mHeaderPages, 0);
      }
    }
    else if (viewHolder instanceof VideoViewHolder) {
      VideoViewHolder holder = (VideoViewHolder)viewHolder;

      // position is an adapter position. With the header on, getItem shifts it, so position 3
      // reads dataset index 2.
      Video video = getItem(position);

      String smallThumbnailUrl = VideoDataHelper.getSmallThumbnailUrl(video);
      // Both branches load through Picasso. A blank or null URL loads the placeholder drawable
      // instead, and this replaces any pending load into the recycled image view.
      if (smallThumbnailUrl != null && smallThumbnailUrl.trim().equals("") == false) {
        Picasso.with(mContext)
                .load(smallThumbnailUrl)
                .error(R.drawable.ic_thumbnail_video)
                .into(holder.mImageView);
      }
      else {
        Picasso.with(mContext)
                .load(R.drawable.ic_thumbnail_video)
                .into(holder.mImageView);
      }

      String duration = VideoDataHelper.getFormattedDuration(video);
      // INVISIBLE keeps the space the duration takes in the row, while the badges below use GONE
      // and free their space.
      if (duration != null) {
        holder.mTextViewDuration.setVisibility(View.VISIBLE);
        holder.mTextViewDuration.setText(duration);
      }
      else
        holder.mTextViewDuration.setVisibility(View.INVISIBLE);

      holder.mTextViewTitle.setText(video.getTitle());
      holder.mTextViewDesc.setText(video.getPlaylistTitle());

      String publishedDate = VideoDataHelper.getFormattedPublishDate(video);
      // Set to empty text so that a recycled row does not keep the previous video's date.
      if (publishedDate != null)
        holder.mTextViewInfo.setText(publishedDate);
      else
        holder.mTextViewInfo.setText("");

      // The transcript badge depends on a "standard" subtitle in the video's own language.
      boolean hasSubtitle = VideoDataHelper.hasSubtitle(video, video.getLanguage(), "standard");
      if (hasSubtitle)
        holder.mTextViewHasTranscript.setVisibility(View.VISIBLE);
      else
        holder.mTextViewHasTranscript.setVisibility(View.GONE);

      boolean hasTranscriptLink = VideoDataHelper.hasTranscriptLink(video);
      if (hasTranscriptLink)
        holder.mTextViewHasTranscriptLink.setVisibility(View.VISIBLE);
      else
        holder.mTextViewHasTranscriptLink.setVisibility(View.GONE);

      // The badge shows only when the user's language differs from the video's, ignoring case, and
      // a subtitle exists in the user's language. For a video in "en" and a user in "ko", it
      // checks for a "ko" subtitle. For a user in "EN", it is false without any lookup.
      boolean hasTranslation = (video.getLanguage().equalsIgnoreCase(mUserLanguage)) ? false
          : VideoDataHelper.hasSubtitle(video, mUserLanguage, "standard");
      if (hasTranslation)
        holder.mTextViewHasTranslation.setVisibility(View.VISIBLE);
      else
        holder.mTextViewHasTranslation.setVisibility(View.GONE);

      holder.mButtonPopupMenu.setId(position);
      // The holder is stored in the tag so the shared mPopupMenuButtonOnClickListener can recover
      // it from the clicked button.
      holder.mButtonPopupMenu.setTag(holder);
      holder.mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Only position 0 is the header. Every other position, and every position when no header is
    // used, is a video row.
    if (useHeader) {
      if (position == 0)
        return TYPE_HEADER;
    }
    return TYPE_ITEM;
  }

  // return the size of your dataset (invoked by the layout manager)
  @Override
  public int getItemCount() {
    int size = mDataset.size();

    // For example, 5 videos with a header give 6 rows.
    return (useHeader) ? size + 1 : size;
  }

  /**
   * Counts videos only; the header row is not included.
   */
  public int getBasicItemCount() {
    return mDataset.size();
  }

  /**
   * 헤더 뷰를 사용하도록 설정한다.
   */
  public void setHeader(boolean usePager) {
    useHeader = true;
  }

  public void setHeader(String imageUrl) {
    useHeader = true;
    mDefaultHeaderImageUrl = imageUrl;
  }

  /**
   * 페이저 헤더를 사용하도록 설정한다.
   */
  public void setHeader(List<Banner> headerPages) {
    useHeader = true;
    mHeaderPages = headerPages;
  }

  /**
   * Returns null when the dataset is empty and for the header position. Otherwise it maps the
   * adapter position to a dataset index.
   */
  public Video getItem(int position) {
    if (mDataset.size() == 0) return null;
    if (useHeader) {
      if (position == 0) return null;
      position = position - 1;
    }

    return mDataset.get(position);
  }

  public void addItems(List<Video> videos) {
    // A null or empty list returns early, and no refresh is triggered.
    if (videos == null || videos.size() <= 0) return;

    mDataset.addAll(videos);
    notifyDataSetChanged();
  }

  public void remove(Video item) {
    int position = mDataset.indexOf(item);
    // An item not in the dataset gives indexOf -1, so the method returns without changes.
    if (position < 0) return;
    mDataset.remove(position);
    // Turns the dataset index back into an adapter position. With the header on, removing index 0
    // notifies row 1.
    notifyItemRemoved(useHeader ? position + 1 : position);
  }

  public void remove(int position) {
    // The same number is used as the dataset index and as the notified adapter position.
    mDataset.remove(position);
    notifyItemRemoved(position);
  }

  /**
   * remove all items from the dataset
   */
  public void clearAll() {
    // notifyDataSetChanged rebinds every row, including the header.
    mDataset.clear();
    notifyDataSetChanged();
  }
}
