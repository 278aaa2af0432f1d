/*
 * Shows store subscription products in a RecyclerView, one row per product with no header or
 * footer, so an adapter position is also a list index. Binding builds a day-count label from the
 * SKU, shows the description and price text, and for a product whose purchaseState attribute is 0
 * shows an owned line with start and end dates. Row clicks go to one listener held through a
 * static weak reference that all instances share. Helpers look up a product by SKU or return the
 * first owned one.
 */
package com.torvodor.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.iab.google.SkuDetails;
import com.torvodor.reader.model.Product;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class StoreProductListAdapter extends RecyclerView.Adapter<StoreProductListAdapter.ViewHolder> {
    private static final String TAG = StoreProductListAdapter.class.getSimpleName();

    /**
     * Static, so the last listener set on any instance serves every instance.
     */
    private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;
    private List<Product> mDataset;
    private long mUnitPrice;

    Context mContext;

    public static interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListenerRef = new WeakReference<OnItemClickListener>(onItemClickListener);
    }

    public StoreProductListAdapter(Context context) {
        this(context, new ArrayList<Product>());
    }

    public StoreProductListAdapter(Context context, List<Product> dataset) {
        mContext = context;
        mDataset = dataset;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mDiscount;
        TextView mOriginalPrice;
        TextView mSalePrice;
        TextView mProductName;
        TextView mLabel;
        TextView mOwnedInfo;

        public ViewHolder(View itemView) {
            super(itemView);
            mLabel = (TextView) itemView.findViewById(R.id.textViewLabel);
            mProductName = (TextView) itemView.findViewById(R.id.textViewProductName);
            mSalePrice = (TextView) itemView.findViewById(R.id.textViewSalePrice);
            mOriginalPrice = (TextView) itemView.findViewById(R.id.textViewOriginalPrice);
            mDiscount = (TextView) itemView.findViewById(R.id.textViewDiscount);
            mOwnedInfo = (TextView) itemView.findViewById(R.id.textViewOwnedInfo);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    mOnItemClickListenerRef.get().onItemClick(v, position);
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_store_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Product product = getItem(position);

        String priceCurrencyCode = product.getPriceCurrencyCode();
        long priceLong =  product.getPriceAmountMicros();
        String skuTerm = "";
        // Maps the known SKUs to a day count, e.g. "sku_google_premium_090" gives "90" followed by
        // the day-unit string; an unknown SKU leaves the label as the unit string alone.
        if (product.getSku().equals("sku_google_premium_030")) {
            mUnitPrice = product.getPriceAmountMicros();
            skuTerm = "30";
        } else if (product.getSku().equals("sku_google_premium_090")) {
            skuTerm = "90";
        } else if (product.getSku().equals("sku_google_premium_365")) {
            skuTerm = "365";
        }


        holder.mLabel.setText(skuTerm + mContext.getString(R.string.text_day_unit));
        holder.mProductName.setText(product.getDescription());
        holder.mSalePrice.setText(product.getPriceText());

        // Attributes are untyped: purchaseState is cast to Integer and the two dates to Long, read
        // as epoch milliseconds by Joda's DateTime.
        if (product.getAttribute("purchaseState") != null) {
            int purchaseState = (Integer) product.getAttribute("purchaseState");
            // 0 means purchased
            if (purchaseState == 0) {
                Long start = (Long) product.getAttribute("productStartDate");
                Long end = (Long) product.getAttribute("productExpireDate");

                // DateTime uses the default time zone, and toLocalDate drops the time of day, so
                // the dates print in ISO year-month-day form.
                LocalDate startOn = new DateTime(start).toLocalDate();
                LocalDate endOn = new DateTime(end).toLocalDate();

                holder.mOwnedInfo.setVisibility(View.VISIBLE);

                // When either date attribute is absent, only the purchased text is shown, without
                // a date range.
                if (start == null || end == null) {
                    holder.mOwnedInfo.setText(mContext.getString(R.string.text_purchase_state_purchased));
                } else {
                    String dateInfo = " (" + startOn + " ~ " + endOn + ")";
                    holder.mOwnedInfo.setText(mContext.getString(R.string.text_purchase_state_purchased) + dateInfo);
                }
            }
        } else {
            holder.mOwnedInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public Product getItem(int position) {
        return mDataset.get(position);
    }

    /**
     * notifyItemInserted lets RecyclerView animate only the new row instead of rebinding every
     * row.
     */
    public void add(int position, Product item) {
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(SkuDetails product) {
        int position = mDataset.indexOf(product);
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void setDataset(List<Product> list) {
        mDataset.clear();
        mDataset.addAll(list);
        notifyDataSetChanged();
    }

    public void addDataset(List<Product> list) {
        mDataset.addAll(list);
        notifyDataSetChanged();
    }

    public void clearAll() {
        mDataset.clear();
        notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first product with an equal SKU, or null when none matches.
     */
    public Product getItem(String sku) {
        for (Product product: mDataset) {
            if (product.getSku().equals(sku)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Returns the first product whose purchaseState is 0, the same rule onBindViewHolder uses to
     * show the owned line, or null when none is owned.
     */
    public Product findOwnedItem() {
        for (Product product: mDataset) {
            if (product.getAttribute("purchaseState") != null) {
                int purchaseState = (Integer) product.getAttribute("purchaseState");
                if (purchaseState == 0) {
                    return product;
                }
            }

        }
        return null;
    }
}
