/*
 * Backs a RecyclerView of transcript cues. Each TimedText becomes a row, and an optional last row
 * acts as a footer with a buy button. Rows are appended through add, which also records a time key
 * for each row: its start time reduced to seconds or to tenths of a second. findTimedPosition uses
 * that key to turn a playback time into a row and repaint the old and new highlighted rows. In
 * sync mode a translation is written onto the matching row; in async mode it is kept in a separate
 * list with its own time index. Clicks on rows, words, play buttons and the footer all go to one
 * listener held through a weak reference.
 */
package com.torvodor.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.util.DateUtil;
import com.torvodor.reader.lib.widget.text.ClickableTextView;
import com.torvodor.reader.model.TimedText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscriptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = TranscriptAdapter.class.getSimpleName();

	/**
	 * View types from getItemViewType; any position whose getItem returns null, such as the footer
	 * slot, gets TYPE_FOOTER.
	 */
	private static final int TYPE_ITEM=1, TYPE_FOOTER=2;

	/**
	 * Selects how getTimeKey buckets a time: TIME_KEY_SECONDS uses seconds as computed by
	 * DateUtil, TIME_KEY_MILLIS uses tenths of a second, so 12345 ms becomes key 123.
	 */
	public static final int TIME_KEY_SECONDS = 1;
	public static final int TIME_KEY_MILLIS = 2;

	/**
	 * NO_DATA makes addTranslation ignore its input, ASYNC_DATA keeps translations in their own
	 * indexed list, SYNC_DATA writes each one onto the matching original row.
	 */
	public static final int TRANSLATION_NO_DATA = 0;
	public static final int TRANSLATION_ASYNC_DATA = 1;
	public static final int TRANSLATION_SYNC_DATA = 2;

	/**
	 * When set, getItemCount adds one extra last position, for which getItem returns null.
	 */
	private boolean useFooter;

	private Context mContext;

	private List<TimedText> mDataset;
	/**
	 * Maps a start-time key from getTimeKey to the position passed to add, stored as given at
	 * insertion time; a repeated key is logged and overwritten by the newer position.
	 */
	private Map<Long, Integer> mDataIndexer;

	/**
	 * Async-mode translations, kept apart from the displayed rows and reached only through
	 * findAsyncTranslatedTimedText.
	 */
	private List<TimedText> mAsyncTranslatedDataset;
	private Map<Long, Integer> mAsyncTranslatedDataIndexer;

	/**
	 * Row last matched to playback time, drawn in white when bound; -1 until the first match.
	 */
	private int mOnTimedPosition = -1;
	/**
	 * Static, so one selection is shared by every instance of this adapter; -1 means none. Only
	 * the selected row shows its play button.
	 */
	private static int mSelectedPosition = -1;
	private int mTranslationDataType = TRANSLATION_NO_DATA;

	private int mTimeKey = TIME_KEY_SECONDS;

	/**
	 * Switching to sync mode turns this on; setTranslationVisible changes it without rebinding, so
	 * rows change on their next bind.
	 */
	private boolean mTranslationVisible = false;

	/**
	 * Static, so the listener set through any instance serves every instance; the weak reference
	 * does not keep the listener alive.
	 */
	private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;

	/**
	 * Static so the static TimedTextViewHolder can attach it in its constructor; forwards the
	 * tapped word token.
	 */
	private static ClickableTextView.OnClickListener mTimedTextOnClickListener = new ClickableTextView.OnClickListener() {
		@Override
		public void onClick(View v, ClickableTextView.Token token) {
			mOnItemClickListenerRef.get().onWordClick(v, token);
		}
	};

	private View.OnClickListener mBuyButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mOnItemClickListenerRef.get().onBuyButtonClick(v);
		}
	};

	private View.OnClickListener mItemPlayButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// onBindViewHolder sets the play button's view id to its row position, so the id is
			// read back here as the adapter position.
			int position = v.getId();
			TimedText timedText = TranscriptAdapter.this.getItem(position);
			mOnItemClickListenerRef.get().onItemPlayButtonClick(v, timedText);
		}
	};

	/**
	 * Replaces the shared static reference, so it affects all instances.
	 */
	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.mOnItemClickListenerRef = new WeakReference<OnItemClickListener>(itemClickListener);
	}

	/**
	 * The word listener is attached once per holder here; view ids and the play button listener
	 * are set again on every bind.
	 */
	public static class TimedTextViewHolder extends RecyclerView.ViewHolder {
		ClickableTextView mTextViewTimedText;
		TextView mTextViewTranslation;
		Button mButtonPlayItem;

		public TimedTextViewHolder(View itemView) {
			super(itemView);
			mTextViewTimedText = (ClickableTextView) itemView.findViewById(R.id.textViewTimedText);
			mTextViewTimedText.setOnClickListener(mTimedTextOnClickListener);
			mTextViewTranslation = (TextView) itemView.findViewById(R.id.textViewTranslation);
			mButtonPlayItem = (Button) itemView.findViewById(R.id.buttonPlayTranscriptItem);
		}
	}

	public static class FooterViewHolder extends RecyclerView.ViewHolder {
		TextView mTextView;
		Button mButtonBuy;

		public FooterViewHolder(View itemView) {
			super(itemView);
			mTextView = (TextView) itemView.findViewById(R.id.textView);
			mButtonBuy = (Button) itemView.findViewById(R.id.buttonBuy);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Current adapter position, which can be RecyclerView.NO_POSITION while the
					// row is being removed.
					int position = FooterViewHolder.super.getAdapterPosition();
					if (mOnItemClickListenerRef != null) {
						mOnItemClickListenerRef.get().onItemClick(v, position);
					}
				}
			});
		}
	}

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
		public void onWordClick(View view, ClickableTextView.Token token);
		public void onItemPlayButtonClick(View view, TimedText timedText);
		public void onBuyButtonClick(View view);
	}

	/**
	 * Starts empty, keyed by seconds, with translations ignored until setTranslationDataType
	 * changes the mode.
	 */
	public TranscriptAdapter(Context context) {
		this(context, new ArrayList<>(), TIME_KEY_SECONDS, TRANSLATION_NO_DATA);
	}

	public TranscriptAdapter(Context context, int timeKey) {
		this(context, new ArrayList<>(), timeKey, TRANSLATION_NO_DATA);
	}

	public TranscriptAdapter(Context context, int timeKey, int translationDataType, int translationCheckerId) {
		this(context, new ArrayList<>(), timeKey, translationDataType);
	}

	/**
	 * The given list is stored as is and becomes the live dataset, so add and clearAll change it
	 * in place.
	 */
	public TranscriptAdapter(Context context, List<TimedText> dataset, int timeKey, int translationDataType) {
		this.mContext = context;
		this.mDataset = dataset;
		this.mAsyncTranslatedDataset = new ArrayList<>();

		this.mDataIndexer = new HashMap<>();
		this.mAsyncTranslatedDataIndexer = new HashMap<>();

		this.mTimeKey = timeKey;
		this.mTranslationDataType = translationDataType;

		if (translationDataType == TRANSLATION_SYNC_DATA) {
			this.mTranslationVisible = true;
		}
	}

	/**
	 * Existing rows are not rebound, and visibility is only ever switched on here; rows pick up
	 * the new mode on their next bind.
	 */
	public void setTranslationDataType(int translationDataType) {
		this.mTranslationDataType = translationDataType;

		if (translationDataType == TRANSLATION_SYNC_DATA) {
			this.mTranslationVisible = true;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		Log.d(TAG, "*** onCreateViewHolder: type = " + viewType);
		if (viewType == TYPE_FOOTER) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_transcript_footer, parent, false);
			return new FooterViewHolder(v);
		} else {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_transcript, parent, false);
			final TimedTextViewHolder vh = new TimedTextViewHolder(v);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Position at click time; the listener receives it before the selection moves.
					int position = vh.getAdapterPosition();

					mOnItemClickListenerRef.get().onItemClick(v, position);

					v.setSelected(true);
					// The previously selected row is rebound to hide its highlight and play
					// button, then the new row is rebound to show them.
					if (mSelectedPosition >= 0) {
						notifyItemChanged(mSelectedPosition);
					}
					notifyItemChanged(position);

					mSelectedPosition = position;
				}
			});
			return vh;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		if (holder instanceof TimedTextViewHolder) {
			TimedTextViewHolder timedHolder = (TimedTextViewHolder) holder;

			// Both text views and the play button carry the position as their view id, which
			// mItemPlayButtonOnClickListener reads back.
			timedHolder.mTextViewTimedText.setId(position);
			timedHolder.mTextViewTranslation.setId(position);

			TimedText item = getItem(position);

			timedHolder.mTextViewTimedText.setPlainText(item.getText());

			// Only the row matched by the last findTimedPosition hit is white; every other row is
			// reset to gray, because holders are recycled.
			if (position == mOnTimedPosition) {
				timedHolder.mTextViewTimedText.setTextColor(Color.WHITE);
			} else {
				timedHolder.mTextViewTimedText.setTextColor(mContext.getResources().getColor(R.color.yg__text_gray));
			}

			String translation = item.getTranslation();
			// Translations are bound only in sync mode and only when present. In sync mode a row
			// without one hides the translation view.
			if (translation != null && mTranslationDataType == TRANSLATION_SYNC_DATA) {
				timedHolder.mTextViewTranslation.setText(Html.fromHtml(translation));

				if (mTranslationVisible) {
					timedHolder.mTextViewTranslation.setVisibility(View.VISIBLE);
				} else {
					timedHolder.mTextViewTranslation.setVisibility(View.GONE);
				}
			} else if (mTranslationDataType == TRANSLATION_SYNC_DATA) {
				timedHolder.mTextViewTranslation.setText(null);
				timedHolder.mTextViewTranslation.setVisibility(View.GONE);
			}

			timedHolder.mButtonPlayItem.setId(position);
			timedHolder.mButtonPlayItem.setOnClickListener(mItemPlayButtonOnClickListener);

			// Both branches set state explicitly, so a recycled holder never keeps a stale
			// selection or visible play button.
			if (position == mSelectedPosition) {
				timedHolder.itemView.setSelected(true);
				timedHolder.mButtonPlayItem.setVisibility(View.VISIBLE);
			} else {
				timedHolder.itemView.setSelected(false);
				timedHolder.mButtonPlayItem.setVisibility(View.GONE);
			}
		} else if (holder instanceof FooterViewHolder) {
			FooterViewHolder footerHolder = (FooterViewHolder) holder;
			footerHolder.mButtonBuy.setId(position);
			footerHolder.mButtonBuy.setOnClickListener(mBuyButtonOnClickListener);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Any position without a TimedText, including the footer slot and out-of-range indexes, is
		// treated as a footer.
		TimedText item = getItem(position);
		if (item != null && item instanceof TimedText) {
			return TYPE_ITEM;
		} else {
			return TYPE_FOOTER;
		}
	}

	@Override
	public int getItemCount() {
		// With 10 cues and a footer this returns 11, and position 10 is the footer.
		return mDataset.size() + (useFooter ? 1 : 0);
	}

	public TimedText getItem(int index) {
		// The footer is always the last position, so it is checked before the dataset lookup.
		if (useFooter && index == getItemCount() - 1) {
			// If footer returns null.
			return null;
		}

		try {
			return mDataset.get(index);
		} catch (IndexOutOfBoundsException e) {
			// If index exceeds the size of dataset, catch the exception and return null instead.
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Converts milliseconds into the bucket key used by both indexers; adding and looking up must
	 * use the same mTimeKey for keys to match. An unknown mode falls back to seconds.
	 */
	private long getTimeKey(final long millis) {
		long seconds = DateUtil.convertMillisToSeconds(millis);

		long key;
		switch (mTimeKey) {
			case TIME_KEY_SECONDS:
				key = seconds;
				break;

			case TIME_KEY_MILLIS:
				// On every tenth of a second
				key = (millis / 100L);
				break;

			default:
				key = seconds;
		}
		return key;
	}

	/**
	 * Inserts at position and indexes the item's start-time key to that position; an item without
	 * a start time is shown but cannot be found by time. Each call rebinds the whole list.
	 */
	public void add(final int position, final TimedText item) {
		mDataset.add(position, item);

		// Check TimedText already registered in the indexer
		String startTime = item.getStartTime();
		if (startTime != null) {
			long indexTime = DateUtil.convertSRTPeriodFormatToMillis(startTime);

			indexTime = getTimeKey(indexTime);

			if (mDataIndexer.containsKey(indexTime)) {
				Log.e(TAG, "*** duplicated timed key: " + indexTime +
						", new position = " + position +
						", exist position = " + String.valueOf(mDataIndexer.get(indexTime)));
			} else {
				Log.d(TAG, "*** timed key: " + indexTime + ", position = " + position);
			}

			mDataIndexer.put(indexTime, position);
		}
		notifyDataSetChanged();
	}

	public void add(final TimedText item) {
		add(mDataset.size(), item);
	}

	/**
	 * Looks up the row whose start falls in the same bucket as timeMillis. On a hit it repaints
	 * the previous and new highlighted rows and records the new one; on a miss it returns -1 and
	 * leaves the highlight unchanged. Only exact bucket matches count, so a time inside a long cue
	 * but past its first bucket misses.
	 */
	public int findTimedPosition(long timeMillis) {
		long timeKey = getTimeKey(timeMillis);

		if (mDataIndexer.containsKey(timeKey)) {
			int cursorPosition = mDataIndexer.get(timeKey);

			if (mOnTimedPosition >= 0) {
				notifyItemChanged(mOnTimedPosition);
			}

			notifyItemChanged(cursorPosition);

			mOnTimedPosition = cursorPosition;

			return cursorPosition;
		}
		return -1;
	}

	public void addTranslation(final int position, final TimedText item) {
		// Async mode stores the translation at position in the separate list and indexes its
		// start-time key the same way add does.
		if (mTranslationDataType == TRANSLATION_ASYNC_DATA) {
			mAsyncTranslatedDataset.add(position, item);

			long indexTime = DateUtil.convertSRTPeriodFormatToMillis(item.getStartTime());

			indexTime = getTimeKey(indexTime);

			if (mAsyncTranslatedDataIndexer.containsKey(indexTime)) {
				Log.e(TAG, "*** duplicated timed key: " + indexTime +
						", new position = " + position +
						", exist position = " + String.valueOf(mAsyncTranslatedDataIndexer.get(indexTime)));
			} else {
				Log.d(TAG, "*** timed key: " + indexTime + ", position = " + position);
			}

			mAsyncTranslatedDataIndexer.put(indexTime, position);
		} else if (mTranslationDataType == TRANSLATION_SYNC_DATA) {
			// Sync mode finds the original row by the translation's start time; through
			// findTimedPosition this also moves the playback highlight to that row. On a miss
			// getItem(-1) returns null and nothing is written.
			int timedPos = findTimedPosition(DateUtil.convertSRTPeriodFormatToMillis(item.getStartTime()));
			TimedText timedItem = getItem(timedPos);
			if (timedItem != null) {
				timedItem.setTranslation(item.getText());
			}
			notifyItemChanged(position);
		}
	}

	public void addTranslation(final TimedText item) {
		// Appends: async mode uses the end of the translation list and sync mode uses the row
		// count; with no translation mode the -1 reaches addTranslation, which ignores it.
		int position = (mTranslationDataType == TRANSLATION_ASYNC_DATA ? mAsyncTranslatedDataset.size() : (mTranslationDataType == TRANSLATION_SYNC_DATA ? mDataset.size() : -1));
		addTranslation(position, item);
	}

	/**
	 * Returns the async list position for the time's bucket, or -1 when not in async mode or when
	 * the bucket has no entry.
	 */
	public int findAsyncTranslatedTimedPosition(long timeMillis) {
		long timeKey = getTimeKey(timeMillis);

		if (mTranslationDataType == TRANSLATION_ASYNC_DATA) {
			if (mAsyncTranslatedDataIndexer.containsKey(timeKey)) {
				return mAsyncTranslatedDataIndexer.get(timeKey);
			}
		}
		return -1;
	}

	public TimedText findAsyncTranslatedTimedText(long timeMillis) {
		int position = findAsyncTranslatedTimedPosition(timeMillis);
		if (position >= 0) {
			return mAsyncTranslatedDataset.get(position);
		}
		return null;
	}

	public int getTranslationDataType() {
		return mTranslationDataType;
	}

	public void setTranslationVisible(boolean visible) {
		mTranslationVisible = visible;
	}

	/**
	 * Empties rows, translations and both indexes; the footer flag, highlight and selection keep
	 * their values.
	 */
	public void clearAll() {
		mDataset.clear();
		mDataIndexer.clear();

		mAsyncTranslatedDataset.clear();
		mAsyncTranslatedDataIndexer.clear();

		notifyDataSetChanged();
	}

	/**
	 * Clears the shared selection and rebinds every row so the play buttons hide; does nothing
	 * when nothing is selected.
	 */
	public void clearSelections() {
		if (mSelectedPosition >= 0) {
			mSelectedPosition = -1;
			notifyDataSetChanged();
		}
	}

	/**
	 * The footer cannot be turned off again, and no notify is sent here, so it appears once the
	 * count is reread.
	 */
	public void setFooter() {
		this.useFooter = true;
	}

	public boolean hasFooter() {
		return useFooter;
	}
}
