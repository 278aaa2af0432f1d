/*
 * Feeds a RecyclerView with an optional header row followed by one row per Video, binding a
 * Picasso thumbnail, duration, titles, publish date and subtitle badges. When the header is
 * enabled it takes adapter position 0 and every video row moves down by one. getItemViewType,
 * getItemCount, getItem and remove(Video) all add or subtract that offset. Row taps and
 * popup-button taps go to one OnItemClickListener held through a static weak reference that every
 * instance shares. addItems, remove and clearAll change the list and then notify the RecyclerView
 * so it rebinds the affected rows.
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

public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = AudioListAdapter.class.getSimpleName();

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder to pick
     * the header or video layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private Context mContext;
    private List<Video> mDataset;
    /**
     * Read once in the constructor; onBindViewHolder compares it with each video's language to
     * decide whether to show the translation badge.
     */
    private String mUserLanguage;
    /**
     * Header content: when banner pages exist they win, and this URL is shown only when the page
     * list is null or empty.
     */
    private String mDefaultHeaderImageUrl;
    private List<Banner> mHeaderPages;

    /**
     * When true, position 0 is the header and a video's list index is its adapter position minus
     * one.
     */
    private boolean useHeader;
    /**
     * Static, so the listener set through any instance is the one every instance notifies; weak,
     * so once the listener is collected, clicks are silently dropped.
     */
    private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderPagerView mHeaderPagerView;

        public HeaderViewHolder(View v) {
            super(v);
            mHeaderPagerView = (HeaderPagerView) v.findViewById(R.id.headerPagerView);
        }
    }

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
            mImageView = (ImageView) v.findViewById(R.id.imageView);
            mTextViewDuration = (TextView) v.findViewById(R.id.textViewDuration);
            mTextViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
            mTextViewDesc = (TextView) v.findViewById(R.id.textViewDesc);
            mTextViewInfo = (TextView) v.findViewById(R.id.textViewInfo);
            mTextViewHasTranscript = (TextView) v.findViewById(R.id.textViewHasTranscript);
            mTextViewHasTranscriptLink = (TextView) v.findViewById(R.id.textViewHasTranscriptLink);
            mTextViewHasTranslation = (TextView) v.findViewById(R.id.textViewHasTranslation);
            mButtonPopupMenu = (ImageButton) v.findViewById(R.id.imageButtonPopupMenu);

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This adapter position counts the header row, so with a header the first
                    // video reports 1; getItem turns it back into a list index.
                    final int position = VideoViewHolder.super.getAdapterPosition();

                    OnItemClickListener listener = mOnItemClickListenerRef != null
                            ? mOnItemClickListenerRef.get() : null;
                    if (listener != null) {
                        // Notify item clicked
                        listener.onItemClick(v, position);
                    }
                }

            });
        }
    }

    public AudioListAdapter(Context context) {
        mContext = context;
        mDataset = new ArrayList<>();
        mUserLanguage = AndroidUtil.getUserLanguage(mContext);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListenerRef = new WeakReference<OnItemClickListener>(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        if (viewType == TYPE_HEADER) {
            // Both layouts are inflated with attachToRoot false because the RecyclerView attaches
            // the row itself.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_channel_header_pager, parent, false);
            return new HeaderViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_channel_video, parent, false);
            return new VideoViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof HeaderViewHolder) {
            // The banner pager always starts on its first page when bound.
            final int currentPageIndex = 0;

            // The early return shows only the default image, so the banner branch below is skipped
            // when there are no pages.
            if (mDefaultHeaderImageUrl != null) {
                // Show default header image
                if (mHeaderPages == null || mHeaderPages.size() == 0) {
                    ((HeaderViewHolder) holder).mHeaderPagerView.setHeaderImage(mDefaultHeaderImageUrl);
                    return;
                }
            }

            if (mHeaderPages != null && mHeaderPages.size() > 0) {
                // Show banner images
                ((HeaderViewHolder) holder).mHeaderPagerView.setHeaderPages(mHeaderPages, currentPageIndex);
            }
        } else if (holder instanceof VideoViewHolder) {
            // A VideoViewHolder is never created for position 0 while the header is on, so this
            // lookup always maps to a real video.
            Video video = getItem(position);

            // Set thumbnail image
            String thumbnailUrl = VideoDataHelper.getSmallThumbnailUrl(video);

            // Blank or whitespace-only URLs fall back to the bundled placeholder; a URL that fails
            // to load shows the same drawable through error().
            if (thumbnailUrl != null && !thumbnailUrl.trim().equals("")) {
                Picasso.with(mContext)
                        .load(thumbnailUrl)
                        .error(R.drawable.ic_thumbnail_video)
                        .into(((VideoViewHolder) holder).mImageView);
            } else {
                // If no video thumbnail found, show default one
                Picasso.with(mContext).load(R.drawable.ic_thumbnail_video).into(((VideoViewHolder) holder).mImageView);
            }

            // Duration per video
            String formattedDuration = VideoDataHelper.getFormattedDuration(video);

            // INVISIBLE keeps the duration view's space in the layout, unlike the GONE used for
            // the badges below.
            if (formattedDuration != null) {
                ((VideoViewHolder) holder).mTextViewDuration.setVisibility(View.VISIBLE);
                ((VideoViewHolder) holder).mTextViewDuration.setText(formattedDuration);
            } else {
                // Keep to restore default view when the list is scrolled
                ((VideoViewHolder) holder).mTextViewDuration.setVisibility(View.INVISIBLE);
            }

            // Video title
            ((VideoViewHolder) holder).mTextViewTitle.setText(video.getTitle());

            // Playlist title
            ((VideoViewHolder) holder).mTextViewDesc.setText(video.getPlaylistTitle());

            String formattedPublishDate = VideoDataHelper.getFormattedPublishDate(video);

            // The else branch clears the text, otherwise a reused holder would keep the previous
            // row's date.
            if (formattedPublishDate != null) {
                ((VideoViewHolder) holder).mTextViewInfo.setText(formattedPublishDate);
            } else {
                ((VideoViewHolder) holder).mTextViewInfo.setText("");
            }

            // Has transcript
            boolean hasTranscript = VideoDataHelper.hasSubtitle(video, video.getLanguage(), "standard");

            // Each badge sets its visibility in both branches because holders are reused across
            // rows.
            if (hasTranscript) {
                ((VideoViewHolder) holder).mTextViewHasTranscript.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) holder).mTextViewHasTranscript.setVisibility(View.GONE);
            }

            // Has transcript link
            boolean hasTranscriptLink = VideoDataHelper.hasTranscriptLink(video);

            if (hasTranscriptLink) {
                ((VideoViewHolder) holder).mTextViewHasTranscriptLink.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) holder).mTextViewHasTranscriptLink.setVisibility(View.GONE);
            }

            // Has translation
            boolean hasTranslation;

            // The match ignores case. Example: a video in "en" with user language "EN" never shows
            // the badge; with user language "ja" it shows only if a "standard" subtitle in "ja"
            // exists.
            if (!video.getLanguage().equalsIgnoreCase(mUserLanguage)) {
                hasTranslation = VideoDataHelper.hasSubtitle(video, mUserLanguage, "standard");
            } else {
                // Same with video language
                hasTranslation = false;
            }

            if (hasTranslation) {
                ((VideoViewHolder) holder).mTextViewHasTranslation.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) holder).mTextViewHasTranslation.setVisibility(View.GONE);
            }

            // Popup menu
            ((VideoViewHolder) holder).mButtonPopupMenu.setId(position);
            ((VideoViewHolder) holder).mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
        }
    }

    /**
     * One listener serves every row and recovers the row from the button's view id, which
     * onBindViewHolder sets to the adapter position, so the position counts the header just as
     * onItemClick does.
     */
    View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int position = v.getId();
            OnItemClickListener listener = mOnItemClickListenerRef != null
                    ? mOnItemClickListenerRef.get() : null;
            if (listener != null) {
                listener.onPopupMenuClick(v, position);
            }
        }
    };

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the header, and only while useHeader is set.
        if (useHeader && position == 0) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Adds one for the header row; an empty list with the header enabled still yields a count
        // of 1.
        int count = mDataset.size();

        if (useHeader) {
            count++;
        }

        return count;
    }

    /**
     * Number of videos alone, without the header row.
     */
    public int getBasicItemCount() {
        return mDataset.size();
    }

    /**
     * Switches the header on or off but keeps its content; a full refresh is used because every
     * row's position shifts.
     */
    public void setHeader(boolean enable) {
        useHeader = enable;
        notifyDataSetChanged();
    }

    /**
     * Enables the header and sets its fallback image, leaving any banner pages in place.
     */
    public void setHeader(String imageUrl) {
        useHeader = true;
        mDefaultHeaderImageUrl = imageUrl;
        notifyDataSetChanged();
    }

    /**
     * Enables the header with banner pages, leaving the fallback URL in place; onBindViewHolder
     * prefers these pages when the list is non-empty.
     */
    public void setHeader(List<Banner> bannerImages) {
        useHeader = true;
        mHeaderPages = bannerImages;
        notifyDataSetChanged();
    }

    /**
     * Returns null for an empty list and for the header position. Example with the header on:
     * position 3 maps to mDataset.get(2).
     */
    public Video getItem(int position) {
        if (mDataset.size() == 0) {
            return null;
        }

        if (useHeader) {
            if (position == 0) {
                // Header item
                return null;
            } else {
                // Adjust position to substract Header row count
                position = position - 1;
            }
        }

        return mDataset.get(position);
    }

    /**
     * Null or empty input is ignored and triggers no refresh.
     */
    public void addItems(List<Video> videos) {
        if (videos != null && videos.size() > 0) {
            mDataset.addAll(videos);
            notifyDataSetChanged();
        }
    }

    /**
     * Finds the video by equals and turns its list index into an adapter position by adding one
     * under a header; for example, list index 2 becomes adapter row 3.
     */
    public void remove(Video video) {
        int position = mDataset.indexOf(video);
        mDataset.remove(position);
        notifyItemRemoved(useHeader ? position + 1 : position);
        // The rows below move up, and their popup buttons are bound again with their new positions.
        notifyItemRangeChanged(useHeader ? position + 1 : position, mDataset.size() - position);
    }

    /**
     * The index is used directly as both the list index and the adapter position passed to
     * notifyItemRemoved.
     */
    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void clearAll() {
        mDataset.clear();
        notifyDataSetChanged();
    }

    /**
     * Both callbacks receive adapter positions, which include the header offset while the header
     * is shown.
     */
    public interface OnItemClickListener {

        public void onItemClick(View v, int position);

        public void onPopupMenuClick(View v, int position);
    }
}
