/*
 * Feeds a RecyclerView a flat list that groups videos under channels, plus an optional header row
 * at position 0 that shifts every data index by one. Each add() appends a channel row, that
 * channel's videos and a trailing dummy copy of the channel, which renders as a "more" row.
 * getItemViewType picks the row kind from the item's class and dummy flag, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it using Picasso images and
 * VideoDataHelper text. Row clicks and popup-button clicks reach one listener held statically
 * behind a weak reference. Two counters track channels added so far and how many the caller still
 * expects in the current batch.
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

public class ChannelAudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ChannelAudioListAdapter.class.getSimpleName();

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; the
     * header code is only produced while useHeader is set.
     */
    private static final int TYPE_HEADER = 0; // Header
    private static final int TYPE_SECTION = 1; // channel image + channel name
    private static final int TYPE_ITEM = 2; // thumbnail + video item
    private static final int TYPE_MORE = 3; // add more item to this channel

    private boolean useHeader;

    /**
     * Static, so one listener serves every instance of this adapter and the static view holder
     * classes can reach it; a later setOnItemClickListener call replaces it for all of them. Being
     * weak, the listener can be collected, after which clicks are silently dropped.
     */
    private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;

    private List<Object> mDataset; // Channel or Video objects
    private List<Banner> mHeaderPages;

    private Context mContext;
    private int mChannelSize = 0; // number of channels added
    /**
     * Counts down once per add() call; isBinFull reports true only when it lands exactly on zero.
     */
    private int mChannelBinSize = 0; // channels still to be added to the current bin

    public static interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onPopupMenuClick(View view, int position);
    }

    /**
     * Shared by every popup button; the row position is carried in the button's view id, which
     * onBindViewHolder sets to the bound position (header included), so the id is read back here
     * instead of asking a holder.
     */
    View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position =  view.getId();
            OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
            if(listener != null) {
                listener.onPopupMenuClick(view, position);
            }
        }
    };

    public ChannelAudioListAdapter(Context context) {
        mContext = context;
        mDataset = new ArrayList<>();
        // The user language is read once here and later compared against each video's language to
        // decide whether to show the translation badge.
        mUserLanguage = AndroidUtil.getUserLanguage(context);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListenerRef = new WeakReference<>(onItemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Any type code other than header, section or more falls through to the video layout.
        if(type == TYPE_HEADER) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_channel_header_pager, viewGroup, false);
            return new HeaderViewHolder(view);

        } else if(type == TYPE_SECTION) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_channel_section, viewGroup, false);
            return new ChannelViewHolder(view);

        } else if(type == TYPE_MORE){ // TYPE_MORE
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_channel_more, viewGroup, false);
            return new MoreViewHolder(view);

        } else { // TYPE_ITEM
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_channel_video, viewGroup, false);
            return new VideoViewHolder(view);
        }
    }

    private String mDefaultHeaderImageUrl;
    private String mUserLanguage;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder instanceof HeaderViewHolder) {
            // The default image is applied only when a default URL was given and no banner pages
            // are set, so an empty banner list also falls back to it.
            if(mDefaultHeaderImageUrl != null && (mHeaderPages == null || mHeaderPages.size() == 0)) {
                ((HeaderViewHolder) viewHolder).mHeaderPagerView.setHeaderImage(mDefaultHeaderImageUrl);
            }

        } else if(viewHolder instanceof ChannelViewHolder) {
            Channel channel = (Channel) getItem(position);

            // Channel Image
            String channelThumbnailUrl = null;
            Map<String,Object> thumbnails = channel.getThumbnail();
            // The "default" thumbnail entry may be either a nested map holding a "url" key or the
            // URL string itself; any other shape leaves the URL null.
            if(thumbnails != null && thumbnails.containsKey("default")) {
                Object defaultThumbObj = thumbnails.get("default");
                if(defaultThumbObj instanceof Map) {
                    Map thumbnailMap = (Map) defaultThumbObj;
                    channelThumbnailUrl = (String) thumbnailMap.get("url");
                } else if(defaultThumbObj instanceof String) {
                    channelThumbnailUrl = (String) defaultThumbObj;
                }
            }

            // A null, empty or whitespace-only URL skips the network load and shows the default
            // logo, still cropped to a circle; a failed network load shows the same logo via
            // error().
            if(channelThumbnailUrl != null && !channelThumbnailUrl.trim().equals("")) {
                Picasso.with(mContext).load(channelThumbnailUrl)
                        .transform(new CircleTransformation())
                        .error(R.drawable.ic_channel_logo_default)
                        .into(((ChannelViewHolder) viewHolder).mImageView);
            } else {
                Picasso.with(mContext).load(R.drawable.ic_channel_logo_default)
                        .transform(new CircleTransformation())
                        .into(((ChannelViewHolder) viewHolder).mImageView);
            }

            ((ChannelViewHolder) viewHolder).mTextViewTitle
                    .setText(channel.getName());

            ((ChannelViewHolder) viewHolder).mButtonPopupMenu.setId(position);
            ((ChannelViewHolder) viewHolder).mButtonPopupMenu
                    .setOnClickListener(mPopupMenuButtonOnClickListener);
        } else if(viewHolder instanceof VideoViewHolder) {
            Video video = (Video) getItem(position);

            // Video Image
            String imageUrl = VideoDataHelper.getSmallThumbnailUrl(video);
            // Same fallback rule as the channel logo: a blank URL loads the placeholder drawable
            // directly.
            if(imageUrl != null && !imageUrl.trim().equals("")) {
                Picasso.with(mContext).load(imageUrl)
                        .error(R.drawable.ic_thumbnail_video)
                        .into(((VideoViewHolder) viewHolder).mImageView);
            } else {
                Picasso.with(mContext).load(R.drawable.ic_thumbnail_video)
                        .into(((VideoViewHolder) viewHolder).mImageView);
            }

            String videoDuration = VideoDataHelper.getFormattedDuration(video);
            // INVISIBLE rather than GONE keeps the duration's space in the layout when it is
            // missing. Because holders are recycled, each branch here and below resets visibility
            // and text, so no value from a previous video can leak into this row.
            if(videoDuration == null) {
                ((VideoViewHolder) viewHolder).mTextViewDuration
                        .setVisibility(View.INVISIBLE);
            } else {
                ((VideoViewHolder) viewHolder).mTextViewDuration
                        .setVisibility(View.VISIBLE);
                ((VideoViewHolder) viewHolder).mTextViewDuration
                        .setText(videoDuration);
            }

            ((VideoViewHolder) viewHolder).mTextViewTitle
                    .setText(video.getTitle());
            ((VideoViewHolder) viewHolder).mTextViewDesc
                    .setText(video.getPlaylistTitle());

            String publishedDate = VideoDataHelper.getFormattedPublishDate(video);
            if(publishedDate != null) {
                ((VideoViewHolder) viewHolder).mTextViewInfo
                        .setText(publishedDate);
            } else {
                ((VideoViewHolder) viewHolder).mTextViewInfo
                        .setText("");
            }

            // Transcript Check
            if(VideoDataHelper.hasSubtitle(video, video.getLanguage(), "standard")) {
                ((VideoViewHolder) viewHolder).mTextViewHasTranscript
                        .setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) viewHolder).mTextViewHasTranscript
                        .setVisibility(View.GONE);
            }

            // Transcript Link Check
            if(VideoDataHelper.hasTranscriptLink(video)) {
                ((VideoViewHolder) viewHolder).mTextViewHasTranscriptLink
                        .setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) viewHolder).mTextViewHasTranscriptLink
                        .setVisibility(View.GONE);
            }

            // Translate Check
            boolean hasTranslate = false;
            // The translation badge is only considered when the video's language differs from the
            // user's, ignoring case; a video whose language matches never shows it. The video's
            // language is dereferenced here, so it must be non-null.
            if(!video.getLanguage().equalsIgnoreCase(mUserLanguage)) {
                hasTranslate = VideoDataHelper.hasSubtitle(video, mUserLanguage, "standard");
            }
            if(hasTranslate) {
                ((VideoViewHolder) viewHolder).mTextViewHasTranslation
                        .setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) viewHolder).mTextViewHasTranslation
                        .setVisibility(View.GONE);
            }

            ((VideoViewHolder) viewHolder).mButtonPopupMenu.setId(position);
            ((VideoViewHolder) viewHolder).mButtonPopupMenu
                    .setOnClickListener(mPopupMenuButtonOnClickListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // getItem returns null for the header slot and for an empty dataset, and a null item falls
        // to TYPE_ITEM below. For example, with no header and an empty list nothing is asked for,
        // since getItemCount is 0.
        Object item = getItem(position);
        if(useHeader && position == 0) {
            return TYPE_HEADER;
        }

        // Anything that is not a Channel, such as a Video, is a video row; a real Channel is a
        // section header and its dummy copy is the "more" row.
        if(item == null || !(item instanceof Channel)) {
            return TYPE_ITEM;
        } else if(!((Channel)item).isDummy()) {
            return TYPE_SECTION;
        } else {
            return TYPE_MORE;
        }
    }

    @Override
    public int getItemCount() {
        if(useHeader) {
            // The header takes one extra slot, so with a header and 5 stored items the count is 6,
            // and even an empty dataset yields one header row.
            return mDataset.size() + 1;
        }

        return mDataset.size();
    }

    /**
     * Count of stored items only, without the header slot.
     */
    public int getBasicItemCount() {
        return mDataset.size();
    }

    /**
     * None of the setHeader overloads calls notifyDataSetChanged, so they take effect on the next
     * refresh or are called before data is added.
     */
    public void setHeader(boolean useHeader) {
        this.useHeader = useHeader;
    }

    public void setHeader(String mDefaultHeaderImageUrl) {
        this.useHeader = true;
        this.mDefaultHeaderImageUrl = mDefaultHeaderImageUrl;
    }

    public void setHeader(List<Banner> mHeaderPages) {
        this.useHeader = true;
        this.mHeaderPages = mHeaderPages;
    }

    public Object getItem(int position) {
        // An empty dataset returns null for every position, including the header slot.
        if(mDataset.size() == 0) {
            return null;
        }

        if(useHeader) {
            if(position == 0) {
                return null;
            }

            // Converts an adapter position to a dataset index: with the header on, position 3
            // reads mDataset.get(2).
            position -= 1;
        }

        return mDataset.get(position);
    }

    public void add(Channel channel, List<Video> videoList) {
        // A channel with no videos adds no rows at all. With 3 videos, 5 entries are appended in
        // order: the channel, the 3 videos, then the dummy.
        if(videoList != null && videoList.size() > 0) {
            // Add channel object first
            mDataset.add(channel);

            // Then add videos
            mDataset.addAll(videoList);

            // Add more item
            Channel dummy = new Channel(channel);
            // The dummy is built from the channel, which is what lets the "more" row's position
            // map back to the channel it belongs to.
            dummy.setDummy(true);
            mDataset.add(dummy);

            notifyDataSetChanged();
        }

        // Both counters move even when the video list was empty. With a bin size of 2, two add()
        // calls bring it to 0 and isBinFull turns true; a third call takes it to -1, and isBinFull
        // is false again.
        mChannelSize += 1;
        mChannelBinSize -= 1;
    }

    public void setChannelBinSize(int channelBinSize) {
        mChannelBinSize = channelBinSize;
    }

    public boolean isBinFull() {
        return mChannelBinSize == 0;
    }

    /**
     * Resets data and both counters but keeps the header settings and listener.
     */
    public void clearAll() {
        mDataset.clear();
        mChannelSize = 0;
        mChannelBinSize = 0;
        notifyDataSetChanged();
    }

    /**
     * Number of add() calls since the last clearAll, including channels that contributed no rows.
     */
    public int getChannelCount() {
        return mChannelSize;
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderPagerView mHeaderPagerView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mHeaderPagerView = (HeaderPagerView) itemView.findViewById(R.id.headerPagerView);
        }
    }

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

            // Channel and "more" rows report through onItemClick with the holder's current adapter
            // position, which includes the header offset; callers pass it to getItem to recover
            // the Channel or dummy.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
                    if(listener != null) {
                        listener.onItemClick(v, position);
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
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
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

            // Video rows use the same onItemClick path as channel rows; the popup button inside
            // the row has its own click listener, so a tap on it goes to onPopupMenuClick instead.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }

}
