/*
 * Shows a user's videos in a RecyclerView, optionally preceded by one header row that displays
 * either a pager of banners or a single default image. While the header is on, getItemViewType,
 * getItemCount, getItem and remove(Video) all shift by one between RecyclerView rows and mDataset
 * indexes. Video rows are filled from VideoDataHelper: thumbnail, duration, date and subtitle
 * badges. Taps on a row or on its popup button go to the listener registered through
 * setOnItemClickListener.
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

public class MyAudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = MyAudioListAdapter.class.getSimpleName();
	
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	
	private Context mContext;
	private List<Video> mDataset;
	/**
	 * Read once in the constructor and compared with each video's language to decide whether the
	 * translation badge is shown.
	 */
	private String mUserLanguage;
	/**
	 * Static, so every instance of this adapter shares one listener and the last
	 * setOnItemClickListener call on any of them wins; it is held weakly, so each click looks it
	 * up and null-checks it.
	 */
	private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;
	/**
	 * While true, row 0 is the header and each video row sits one position after its index in
	 * mDataset.
	 */
	private boolean useHeader;
	/**
	 * Used for the header only when mHeaderPages is null or empty.
	 */
	private String mDefaultHeaderImageUrl;
	private List<Banner> mHeaderPages;

	public static class VideoViewHolder extends RecyclerView.ViewHolder
	{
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
			
			mImageView = (ImageView)itemView.findViewById(R.id.imageView);
			mTextViewDuration = (TextView)itemView.findViewById(R.id.textViewDuration);
			mTextViewTitle = (TextView)itemView.findViewById(R.id.textViewTitle);
			mTextViewDesc = (TextView)itemView.findViewById(R.id.textViewDesc);
			mTextViewInfo = (TextView)itemView.findViewById(R.id.textViewInfo);
			mTextViewHasTranscript = (TextView)itemView.findViewById(R.id.textViewHasTranscript);
			mTextViewHasTranscriptLink = (TextView)itemView.findViewById(R.id.textViewHasTranscriptLink);
			mTextViewHasTranslation = (TextView)itemView.findViewById(R.id.textViewHasTranslation);
			mButtonPopupMenu = (ImageButton)itemView.findViewById(R.id.imageButtonPopupMenu);
			
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This is the RecyclerView row, which counts the header row when it is on, so
					// getItem(position), not mDataset directly, matches it to a video; it can be
					// RecyclerView.NO_POSITION while a layout is pending.
					int position = VideoViewHolder.super.getAdapterPosition();
					OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
					if (listener != null) {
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
			mHeaderPagerView = (HeaderPagerView)itemView.findViewById(R.id.headerPagerView);
		}
	}
	
	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
		public void onPopupMenuClick(View view, int position);
	}
	
	/**
	 * The listener is wrapped weakly, so this adapter does not keep it alive; the caller must hold
	 * its own reference for clicks to keep arriving.
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListenerRef = new WeakReference<>(listener);
	}
	
	/**
	 * onBindViewHolder overwrites the popup button's view id with the row position and tags the
	 * button with its holder, so the position reported here is the holder's current adapter position.
	 */
	View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = ((RecyclerView.ViewHolder) v.getTag()).getAdapterPosition();
			OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
			if (listener != null) {
				listener.onPopupMenuClick(v, id);
			}
		}
	};

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_HEADER) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_channel_header_pager, parent, false);
			return new HeaderViewHolder(view);
		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_video, parent, false);
			return new VideoViewHolder(view);
		}
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof HeaderViewHolder) {
			// A non-empty banner list wins over the default image; with neither set, the header
			// view is left untouched.
			if (mDefaultHeaderImageUrl != null && (mHeaderPages == null || mHeaderPages.size() == 0)) {
				((HeaderViewHolder) holder).mHeaderPagerView.setHeaderImage(mDefaultHeaderImageUrl);
			} else if (mHeaderPages != null && mHeaderPages.size() > 0) {
				((HeaderViewHolder) holder).mHeaderPagerView.setHeaderPages(mHeaderPages, 0);
			}
		} else if (holder instanceof VideoViewHolder) {
			// position is the RecyclerView row; getItem removes the header offset itself.
			Video video = getItem(position);
			
			// 1. thumbnail
			String imageUrl = VideoDataHelper.getSmallThumbnailUrl(video);
			// A null, empty or whitespace-only URL loads the placeholder drawable directly; a real
			// URL falls back to the same drawable if loading fails.
			if (imageUrl != null && !imageUrl.trim().equals("")) {
				Picasso.with(mContext)
				.load(imageUrl)
				.error(R.drawable.ic_thumbnail_video)
				.into(((VideoViewHolder) holder).mImageView);
			} else {
				Picasso.with(mContext)
				.load(R.drawable.ic_thumbnail_video)
				.into(((VideoViewHolder) holder).mImageView);
			}
			
			// 2. duration
			String duration = VideoDataHelper.getFormattedDuration(video);
			// INVISIBLE rather than GONE keeps the badge's space, so the row layout is the same
			// with or without a duration.
			if (duration != null) {
				((VideoViewHolder) holder).mTextViewDuration.setVisibility(View.VISIBLE);
				((VideoViewHolder) holder).mTextViewDuration.setText(duration);
			} else {
				((VideoViewHolder) holder).mTextViewDuration.setVisibility(View.INVISIBLE);
			}
			
			// 3. title
			((VideoViewHolder) holder).mTextViewTitle.setText(video.getTitle());
			
			// 4. short description
			((VideoViewHolder) holder).mTextViewDesc.setText(video.getPlaylistTitle());
			
			// 5. info
			String publishDate = VideoDataHelper.getFormattedPublishDate(video);
			// Clearing the text on a missing date stops a recycled holder from keeping the
			// previous video's date.
			if (publishDate != null) {
				((VideoViewHolder) holder).mTextViewInfo.setText(publishDate);
			} else {
				((VideoViewHolder) holder).mTextViewInfo.setText("");
			}
			if (VideoDataHelper.hasSubtitle(video, video.getLanguage(), "standard")) {
				((VideoViewHolder) holder).mTextViewHasTranscript.setVisibility(View.VISIBLE);
			} else {
				((VideoViewHolder) holder).mTextViewHasTranscript.setVisibility(View.GONE);
			}
			
			if (VideoDataHelper.hasTranscriptLink(video)) {
				((VideoViewHolder) holder).mTextViewHasTranscriptLink.setVisibility(View.VISIBLE);
			} else {
				((VideoViewHolder) holder).mTextViewHasTranscriptLink.setVisibility(View.GONE);
			}
			
			// The translation badge needs a standard subtitle in the user's language and is not
			// checked when that language equals the video's, compared case-insensitively; a video
			// in en for a user whose language is EN never shows it.
			boolean hasTranslation = false;
			if (!video.getLanguage().equalsIgnoreCase(mUserLanguage)) {
				hasTranslation = VideoDataHelper.hasSubtitle(video, mUserLanguage, "standard");
			}
			if (hasTranslation) {
				((VideoViewHolder) holder).mTextViewHasTranslation.setVisibility(View.VISIBLE);
			} else {
				((VideoViewHolder) holder).mTextViewHasTranslation.setVisibility(View.GONE);
			}

			((VideoViewHolder) holder).mButtonPopupMenu.setId(position);
			((VideoViewHolder) holder).mButtonPopupMenu.setTag(holder);
			((VideoViewHolder) holder).mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// With the header on and three videos, rows 0 to 3 map to header, item, item, item.
		return (useHeader && position == 0) ? TYPE_HEADER : TYPE_ITEM ;
	}
	
	@Override
	public int getItemCount() {
		int count = mDataset.size();
		// The extra header row is counted even when mDataset is empty, so an empty list with a
		// header still shows the header.
		return useHeader ? count + 1 : count;
	}
	
	public int getBasicItemCount() {
		return mDataset.size();
	}
	
	public MyAudioListAdapter(Context context) {
		mContext = context;
		mDataset = new ArrayList<>();
		mUserLanguage = AndroidUtil.getUserLanguage(context);
	}
	
	/**
	 * Turns the header row on or off. The other setHeader overloads turn it on.
	 */
	public void setHeader(boolean useHeader) {
		this.useHeader = useHeader;
	}
	
	/**
	 * None of the setHeader overloads sends a change notification, though they change getItemCount
	 * and every row offset, so call them before rows are shown or notify afterwards.
	 */
	public void setHeader(String defaultHeaderImageUrl) {
		this.useHeader = true;
		this.mDefaultHeaderImageUrl = defaultHeaderImageUrl;
	}
	
	public void setHeader(List<Banner> headerPages) {
		this.useHeader = true;
		this.mHeaderPages = headerPages;
	}
	
	/**
	 * Returns null for the header row and whenever mDataset is empty; otherwise, with the header
	 * on, row 3 reads mDataset index 2.
	 */
	public Video getItem(int position) {
		if (mDataset.size() == 0) return null;
		
		if (useHeader) {
			if (position == 0) return null;
			return mDataset.get(position - 1);	
		} else {
			return mDataset.get(position);
		}
	}
	
	public void addItems(List<Video> dataset) {
		// Null or empty lists are ignored; anything else is appended and the whole list is
		// redrawn.
		if (dataset != null && dataset.size() > 0) {
			mDataset.addAll(dataset);
			notifyDataSetChanged();
		}
	}
	
	public void remove(Video item) {
		// Finds the first element equal to item and returns without change if it is absent; the
		// removal is reported at the row position, so with the header on index 2 is reported as
		// row 3.
		int position = mDataset.indexOf(item);
		if (position < 0) return;
		mDataset.remove(position);
		notifyItemRemoved(useHeader ? position + 1 : position);
	}
	
	public void remove(int position) {
		mDataset.remove(position);
		notifyItemRemoved(position);
	}
	
	public void clearAll() {
		// The header setting is kept, so with the header on one row remains.
		mDataset.clear();
		notifyDataSetChanged();
	}
	
}
