/*
 * Feeds a RecyclerView with Site rows, optionally framed by one header row at position 0 (a banner
 * pager or a search bar) and one footer row at the end. getItemCount adds one slot for each
 * enabled header or footer, getItemViewType picks the row kind from the position, and getItem
 * shifts a position back by one when a header is on so it can index the dataset. Row clicks, the
 * search button and the subscription toggles all report to one listener held through a static weak
 * reference, so every instance of this adapter shares it. The header and footer setters only
 * change fields and don't notify, so the list shows the change at the next notify call.
 */
package com.torvodor.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.model.Banner;
import com.torvodor.reader.model.Site;
import com.torvodor.reader.view.HeaderPagerView;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SiteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = SiteListAdapter.class.getSimpleName();

    private Context mContext;

    private List<Site> mDataset;
    /**
     * Static, so setting a listener on any instance replaces it for all of them; the weak
     * reference means a listener that has been collected just drops clicks.
     */
    private static WeakReference<OnItemClickListener> mListenerRef;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListenerRef = new WeakReference<>(listener);
    }

    private HeaderPagerView.OnHeaderPageListener mHeaderPageListener;

    public void setOnHeaderPageListener(HeaderPagerView.OnHeaderPageListener listener) {
        mHeaderPageListener = listener;
    }

    public static interface OnItemClickListener {
        void onSearchButtonClick(View v, int position);
        void onSubscriptionButtonClick(View v, int position, boolean checked);
        void onItemClick(View v, int position);
    }


    public SiteListAdapter(Context context) {
        this(context, new ArrayList<Site>());
    }

    public SiteListAdapter(Context context, List<Site> dataset) {
        this.mContext = context;
        this.mDataset = dataset;
    }

    /**
     * Row click reports the adapter position, which counts the header row, so receivers should
     * pass it through getItem rather than index the dataset directly.
     */
    public static class SiteViewHolder extends RecyclerView.ViewHolder {
        ImageView mLogo;
        TextView mName;
        TextView mDesc;
        TextView mLanguage;
        ToggleButton mButtonSubscription;

        public SiteViewHolder(View itemView) {
            super(itemView);
            mLogo = (ImageView) itemView.findViewById(R.id.imageViewSiteLogo);
            mName = (TextView) itemView.findViewById(R.id.textViewName);
            mDesc = (TextView) itemView.findViewById(R.id.textViewDesc);
            mLanguage = (TextView) itemView.findViewById(R.id.textViewLanguage);
            mButtonSubscription = (ToggleButton) itemView.findViewById(R.id.buttonSubscription);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Can be RecyclerView.NO_POSITION while a layout update is pending; the value
                    // is handed on as it is.
                    int position = getAdapterPosition();
                    if (mListenerRef != null && mListenerRef.get() != null)
                        mListenerRef.get().onItemClick(v, position);
                }
            });
        }
    }

    public static class HeaderPagerViewHolder extends RecyclerView.ViewHolder {
        HeaderPagerView mHeaderPagerView;
        Button mButtonSearch;

        public HeaderPagerViewHolder(View itemView) {
            super(itemView);
            mHeaderPagerView = (HeaderPagerView) itemView.findViewById(R.id.headerPagerView);
            mButtonSearch = (Button) itemView.findViewById(R.id.imageButtonSearch);
            mButtonSearch.setVisibility(View.VISIBLE);
        }
    }

    public static class HeaderSearchViewHolder extends RecyclerView.ViewHolder {
        public HeaderSearchViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // inflates the header and the row layout

        View headerPagerView;
        View headerSearchView;
        View footerView;
        View itemView;
        // Any view type other than the two header types and the footer type gets the site row
        // layout.
        if (viewType == TYPE_HEADER_PAGER) {
            headerPagerView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_channel_header_pager, viewGroup, false);
            return new HeaderPagerViewHolder(headerPagerView);

        } else if (viewType == TYPE_HEADER_SEARCH){
            headerSearchView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_channel_header_search, viewGroup, false);
            return new HeaderSearchViewHolder(headerSearchView);

        } else if(viewType == TYPE_FOOTER) {
            footerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_channel_footer, viewGroup, false);
            return new FooterViewHolder(footerView);

        } else {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_site, viewGroup, false);
            return new SiteViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class; the pager header shows the banner pages when there are
        // any, and otherwise shows the single default image URL, which is null after the list
        // overload of setPagerHeader.
        if (holder instanceof HeaderPagerViewHolder) {
            // pager line header
            if (mHeaderPages != null && mHeaderPages.size() > 0)
                ((HeaderPagerViewHolder) holder).mHeaderPagerView.setHeaderPages(mHeaderPages, mSelectedPosition);
            else
                ((HeaderPagerViewHolder) holder).mHeaderPagerView.setHeaderImage(mDefaultHeaderImageUrl);

            ((HeaderPagerViewHolder) holder).mHeaderPagerView.setOnHeaderPageListener(mHeaderPageListener);

            // search button
            ((HeaderPagerViewHolder) holder).mButtonSearch.setOnClickListener(mSearchOnClickListener);

        } else if (holder instanceof HeaderSearchViewHolder) {
            // search text line header

        } else if (holder instanceof FooterViewHolder) {
            // footer

        } else if (holder instanceof SiteViewHolder) {
            // getItem turns the adapter position into a dataset index and returns null for the
            // footer or an out-of-range index, in which case the recycled row keeps its old
            // content.
            final Site site = getItem(position);
            if (site == null) return;

            // data binding
            String langCode = site.getLanguage();
            // Every Chinese tag such as "zh-TW" collapses to "zh", so Locale gets a plain language
            // code and the label reads as one language name in the device's language.
            if (langCode.startsWith("zh")) langCode = "zh";
            Locale locale = new Locale(langCode);
            String language = locale.getDisplayLanguage();

            SiteViewHolder itemHolder = (SiteViewHolder)holder;
            itemHolder.mName.setText(site.getName());

            // Descriptions are keyed by language code: the device language is tried first, then
            // English; if neither is present desc stays null.
            String desc = site.getDescription().get(java.util.Locale.getDefault().getLanguage());
            if (desc == null) desc = site.getDescription().get(Locale.ENGLISH.getLanguage());

            itemHolder.mLanguage.setText(language);
            // Measuring with 0 specs (UNSPECIFIED) gives the label's natural width; that width
            // plus 12 becomes the indent passed to createIndentedText, e.g. an 80 px label gives
            // 92.
            itemHolder.mLanguage.measure(0, 0);
            int padding = itemHolder.mLanguage.getMeasuredWidth() + 12; // 12 is a padding
            SpannableString spannableString = AndroidUtil.createIndentedText(desc, padding, 0);
            itemHolder.mDesc.setText(spannableString);

            // logo image
            String url = null;
            // Only the "default" thumbnail is used; a missing map, a missing key or a blank URL
            // all fall back to the bundled logo.
            Map<String, String> thumbnails = site.getThumbnail();
            if (thumbnails != null && thumbnails.containsKey("default"))
                url = thumbnails.get("default");
            if (url != null && !url.trim().equals("")) {
                Picasso
                        .with(mContext)
                        .load(url)
                        .error(R.drawable.ic_channel_logo_default)
                        .into(itemHolder.mLogo);
            } else {
                // The holder may be recycled from another site whose load is still pending, so
                // that request is cancelled; otherwise it could overwrite the default logo set
                // next.
                Picasso.with(mContext).cancelRequest(itemHolder.mLogo);
                itemHolder.mLogo.setImageResource(R.drawable.ic_channel_logo_default);
            }

            itemHolder.mButtonSubscription.setOnClickListener(mSubscriptionOnClickListener);
            // The adapter position at bind time, including the header offset, is stored as the
            // view id so the shared mSubscriptionOnClickListener can read it back with getId.
            itemHolder.mButtonSubscription.setId(position);
            // Both states are set explicitly because a recycled toggle keeps the checked state of
            // the site it showed before.
            if (site.isUserSubscribed())
                itemHolder.mButtonSubscription.setChecked(true);
            else
                itemHolder.mButtonSubscription.setChecked(false);
        }
    }

    /**
     * With header and footer both on and 3 sites, the count is 5: position 0 is the header, 1 to 3
     * are items and 4 is the footer.
     */
    @Override
    public int getItemViewType(int position) {
        if ( mUseHeader ) {
            if (position == 0) {
                if (mHeaderType == TYPE_HEADER_PAGER) return TYPE_HEADER_PAGER;
                else return  TYPE_HEADER_SEARCH;
            }
        }
        if ( mUseFooter ) {
            if (position == (getItemCount() - 1)) return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        int itemCount = mDataset.size();
        if (mUseHeader) itemCount++;
        if (mUseFooter) itemCount++;
        return itemCount;
    }

    /**
     * Dataset size alone, without the header and footer slots that getItemCount adds.
     */
    public int getBasicItemCount() {
        return mDataset.size();
    }

    /**
     * Passes the clicked view's id as the position argument, since the search button is not given
     * a row position.
     */
    View.OnClickListener mSearchOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = v.getId();
            OnItemClickListener listener = mListenerRef != null ? mListenerRef.get() : null;
            if (listener != null) listener.onSearchButtonClick(v, position);
        }
    };

    /**
     * A ToggleButton flips its state before onClick runs, so isChecked already gives the new
     * state; the position comes from the id set in onBindViewHolder.
     */
    View.OnClickListener mSubscriptionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ToggleButton button = (ToggleButton) v;
            int position = v.getId();
            OnItemClickListener listener = mListenerRef != null ? mListenerRef.get() : null;
            if (listener != null) listener.onSubscriptionButtonClick(button, position, button.isChecked());
        }
    };




    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Header & Footer
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean mUseHeader = false;
    private boolean mUseFooter = false;

    /**
     * Turning the header on here without calling setPagerHeader or setSearchHeader leaves
     * mHeaderType at its default 0, which is TYPE_HEADER_PAGER.
     */
    public void setHeader(boolean hasHeader) {
        mUseHeader = hasHeader;
    }

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder.
     */
    private static final int TYPE_HEADER_PAGER = 0;
    private static final int TYPE_HEADER_SEARCH = 1;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_ITEM = 3;

    private int mHeaderType;
    /**
     * Banner page the pager shows first; a negative value passed to setPagerHeader keeps the
     * previous one.
     */
    private int mSelectedPosition = 0;
    private String mDefaultHeaderImageUrl;
    private List<Banner> mHeaderPages;

    /**
     * Switches the pager to single-image mode; clear() empties the list given to the other
     * overload, which is stored by reference and so is the caller's own list.
     */
    public void setPagerHeader(String defaultHeaderImageUrl) {
        mUseHeader = true;
        mHeaderType = TYPE_HEADER_PAGER;
        mDefaultHeaderImageUrl = defaultHeaderImageUrl;
        if (mHeaderPages != null) mHeaderPages.clear();
    }

    /**
     * The list is kept by reference, not copied; if it is empty or null, binding falls back to the
     * default image URL, which this overload sets to null.
     */
    public void setPagerHeader(List<Banner> pages, int selectedPosition) {
        mUseHeader = true;
        mHeaderType = TYPE_HEADER_PAGER;
        mDefaultHeaderImageUrl = null;
        mHeaderPages = pages;
        if (selectedPosition >= 0)
            mSelectedPosition = selectedPosition;
    }

    public void setSearchHeader() {
        mUseHeader = true;
        mHeaderType = TYPE_HEADER_SEARCH;
    }

    public void setFooter(boolean hasFooter) {
        mUseFooter = hasFooter;
    }

    /**
     * Returns null when the dataset is empty (even for the header row) and for the footer slot;
     * with a header on, position 1 maps to index 0, and position 0 maps to -1, which is caught,
     * logged and gives null.
     */
    public Site getItem(int position) {
        if (mDataset.size() == 0) return null;
        if (mUseFooter && position == (getItemCount() - 1)) return null;

        if (mUseHeader) position--;

        try {
            return mDataset.get(position);
        } catch (IndexOutOfBoundsException e) {
            Log.d(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Each mutator calls notifyDataSetChanged, which also rebinds the header and footer rows.
     */
    public void addItem(Site site) {
        mDataset.add(site);
        notifyDataSetChanged();
    }

    /**
     * Copies into the existing list, so a list handed to the constructor is changed in place.
     */
    public void setItemList(List<Site> siteList) {
        mDataset.clear();
        mDataset.addAll(siteList);
        notifyDataSetChanged();
    }

    public void addItemList(List<Site> siteList) {
        mDataset.addAll(siteList);
        notifyDataSetChanged();
    }

    public void clearAll() {
        mDataset.clear();
        notifyDataSetChanged();
    }


}
