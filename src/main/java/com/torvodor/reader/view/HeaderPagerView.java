/*
 * Shows a carousel of header banners in a ViewPager fed by HeaderViewPagerAdapter, with a row of
 * dot indicators. setHeaderPages and setHeaderImage each replace the adapter, load a dataset (a
 * list of banners, or a single banner built from an image URL), then call setPageViewController to
 * rebuild the dots. This view listens to its own pager: a page selection moves the highlighted
 * dot, recolors the indicator row and notifies the listener, and scroll-state changes at the first
 * or last page wrap to the other end. The adapter reports banner taps to onHeaderClick, which acts
 * on the payload's type and then tells the listener.
 */
package com.torvodor.reader.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.activity.AuthActivity;
import com.torvodor.reader.adapter.HeaderViewPagerAdapter;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.model.Banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeaderPagerView extends RelativeLayout implements ViewPager.OnPageChangeListener, HeaderViewPagerAdapter.HeaderCallbacks {

    private static final String TAG = HeaderPagerView.class.getSimpleName();

    private static final String SCREEN_NAME = "HeaderPager";

    /**
     * May remain null; every use checks for null first.
     */
    private OnHeaderPageListener mListener;

    private String mParentScreenName;

    private HeaderViewPagerAdapter mAdapter;
    private ViewPager mViewPager;
    private LinearLayout mLayoutIndicator;
    /**
     * One dot per page, rebuilt only when the adapter has two or more pages.
     */
    private ImageView[] mIndicators;

    /**
     * These scroll states are recorded only while the pager sits on the first or last page. They
     * detect a drag that ends idle without settling on another page.
     */
    private int previousState;
    private int currentState;

    /**
     * An object that does not implement OnHeaderPageListener causes a ClassCastException whose
     * message names the object.
     */
    public void setOnHeaderPageListener(Object object) {
        try {
            mListener = (OnHeaderPageListener)object;
        } catch (ClassCastException e) {
            throw new ClassCastException(object.toString() + " must implement OnHeaderPageListener");
        }
    }

    public HeaderPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // use a custom attribute to setup the parent screen name
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HeaderPagerView, 0, 0);
        try {
            // Index 0 is the first attribute of the HeaderPagerView styleable, and the TypedArray
            // is recycled in finally.
            mParentScreenName = ta.getString(0);
        } finally {
            ta.recycle();
        }

        setupView();

    }

    private void setupView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.view_header_pager, this, true);

        mViewPager = (ViewPager)view.findViewById(R.id.viewPager);
        mLayoutIndicator = (LinearLayout)view.findViewById(R.id.viewPagerIndicator);

        // The first adapter is empty until data arrives and registers this view so banner taps
        // reach onHeaderClick.
        mAdapter = new HeaderViewPagerAdapter(getContext());
        mAdapter.setCallbackContainer(this);

        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(this);

        // With the empty adapter this takes the one-page path, leaving no dots and a transparent
        // indicator row.
        setPageViewController();
    }

    public void setHeaderPages(List<Banner> headerData, int currentItem) {
        mAdapter = null;

        // A fresh adapter is built on every call instead of updating the old one, and it uses the
        // application context.
        mAdapter = new HeaderViewPagerAdapter(getContext().getApplicationContext());
        mAdapter.setCallbackContainer(this);

        mViewPager.setAdapter(mAdapter);

        // The dataset is loaded after the adapter is attached, and setPageViewController then
        // calls notifyDataSetChanged so the pager sees the new pages.
        mAdapter.setDataset(headerData);

        setPageViewController();

        // The requested item is set last, after the pages exist.
        mViewPager.setCurrentItem(currentItem);
    }

    public void setHeaderImage(String imgUrl) {
        mAdapter = null;
        mAdapter = new HeaderViewPagerAdapter(getContext().getApplicationContext());
        mViewPager.setAdapter(mAdapter);

        mViewPager.setCurrentItem(0);

        // The single banner gets a background map of the form {default: {url: imgUrl}}; no
        // callback container is registered on this adapter.
        List<Banner> headerData = new ArrayList<>();

        Banner data = new Banner();

        Map<String, Object> bgData = new HashMap<>();
        Map<String, Object> img = new HashMap<>();
        img.put("url", imgUrl);
        bgData.put("default", img);

        data.setBackground(bgData);
        headerData.add(data);

        mAdapter.setDataset(headerData);

        setPageViewController();
    }

    /**
     * For example, with 3 pages it adds three dots with 6-pixel side margins, highlights the first
     * one, and colors the row from banner 0's indicator map.
     */
    private void setPageViewController() {

        mLayoutIndicator.removeAllViews();

        int count = mAdapter.getCount();

        // Zero or one page: no dots are added, and the row becomes transparent.
        if (count <= 1) {
            mAdapter.notifyDataSetChanged();
            setIndicatorLayoutStyle(null);
            return;
        }

        mIndicators = new ImageView[count];

        for (int i = 0; i < count; i++) {
            mIndicators[i] = new ImageView(getContext());
            mIndicators[i].setImageDrawable(getResources().getDrawable(R.drawable.dot_indicator));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            params.setMargins(6, 0, 6, 0);

            mLayoutIndicator.addView(mIndicators[i], params);
        }

        mIndicators[0].setImageDrawable(getResources().getDrawable(R.drawable.dot_indicator_selected));
        setIndicatorLayoutStyle(mAdapter.getItem(0).getIndicator());

        mAdapter.notifyDataSetChanged();
    }

    /**
     * The color comes from the map's background string, for example #336699. If the value is
     * missing, is not a string or cannot be parsed, the exception is swallowed and the current
     * background stays.
     */
    private void setIndicatorLayoutStyle(Map<String, Object> indicator) {
        if (indicator != null) {
            try {
                String bgColor = (String)indicator.get("background");
                mLayoutIndicator.setBackgroundColor(Color.parseColor(bgColor));
            } catch (Exception e) {}

        }
        else {
            mLayoutIndicator.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public interface OnHeaderPageListener {
        public void onHeaderPageSelected(int position);
        public void onHeaderPageClicked(int position, Map<String, Object> data);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "*** onPageSelected: position = " + position);
        if (mListener != null) {
            mListener.onHeaderPageSelected(position);
        }
        // Every dot is reset before the selected one is highlighted, and the row color follows the
        // selected banner.
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            mIndicators[i].setImageDrawable(getResources().getDrawable(R.drawable.dot_indicator));
        }
        setIndicatorLayoutStyle(mAdapter.getItem(position).getIndicator());
        mIndicators[position].setImageDrawable(getResources().getDrawable(R.drawable.dot_indicator_selected));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Wrap-around works like this: with 4 pages, a drag on page 3 that goes straight from
        // DRAGGING to IDLE, with no settle onto another page, jumps to page 0 without animation.
        // The same on page 0 jumps to page 3. With a single page, position 0 is also the last
        // page, so the first branch applies.
        int position = mViewPager.getCurrentItem();

        Log.d(TAG, String.format("*** onPageScrolled: position = %s, previousState = %s, currentState = %s", position, previousState, currentState));

        if (position == mAdapter.getCount()-1) {
            previousState = currentState;
            currentState = state;

            if (previousState == ViewPager.SCROLL_STATE_DRAGGING && currentState == ViewPager.SCROLL_STATE_IDLE) {
                mViewPager.setCurrentItem(0, false);
            }
        }
        else if (position == 0) {
            previousState = currentState;
            currentState = state;

            if (previousState == ViewPager.SCROLL_STATE_DRAGGING && currentState == ViewPager.SCROLL_STATE_IDLE) {
                mViewPager.setCurrentItem(mAdapter.getCount()-1, false);
            }
        }

    }

    @Override
    public void onHeaderClick(final int position, final Map<String, Object> payload) {

        // A missing payload or type returns before the listener is notified.
        if (payload == null) return;

        final String type = (String)payload.get("type");

        if (type == null) return;

        Banner headerPage = mAdapter.getItem(position);
        String headerName = null;
        if (headerPage != null) {
            headerName = headerPage.getName();
        }

        // An external-url payload opens its link with ACTION_VIEW and shows a toast if no app can
        // handle it; a missing link returns without notifying the listener.
        if (type.equalsIgnoreCase("external-url")) {
            String url = (String)payload.get("link");
            if (url == null) return;

            try {
                Uri uri = Uri.parse(url);
                Intent coupangIntent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(coupangIntent);
                if (headerName != null && !headerName.trim().equals("")) {

                }
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
            }

        }

        else if (type.equalsIgnoreCase("appstore")) {
            AndroidUtil.openAppStore(getContext());
        }

        else if (type.equalsIgnoreCase("rating")) {
            // The version name falls back to empty if the package info is missing or the lookup
            // throws.
            String versionName = "";
            try {
                PackageInfo packageInfo = AndroidUtil.getPackageInfo(getContext().getApplicationContext());
                if (packageInfo != null) {
                    versionName = packageInfo.versionName;
                }
            } catch (Exception e) {
                versionName = "";
            }

            // use positive and negative button to show two actions
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.dialog_message_rating_us);

            final String finalVersionName = versionName;
            // The positive button opens the app store. The negative button cancels the dialog and
            // opens an email chooser with the version name in the subject.
            builder.setPositiveButton(R.string.button_rating_good, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AndroidUtil.openAppStore(getContext());
                }
            });
            builder.setNegativeButton(R.string.button_rating_bad, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "support@reader.example", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[ScanNews v" + finalVersionName + "] Voice of customer");
                    intent.putExtra(Intent.EXTRA_TEXT, "");

                    getContext().startActivity(Intent.createChooser(intent, "Send email"));
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        }

        else if (type.equalsIgnoreCase("signup")) {
            // A signed-in session only gets a toast; otherwise the sign-in screen is started.
            UserSession session = UserSessionManager.getInstance(getContext()).getSession();
            if (session != null && session.isSignedIn()) {
                Toast.makeText(getContext(), "You've already signed up!", Toast.LENGTH_SHORT).show();
            }
            else {
                Intent intent = new Intent(getContext(), AuthActivity.class);
                getContext().startActivity(intent);
            }
        }

        // Reached for every type, including unrecognized ones, except for the early returns above.
        if (mListener != null) {
            mListener.onHeaderPageClicked(position, payload);
        }
    }
}
