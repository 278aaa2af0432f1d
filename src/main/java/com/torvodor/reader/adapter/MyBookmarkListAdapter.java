/*
 * Lists bookmarks in a RecyclerView, one row per entry of mDataset with no header, showing the
 * custom title, a formatted creation date, a site name and a round favicon. The site name comes
 * from a siteName key in the bookmark's JSON text when that key exists, otherwise from the host of
 * its URL via getDomainName. Row and popup-button taps are passed to a weakly held listener. The
 * list given to the two-argument constructor is the one stored and later cleared or appended to by
 * setDataset, addDataset and the other mutators.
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.reader.R;
import com.torvodor.reader.lib.util.DateUtil;
import com.torvodor.reader.lib.widget.CircleTransformation;
import com.torvodor.reader.model.Bookmark;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyBookmarkListAdapter extends RecyclerView.Adapter<MyBookmarkListAdapter.ViewHolder> {
	private final static String TAG = "MyBookmarkListAdapter";
	
	private Context mContext;
	private List<Bookmark> mDataset;
	/**
	 * Each adapter has its own listener. It is held weakly.
	 */
	private WeakReference<OnItemClickListener> mOnItemClickListenerRef;

	/**
	 * Non-static inner class, so each holder reaches its own adapter's listener field.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder
	{
		ImageView mImageViewSiteFavicon;
		TextView mTextViewTitle;
		TextView mTextViewSiteName;
		TextView mTextViewDate;
		ImageButton mButtonPopupMenu;
		ImageView mImageViewArticleThumbnail;
		
		public ViewHolder(View itemView) {
			super(itemView);
			
			mImageViewSiteFavicon = (ImageView)itemView.findViewById(R.id.imageViewSiteFavicon);
			mTextViewTitle = (TextView)itemView.findViewById(R.id.textViewTitle);
			mTextViewSiteName = (TextView)itemView.findViewById(R.id.textViewSiteName);
			mTextViewDate = (TextView)itemView.findViewById(R.id.textViewDate);
			mButtonPopupMenu = (ImageButton)itemView.findViewById(R.id.imageButtonPopupMenu);
			mImageViewArticleThumbnail = (ImageView)itemView.findViewById(R.id.imageViewArticleThumbnail);
			
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = ViewHolder.super.getAdapterPosition();
					mOnItemClickListenerRef.get().onItemClick(v, position);
				}
			});
		}
	}
	
	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
		public void onPopupMenuClick(View view, int position);
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListenerRef = new WeakReference<OnItemClickListener>(listener);
	}
	
	/**
	 * The view tag is the row's holder set in onBindViewHolder; its current adapter position is reported.
	 */
	View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = ((ViewHolder)v.getTag()).getAdapterPosition();
			mOnItemClickListenerRef.get().onPopupMenuClick(v, id);
		}
	};
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// One layout serves every row; viewType is not used.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bookmark, parent, false);
		return new ViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Bookmark bookmark = getItem(position);
		String createdAtUTC = DateUtil.prettyUTCDate(bookmark.getCreatedAt());
		
		holder.mTextViewTitle.setText(bookmark.getCustomTitle());
		holder.mTextViewDate.setText(createdAtUTC);
		
		// Null or empty JSON text skips parsing; otherwise Gson parses it into a generic
		// string-to-object map and the siteName value is cast to String.
		if (bookmark.getJsonText() == null || bookmark.getJsonText().equals("")) {
			holder.mTextViewSiteName.setText(getDomainName(bookmark.getUrl()));
		} else {
			Gson gson = new Gson();
			Type type = new TypeToken<Map<String, Object>>(){}.getType();
			Map<String, Object> jsonMap = gson.fromJson(bookmark.getJsonText(), type);
			if (jsonMap.containsKey("siteName")) {
				String siteName = (String)jsonMap.get("siteName");
				holder.mTextViewSiteName.setText(siteName);
			} else {
				holder.mTextViewSiteName.setText(getDomainName(bookmark.getUrl()));
			}
		}
		
		// A blank favicon URL shows the explore icon, while a real one falls back to the
		// web-browser icon if loading fails; both pass through CircleTransformation to be drawn
		// round.
		if (bookmark.getFavicon() == null || bookmark.getFavicon().trim().equals("")) {
			Picasso.with(mContext)
			.load(R.drawable.ic_explore)
			.transform(new CircleTransformation())
			.error(R.drawable.ic_explore)
			.into(holder.mImageViewSiteFavicon);
		} else {
			Picasso.with(mContext)
			.load(bookmark.getFavicon())
			.transform(new CircleTransformation())
			.error(R.drawable.ic_webbrowser)
			.into(holder.mImageViewSiteFavicon);
		}
		
		holder.mButtonPopupMenu.setId(position);
		holder.mButtonPopupMenu.setTag(holder);
		holder.mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
	}
	
	@Override
	public int getItemCount() { return mDataset.size(); }
	
	/**
	 * The given list itself is kept, not a copy, so the mutators below change the caller's list
	 * too.
	 */
	public MyBookmarkListAdapter(Context context, List<Bookmark> dataset) { 
		mContext = context;
		mDataset = dataset; 
	}

	public MyBookmarkListAdapter(Context context) { this(context, new ArrayList<Bookmark>()); }
	
	/**
	 * Row position equals list index, as there is no header row.
	 */
	public Bookmark getItem(int position) { return mDataset.get(position); }
	
	public void add(int position, Bookmark item) {
		mDataset.add(position, item);
		notifyItemInserted(position);
	}
	
	public void remove(Bookmark item) {
		int position = mDataset.indexOf(item);
		mDataset.remove(position);
		notifyItemRemoved(position);
	}
	
	public void remove(int position) {
		mDataset.remove(position);
		notifyItemRemoved(position);
	}
	
	/**
	 * Clears and refills the held list in place instead of replacing the reference, so resultList
	 * must not be that same list, or clear() would empty it before addAll.
	 */
	public void setDataset(List<Bookmark> resultList) {
		mDataset.clear();
		mDataset.addAll(resultList);
		notifyDataSetChanged();
	}
	
	public void addDataset(List<Bookmark> resultList) {
		mDataset.addAll(resultList);
		notifyDataSetChanged();
	}
	
	public void clearAll() {
		mDataset.clear();
		notifyDataSetChanged();
	}
	
	public static String getDomainName(String url) {
	    try {
	        String domainName = new URI(url).getHost();
	        return domainName == null ? url : domainName.startsWith("www.") ? domainName.substring(4) : domainName;
	    } catch (URISyntaxException e) {
	        return url;
	    }
	}
}
