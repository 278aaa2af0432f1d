/*
 * Shows a user's purchase history in a RecyclerView, one row per UserPurchase, with the product
 * description, purchase date, sale price and start-to-expiry span. Prices come from the product's
 * micros amount. For KRW products the shown price is recomputed with 10% added and prefixed with
 * the won sign, replacing the store's price text. Row taps go to a weakly held listener that is
 * shared statically across instances.
 */
package com.torvodor.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.util.DateUtil;
import com.torvodor.reader.model.UserPurchase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class MyPurchaseHistoryAdapter extends RecyclerView.Adapter<MyPurchaseHistoryAdapter.ViewHolder> {
    @SuppressWarnings("unused")
    private static final String TAG = MyPurchaseHistoryAdapter.class.getSimpleName();

    private List<UserPurchase> mDataset;
    Context mContext;
    /**
     * Set during binding to the micros price of the most recently bound sku_google_premium_030
     * row.
     */
    private long mUnitPrice;
    /**
     * Static, so the last setOnItemClickListener call on any instance replaces the listener for
     * all of them.
     */
    private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListenerRef = new WeakReference<OnItemClickListener>(listener);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mProductName;
        TextView mPurchaseDate;
        TextView mSalePrice;
        TextView mOwnedInfo;

        public ViewHolder(View itemView) {
            super(itemView);

            mProductName = (TextView)itemView.findViewById(R.id.textViewProductName);
            mPurchaseDate = (TextView)itemView.findViewById(R.id.textViewPurchaseDate);
            mOwnedInfo = (TextView)itemView.findViewById(R.id.textViewOwnedInfo);
            mSalePrice = (TextView)itemView.findViewById(R.id.textViewSalePrice);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = ViewHolder.super.getAdapterPosition();
                    // The weak reference may never have been set or may have been cleared, so both
                    // are checked before the row position is passed on.
                    if (mOnItemClickListenerRef != null && mOnItemClickListenerRef.get() != null) {
                        mOnItemClickListenerRef.get().onItemClick(v, position);
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Starts with its own empty list.
     */
    public MyPurchaseHistoryAdapter(Context context) { this(context, new ArrayList<UserPurchase>()); }

    /**
     * The given list itself is stored, so setDataset, addDataset, add, remove and clearAll change
     * the caller's list.
     */
    public MyPurchaseHistoryAdapter(Context context, List<UserPurchase> dataset) {
        mContext = context;
        mDataset = dataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_purchase_history, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserPurchase up = getItem(position);
        String currencyCode = up.getProduct().getPriceCurrencyCode();
        // Micros become whole currency units, truncated; 3,300,000,000 micros gives 3300.
        long priceAmount = (long) ((1.0d *  up.getProduct().getPriceAmountMicros()) * 0.000001);

        if (up.getSku().equals("sku_google_premium_030")) {
            mUnitPrice = up.getProduct().getPriceAmountMicros();
        } else if (up.getSku().equals("sku_google_premium_090")) {
            ;
        } else if (up.getSku().equals("sku_google_premium_365")) {
            ;
        }

        holder.mProductName.setText(up.getProduct().getDescription());
        holder.mPurchaseDate.setText(DateUtil.prettyDate(up.getPurchaseDate()));
        // The store's price text is set first; the KRW branches below overwrite it.
        holder.mSalePrice.setText(up.getProduct().getPriceText());

        // Both SKU branches apply the same KRW rule: 3300 plus 10% is 3630, formatted with
        // grouping as 3,630 under the default locale and shown after the won sign; other
        // currencies keep the store text.
        if (up.getSku().equals("sku_google_premium_030")) {
            if (currencyCode != null && currencyCode.equalsIgnoreCase("KRW")) {
                double vat = 0.1d * priceAmount;
                String vatAppliedPriceAmount = String.format("%,d", (long)(priceAmount + vat));
                holder.mSalePrice.setText("\u20A9" + vatAppliedPriceAmount);

            }
        } else {
            if (currencyCode != null && currencyCode.equalsIgnoreCase("KRW")) {
                double vat = 0.1d * priceAmount;
                String vatAppliedPriceAmount = String.format("%,d", (long)(priceAmount + vat));
                holder.mSalePrice.setText("\u20A9" + vatAppliedPriceAmount);

            }
        }

        // Joda's DateTime reads a null instant as the current time, so these conversions do not
        // fail on null; the span is shown only when both dates exist, as ISO year-month-day
        // strings in the default time zone.
        Long startDate = up.getProductStartDate();
        Long expireDate = up.getProductExpireDate();
        LocalDate dtStartDate = new DateTime(startDate).toLocalDate();
        LocalDate dtExpireData = new DateTime(expireDate).toLocalDate();

        if (startDate != null && expireDate != null) {
            holder.mOwnedInfo.setText(dtStartDate + " ~ " + dtExpireData);
        }

    }

    @Override
    public int getItemCount() { return mDataset.size(); }

    public UserPurchase getItem(int position) { return mDataset.get(position); }

    public void add(int position, UserPurchase item) {
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Refills the held list in place; passing that same list would empty it before addAll.
     */
    public void setDataset(List<UserPurchase> resultList) {
        mDataset.clear();
        mDataset.addAll(resultList);
        notifyDataSetChanged();
    }

    public void addDataset(List<UserPurchase> resultList) {
        mDataset.addAll(resultList);
        notifyDataSetChanged();
    }

    public void clearAll() {
        mDataset.clear();
        notifyDataSetChanged();
    }
}
