/*
 * Builds one flat RecyclerView list out of channels and their videos. Each add call appends a
 * section row for the channel, one row per video, and a dummy channel that is shown as a "more"
 * row. When the header is on, an extra row sits at position 0 and every dataset index is shifted
 * by one. getItemViewType works out the row kind from the item's class and dummy flag;
 * onCreateViewHolder inflates the matching layout and onBindViewHolder fills it. Every holder
 * sends clicks to one listener held through a static weak reference, and popup-menu buttons carry
 * their bound position in their view id.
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
import com.torvodor.reader.lib.widget.CircleTransformation;
import com.torvodor.reader.model.Banner;
import com.torvodor.reader.model.Channel;
import com.torvodor.reader.model.Video;
import com.torvodor.reader.view.HeaderPagerView;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChannelVideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ChannelVideoListAdapter.class.getSimpleName();

    /**
     * Row kinds returned by getItemViewType and switched on in onCreateViewHolder; TYPE_ITEM and
     * any other value not listed get the video layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SECTION = 1;
    private static final int TYPE_ITEM = 2;
    private static final int TYPE_MORE = 3;

    /**
     * Static, so one listener is shared by every instance of this adapter and all of its holders;
     * setting it on one adapter replaces it for all. Once the referent is collected, clicks are
     * silently dropped.
     */
    private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;
    private Context mContext;

    // Channels, their videos and a dummy "more" channel after each group.
    private List<Object> mDataset;

    /**
     * Counts add calls, including those whose video list was empty and so added no rows.
     */
    private int mChannelSize = 0;
    /**
     * Set by setChannelBinSize and decremented once per add call; isBinFull is true only when it
     * is exactly zero, for example size 3 followed by three adds.
     */
    private int mChannelBinSize = 0;

    private boolean useHeader;
    private List<Banner> mHeaderPages;
    private String mDefaultHeaderImageUrl;

    /**
     * Read once in the constructor and compared with each video's language when a row is bound.
     */
    private String mUserLanguage;

    public ChannelVideoListAdapter(Context context) {
        mContext = context;
        mDataset = new ArrayList<>();
        mUserLanguage = AndroidUtil.getUserLanguage(mContext);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListenerRef = new WeakReference<>(onItemClickListener);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onPopupMenuClick(View view, int position);
    }

    /**
     * Simple view holder for a video row.
     */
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
            mTextViewHasTranscriptLink = (TextView) itemView.findViewById(R.id.textViewHasTranscriptLink);
            mTextViewHasTranslation = (TextView) itemView.findViewById(R.id.textViewHasTranslation);
            mButtonPopupMenu = (ImageButton) itemView.findViewById(R.id.imageButtonPopupMenu);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Can be RecyclerView.NO_POSITION while the adapter is updating; it is passed
                    // on unchanged and counts the header row when one is shown.
                    int position = VideoViewHolder.super.getAdapterPosition();
                    if (mOnItemClickListenerRef != null && mOnItemClickListenerRef.get() != null) {
                        mOnItemClickListenerRef.get().onItemClick(view, position);
                    }
                }
            });
        }
    }

    /**
     * Simple view holder for the section header of a channel.
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        TextView mTextViewTitle;
        TextView mTextViewDesc;
        ImageButton mButtonPopupMenu;

        public ChannelViewHolder(View itemView) {
            super(itemView);

            mImageView = (ImageView) itemView.findViewById(R.id.imageView);
            mTextViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
            mTextViewDesc = (TextView) itemView.findViewById(R.id.textViewDesc);
            mButtonPopupMenu = (ImageButton) itemView.findViewById(R.id.imageButtonPopupMenu);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = ChannelViewHolder.super.getAdapterPosition();
                    if (mOnItemClickListenerRef != null && mOnItemClickListenerRef.get() != null) {
                        mOnItemClickListenerRef.get().onItemClick(view, position);
                    }
                }
            });
        }
    }

    public static class MoreViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;

        public MoreViewHolder(View itemView) {
            super(itemView);

            mTextView = (TextView) itemView.findViewById(R.id.textView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = MoreViewHolder.super.getAdapterPosition();
                    if (mOnItemClickListenerRef != null && mOnItemClickListenerRef.get() != null) {
                        mOnItemClickListenerRef.get().onItemClick(view, position);
                    }
                }
            });
        }
    }

    /**
     * Simple view holder for the header view of videos.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderPagerView mHeaderPagerView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mHeaderPagerView = (HeaderPagerView) itemView.findViewById(R.id.headerPagerView);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_HEADER) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_channel_header_pager, parent, false);
            return new HeaderViewHolder(view); // Create a ViewHolder which simply record references to the view

        } else if (viewType == TYPE_SECTION) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_channel_section, parent, false);
            return new ChannelViewHolder(view); // Create a ViewHolder which simply record references to the view

        } else if (viewType == TYPE_MORE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_channel_more, parent, false);
            return new MoreViewHolder(view); // Create a ViewHolder which simply record references to the view

        } else {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_channel_video, parent, false);
            return new VideoViewHolder(view); // Create a ViewHolder which simply record references to the view

        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof HeaderViewHolder) { // same class as TYPE_HEADER

            // The default image is used only when no banner pages are set. With pages present,
            // they are shown from the first.
            if (mDefaultHeaderImageUrl != null && (mHeaderPages == null || mHeaderPages.size() == 0)) {
                ((HeaderViewHolder)holder).mHeaderPagerView.setHeaderImage(mDefaultHeaderImageUrl);
            } else if (mHeaderPages != null && mHeaderPages.size() > 0) {
                ((HeaderViewHolder)holder).mHeaderPagerView.setHeaderPages(mHeaderPages, 0);
            }

        } else if (holder instanceof  ChannelViewHolder) { // same class as TYPE_SECTION

            // getItemViewType yields TYPE_SECTION only for a non-dummy Channel, so this cast
            // matches the item at a position resolved from the same dataset.
            Channel channel = (Channel) getItem(position);
            String thumbnailUrl = null;

            // get url
            Map<String, Object> thumbnail = channel.getThumbnail();
            // The "default" entry may be a nested map holding a "url" key or a plain URL string;
            // any other type leaves the URL null and the default logo is used.
            if (thumbnail != null && thumbnail.containsKey("default")) {
                Object defaultThumbnailObject = thumbnail.get("default");
                if (defaultThumbnailObject instanceof Map) {
                    Map<String, String> defaultThumbnail = (Map<String, String>) defaultThumbnailObject;
                    thumbnailUrl = defaultThumbnail.get("url");
                } else if (defaultThumbnailObject instanceof String) {
                    thumbnailUrl = (String) defaultThumbnailObject;
                }
            }

            // if thumbnail has valid url
            if (thumbnailUrl != null && !thumbnailUrl.trim().equals("")) {
                // A failed load also falls back to the default logo, cropped to a circle in the
                // same way as a loaded image.
                Picasso.with(mContext).load(thumbnailUrl)
                        .transform(new CircleTransformation())
                        .error(R.drawable.ic_channel_logo_default)
                        .into(((ChannelViewHolder)holder).mImageView);
            }
            // if thumbnail does not have valid url
            else {
                Picasso.with(mContext).load(R.drawable.ic_channel_logo_default)
                        .transform(new CircleTransformation())
                        .into(((ChannelViewHolder)holder).mImageView);
            }

            ((ChannelViewHolder)holder).mTextViewTitle.setText(channel.getName());

            // The button id carries the position for the popup menu listener.
            ((ChannelViewHolder)holder).mButtonPopupMenu.setId(position);
            ((ChannelViewHolder)holder).mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);

        } else if (holder instanceof VideoViewHolder) { // TYPE_ITEM should be caught here.

            Video video = (Video) getItem(position);

            // First check if there is a thumbnail url.
            String thumbnailUrl = VideoDataHelper.getSmallThumbnailUrl(video);
            // Whitespace-only URLs count as missing and load the placeholder directly.
            if (thumbnailUrl != null && !thumbnailUrl.trim().equals("")) {
                Picasso.with(mContext)
                        .load(thumbnailUrl)
                        .error(R.drawable.ic_thumbnail_video)
                        .into(((VideoViewHolder)holder).mImageView);
            } else {
                Picasso.with(mContext)
                        .load(R.drawable.ic_thumbnail_video)
                        .into(((VideoViewHolder)holder).mImageView);
            }

            // Each view is set in both branches because holders are recycled; leaving one out
            // would keep the value from a previously bound video. INVISIBLE keeps the duration's
            // space in the layout, while the badges below use GONE and collapse.
            String formattedDuration = VideoDataHelper.getFormattedDuration(video);
            if (formattedDuration != null) {
                ((VideoViewHolder)holder).mTextViewDuration.setVisibility(View.VISIBLE);
                ((VideoViewHolder)holder).mTextViewDuration.setText(formattedDuration);
            } else {
                ((VideoViewHolder)holder).mTextViewDuration.setVisibility(View.INVISIBLE);
            }

            ((VideoViewHolder)holder).mTextViewTitle.setText(video.getTitle());
            ((VideoViewHolder)holder).mTextViewDesc.setText(video.getPlaylistTitle());

            // Set to an empty string rather than left alone, for the same recycling reason.
            String formattedPublishDate = VideoDataHelper.getFormattedPublishDate(video);
            if (formattedPublishDate != null) {
                ((VideoViewHolder) holder).mTextViewInfo.setText(formattedPublishDate);
            } else {
                ((VideoViewHolder) holder).mTextViewInfo.setText("");
            }

            // This badge reflects a standard subtitle in the video's own language.
            if (VideoDataHelper.hasSubtitle(video, video.getLanguage(), "standard")) {
                ((VideoViewHolder)holder).mTextViewHasTranscript.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder)holder).mTextViewHasTranscript.setVisibility(View.GONE);
            }

            if (VideoDataHelper.hasTranscriptLink(video)) {
                ((VideoViewHolder)holder).mTextViewHasTranscriptLink.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder)holder).mTextViewHasTranscriptLink.setVisibility(View.GONE);
            }

            // A translation exists if there is a subtitle in the user's language, other than the video's own.
            boolean hasTranscriptInPreferredLanguage = false;
            // Example: a video in "en" and a user language of "EN" compare equal, so no check is
            // made and the translation badge stays hidden.
            if (!video.getLanguage().equalsIgnoreCase(mUserLanguage)) {
                hasTranscriptInPreferredLanguage = VideoDataHelper.hasSubtitle(video, mUserLanguage, "standard");
            }


            if (hasTranscriptInPreferredLanguage) {
                ((VideoViewHolder)holder).mTextViewHasTranslation.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder)holder).mTextViewHasTranslation.setVisibility(View.GONE);
            }

            // The button id carries the position for the popup menu listener.
            ((VideoViewHolder)holder).mButtonPopupMenu.setId(position);
            ((VideoViewHolder)holder).mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
        }

    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // The header test must come first: with a header, getItem returns null for position 0, and
        // a null item would otherwise fall through to TYPE_ITEM.
        if (useHeader && position == 0)
            return TYPE_HEADER;
        else if (item != null && (item instanceof Channel)) {
            // If it's a section, then it's a dummy channel or not.
            if (!((Channel)item).isDummy()) {
                return TYPE_SECTION;
            } else {
                // Dummy channels appended by add close each channel's group.
                return TYPE_MORE;
            }
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        // The header row has no dataset entry, so it adds one. Example: a header plus one channel
        // with two videos gives 4 entries and 5 rows: header, section, two videos, more.
        if (useHeader) {
            return mDataset.size() + 1;
        } else {
            return mDataset.size();
        }
    }

    /**
     * Number of dataset rows, not counting the header row.
     */
    public int getBasicItemCount() {
        return mDataset.size();
    }

    /**
     * None of the setHeader overloads notify the RecyclerView, so a change shows only after the
     * next refresh. This overload leaves any stored image URL and pages untouched.
     */
    public void setHeader(boolean flag) {
        useHeader = flag;
    }

    /**
     * Turns the header on; the URL is shown only while no banner pages are set.
     */
    public void setHeader(String defaultHeaderImageUrl) {
        useHeader = true;
        mDefaultHeaderImageUrl = defaultHeaderImageUrl;
    }

    public void setHeader(List<Banner> headerPages) {
        useHeader = true;
        mHeaderPages = headerPages;
    }

    /**
     * Maps an adapter position to a dataset entry by subtracting one when the header is on. An
     * empty dataset yields null for every position.
     */
    public Object getItem(int position) {
        if (mDataset.size() == 0) {
            return null;
        } else {
            if (useHeader) {
                if (position == 0) {
                    return null;
                } else {
                    position = position - 1;
                }
            }
            return mDataset.get(position);
        }
    }

    // Add a channel and its videos.
    public void add(Channel c, List<Video> videoList) {
        // A null or empty video list adds no rows, yet the channel still counts towards
        // mChannelSize and the bin.
        if (videoList != null && videoList.size() > 0) {
            mDataset.add(c);
            mDataset.addAll(videoList);

            // Built from c and flagged as dummy, so getItemViewType turns it into the "more" row
            // that ends this channel's group.
            Channel dummyChannel = new Channel(c);
            dummyChannel.setDummy(true);
            mDataset.add(dummyChannel);

            notifyDataSetChanged();
        }
        mChannelSize++;
        mChannelBinSize--;
    }

    public void setChannelBinSize(int size) {
        this.mChannelBinSize = size;
    }

    public boolean isBinFull() {
        return (this.mChannelBinSize == 0) ? true : false;
    }

    /**
     * Resets both counters to zero, which makes isBinFull true until setChannelBinSize is called
     * again.
     */
    public void clearAll() {
        mDataset.clear();
        mChannelSize = mChannelBinSize = 0;
        notifyDataSetChanged();
    }

    public int getChannelCount() {
        return mChannelSize;
    }

    /**
     * Reads the position that onBindViewHolder stored in the button id; this is the adapter
     * position at the last bind, header included.
     */
    View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = view.getId();
            if (mOnItemClickListenerRef != null && mOnItemClickListenerRef.get() != null) {
                mOnItemClickListenerRef.get().onPopupMenuClick(view, position);
            }
        }
    };

}
