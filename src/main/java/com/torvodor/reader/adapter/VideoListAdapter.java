/*
 * Feeds a RecyclerView with a list of videos, optionally preceded by one header row at adapter
 * position 0 that shows either a banner pager or a single default image. While the header is on,
 * every adapter position is one more than the video's index in the list. getItem, getItemCount,
 * getItemViewType and remove(Video) convert between the two numberings. Each video row gets a
 * Picasso thumbnail, a duration, title, playlist title, publish date and badges for transcript,
 * transcript link and translation. Row taps and popup-menu taps go to a listener held through a
 * static weak reference, so the same listener serves every instance.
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

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = VideoListAdapter.class.getSimpleName();

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Static, so the reference is shared by every adapter instance and the last
     * setOnItemClickListener call wins; being weak, the listener can be collected once nothing
     * else holds it, and clicks are then ignored.
     */
    private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;
    /**
     * Shown in the header only when there are no banner pages.
     */
    private String mDefaultHeaderImageUrl;
    /**
     * Header pages; when non-empty they take precedence over the default image URL.
     */
    private List<Banner> mHeaderPages;

    /**
     * Videos only; the header row is never stored here.
     */
    private List<Video> mDataset;
    private String mUserLanguage;// user's selected language

    /**
     * When true, adapter position 0 is the header and the video at list index i sits at adapter
     * position i + 1.
     */
    private boolean useHeader;
    private Context mContext;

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

        public VideoViewHolder(View itemView) {
            super(itemView);

            mImageView = (ImageView) itemView.findViewById(R.id.imageView);
            mTextViewDuration = (TextView) itemView.findViewById(R.id.textViewDuration);
            mTextViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
            mTextViewDesc = (TextView) itemView.findViewById(R.id.textViewDesc);
            mTextViewInfo = (TextView) itemView.findViewById(R.id.textViewInfo);
            mTextViewHasTranscript = (TextView) itemView.findViewById(R.id.textViewHasTranscript);
            mTextViewHasTranscriptLink = (TextView) itemView.findViewById(R.id
                    .textViewHasTranscriptLink);
            mTextViewHasTranslation = (TextView) itemView.findViewById(R.id.textViewHasTranslation);
            mButtonPopupMenu = (ImageButton) itemView.findViewById(R.id.imageButtonPopupMenu);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adapter position at tap time, so with the header on the first video is
                    // reported as 1, not 0; callers resolve it through getItem.
                    int position = getAdapterPosition();

                    OnItemClickListener listener = mOnItemClickListenerRef != null
                            ? mOnItemClickListenerRef.get() : null;
                    if(listener != null){
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderPagerView mHeaderPagerView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            mHeaderPagerView = (HeaderPagerView) itemView.findViewById(R.id.headerPagerView);
        }
    }

    public static interface OnItemClickListener {
        public void onItemClick(View itemView, int position);

        public void onPopupMenuClick(View menuView, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListenerRef = new WeakReference<>(listener);
    }

    public VideoListAdapter(Context context) {
        this.mContext = context;
        this.mDataset = new ArrayList<Video>();
        // Read once at construction and not refreshed afterwards.
        this.mUserLanguage = AndroidUtil.getUserLanguage(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the view type decides the layout; getItemViewType returns TYPE_HEADER solely for
        // position 0 with the header on.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                    .list_item_channel_header_pager, parent, false);
            return new HeaderViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .list_item_channel_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            // Banner pages win when present; the default image is used only when pages are null or
            // empty, and with neither set the pager is left as it was.
            if (mDefaultHeaderImageUrl != null && (mHeaderPages == null || mHeaderPages.size() ==
                    0)) {
                ((HeaderViewHolder) holder).mHeaderPagerView.setHeaderImage
                        (mDefaultHeaderImageUrl);
            } else if (mHeaderPages != null && mHeaderPages.size() > 0) {
                ((HeaderViewHolder) holder).mHeaderPagerView.setHeaderPages(mHeaderPages, 0);
            }
            // Header rows carry no video, so binding stops here.
            return;
        } else if (!(holder instanceof VideoViewHolder)) {
            return;
        }

        // Converts the adapter position to a list index; position 0 never reaches here with the
        // header on, because that row is a HeaderViewHolder.
        Video video = getItem(position);

        String thumbnailUrl = VideoDataHelper.getSmallThumbnailUrl(video);
        // A null or whitespace-only URL loads the placeholder drawable directly; a real URL falls
        // back to the same drawable if loading fails.
        if (thumbnailUrl != null && !thumbnailUrl.trim().equals("")) {
            Picasso.with(mContext)
                    .load(thumbnailUrl)
                    .error(R.drawable.ic_thumbnail_video)
                    .into(((VideoViewHolder) holder).mImageView);
        } else {
            Picasso.with(mContext)
                    .load(R.drawable.ic_thumbnail_video)
                    .into(((VideoViewHolder) holder).mImageView);
        }

        String duration = VideoDataHelper.getFormattedDuration(video);
        // INVISIBLE rather than GONE keeps the duration's space in the layout, unlike the badges
        // below, which collapse.
        if (duration != null) {
            ((VideoViewHolder) holder).mTextViewDuration.setVisibility(View.VISIBLE);
            ((VideoViewHolder) holder).mTextViewDuration.setText(duration);
        } else {
            ((VideoViewHolder) holder).mTextViewDuration.setVisibility(View.INVISIBLE);
        }

        ((VideoViewHolder) holder).mTextViewTitle.setText(video.getTitle());
        ((VideoViewHolder) holder).mTextViewDesc.setText(video.getPlaylistTitle());
        // content info
        String info = VideoDataHelper.getFormattedPublishDate(video);
        // Cleared explicitly because a recycled holder may still show the previous video's date.
        if (info != null)
            ((VideoViewHolder) holder).mTextViewInfo.setText(info);
        else
            ((VideoViewHolder) holder).mTextViewInfo.setText("");

        // Transcript badge: a standard subtitle track exists in the video's own language.
        if (VideoDataHelper.hasSubtitle(video, video.getLanguage(),
                VideoDataHelper.TRACK_KIND_STANDARD)) {
            ((VideoViewHolder) holder).mTextViewHasTranscript.setVisibility(View.VISIBLE);
        } else {
            ((VideoViewHolder) holder).mTextViewHasTranscript.setVisibility(View.GONE);
        }

        if (VideoDataHelper.hasTranscriptLink(video)) {
            ((VideoViewHolder) holder).mTextViewHasTranscriptLink.setVisibility(View.VISIBLE);
        } else {
            ((VideoViewHolder) holder).mTextViewHasTranscriptLink.setVisibility(View.GONE);
        }

        boolean hasSubtitleInUserLang = false;
        // The translation badge needs the user's language to differ from the video's, ignoring
        // case, and a standard track in the user's language; e.g. video language en with user
        // language EN skips the check and hides the badge.
        if (!video.getLanguage().equalsIgnoreCase(mUserLanguage)) {
            hasSubtitleInUserLang = VideoDataHelper.hasSubtitle(video, mUserLanguage,
                    VideoDataHelper.TRACK_KIND_STANDARD);
        }

        if (hasSubtitleInUserLang) {
            ((VideoViewHolder) holder).mTextViewHasTranslation.setVisibility(View.VISIBLE);
        } else {
            ((VideoViewHolder) holder).mTextViewHasTranslation.setVisibility(View.GONE);
        }

        ((VideoViewHolder) holder).mButtonPopupMenu.setId(position);
        ((VideoViewHolder) holder).mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
    }

    /**
     * The view id carries the adapter position set at bind time, header row included.
     */
    View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int position = view.getId();
            OnItemClickListener listener = mOnItemClickListenerRef != null
                    ? mOnItemClickListenerRef.get() : null;
            if (listener != null) {
                listener.onPopupMenuClick(view, position);
            }
        }
    };

    @Override
    public int getItemViewType(int position) {
        if (useHeader && position == 0) return TYPE_HEADER;
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // E.g. 5 videos with the header on give 6 rows; an empty list with the header on still
        // gives the single header row.
        return useHeader ? mDataset.size() + 1 : mDataset.size();
    }

    /**
     * Number of videos only, without the header row.
     */
    public int getBasicItemCount() {
        return mDataset.size();
    }

    /**
     * Turns the header row on or off.
     */
    public void setHeader(boolean hasHeader) {
        useHeader = hasHeader;
        // Toggling the header shifts every position by one, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    /**
     * Set the default header image URL for video header when user doesn't define header pages
     *
     */
    public void setHeader(String headerImageUrl) {
        // The image and banner overloads turn the header on; only setHeader(false) turns it off.
        useHeader = true;
        this.mDefaultHeaderImageUrl = headerImageUrl;
        notifyDataSetChanged();
    }

    /**
     * Set header pages data (including image urls)
     */
    public void setHeader(List<Banner> headerPages) {
        useHeader = true;
        // The list is stored as given, not copied.
        mHeaderPages = headerPages;
        notifyDataSetChanged();
    }

    public Video getItem(int position) {
        // Returns null for an empty list and for position 0 with the header on; e.g. with the
        // header on, position 3 returns the video at index 2.
        if (mDataset.size() == 0) return null;
        // Don't include header
        if (useHeader) {
            if (position == 0) {
                return null;
            }
            position = position - 1;
        }
        return mDataset.get(position);
    }

    public void addItems(List<Video> videos) {
        // Null or empty input is ignored without a refresh; otherwise videos are appended after
        // the existing ones.
        if (videos != null && videos.size() > 0) {
            mDataset.addAll(videos);
            notifyDataSetChanged();
        }
    }

    public void remove(Video video) {
        // The video must be in the list: indexOf returns -1 otherwise, and removing at -1 throws;
        // the notified position adds one for the header.
        int position = mDataset.indexOf(video);
        mDataset.remove(position);
        notifyItemRemoved(useHeader ? position + 1 : position);
        // The rows below move up, and their popup buttons are bound again with their new positions.
        notifyItemRangeChanged(useHeader ? position + 1 : position, mDataset.size() - position);
    }

    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void clearAll() {
        // The header flag is kept, so with the header on one row remains.
        mDataset.clear();
        notifyDataSetChanged();
    }
}
