/*
 * Builds one pager page per Banner, turning each banner's nested maps into views at runtime.
 * instantiateItem inflates a page layout and works through the banner in a fixed order: background
 * color and image (with optional blur and alpha), then a label, a column of text items, a row of
 * buttons and a row of icons, all added to the page's main RelativeLayout. The page is attached to
 * the container only after all of that is built. Clicks on the background image, the buttons and
 * the icons pass the page position and the item's action map to a HeaderCallbacks. That callback
 * is held through a weak reference, so clicks are silently dropped when none was set or it has
 * been collected. The banner list is kept by reference, so the adapter and whoever supplied the
 * list share it.
 */
package com.torvodor.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.widget.BlurTransformation;
import com.torvodor.reader.model.Banner;
import com.torvodor.reader.view.HeaderViewUtil;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HeaderViewPagerAdapter extends PagerAdapter {
    private static final String TAG = HeaderViewPagerAdapter.class.getSimpleName();
    private Context mContext;
    private List<Banner> mDataset;
    /**
     * Read on every click. It is checked for null both before and after get(), so a host that has
     * gone away never receives clicks.
     */
    private WeakReference<HeaderCallbacks> mCallbackRef;

    public interface HeaderCallbacks {
        void onHeaderClick(int position, Map<String, Object> action);
    }

    /**
     * The cast fails for an object that does not implement HeaderCallbacks and is rethrown with a
     * message naming the object. A null argument passes the cast and gives a reference whose get()
     * is null, so clicks are then ignored.
     */
    public void setCallbackContainer(Object callbackContainer) {
        try {
            mCallbackRef = new WeakReference<HeaderCallbacks>((HeaderCallbacks)callbackContainer);
        } catch (ClassCastException e) {
            throw new ClassCastException(callbackContainer.toString() + " must implement HeaderCallbacks");
        }
    }

    public HeaderViewPagerAdapter(Context context) {
        this.mContext = context;
        this.mDataset = new ArrayList<Banner>();
    }

    /**
     * The list is stored, not copied, so clear() also empties the caller's list.
     */
    public HeaderViewPagerAdapter(Context context, List<Banner> dataset) {
        this.mContext = context;
        this.mDataset = dataset;
    }

    @Override
    public int getCount() {
        return mDataset.size();
    }

    /**
     * Swaps the list reference rather than copying it. notifyDataSetChanged makes the pager read
     * getCount again and rebuild its pages.
     */
    public void setDataset(List<Banner> banners) {
        this.mDataset = banners;
        notifyDataSetChanged();
    }

    public Banner getItem(int index) {
        return mDataset.get(index);
    }

    /**
     * Empties whichever list is currently held in place, including one handed in through the
     * constructor or setDataset.
     */
    public void clear() {
        mDataset.clear();

        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the page view itself, so identity comparison
        // matches a page to its key.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // Inflated without attaching, so the page can be filled first and added to the container
        // once, at the end of this method.
        View v = LayoutInflater.from(mContext).inflate(R.layout.pager_item_header, container, false);

        Banner banner = getItem(position);

        FrameLayout layoutHeaderContainer = (FrameLayout)v.findViewById(R.id.layoutHeaderContainer);
        ImageView imageViewBackground = (ImageView)v.findViewById(R.id.imageViewBackground);
        RelativeLayout layoutMain = (RelativeLayout)v.findViewById(R.id.layoutMain);

        /* background */
        Map<String, Object> background = banner.getBackground();
        // The "color" entry is applied to the frame behind the image, so it shows wherever the
        // image is missing or transparent.
        String bgColor = (String)background.get("color");
        Map defaultBackground = (Map)background.get("default");
        if (bgColor != null) {
            layoutHeaderContainer.setBackgroundColor(Color.parseColor(bgColor));
        }
        if (defaultBackground != null) {
            String url = (String)defaultBackground.get("url");
            if (defaultBackground.containsKey("radius")) {
                try {
                    // Goes through toString so the radius can be a number or a numeric string, and
                    // truncates it. For example, 12.7 becomes 12 and is blurred, while 0.5 becomes
                    // 0 and falls to the plain load.
                    int radius = (int) Double.parseDouble(defaultBackground.get("radius").toString());
                    if (radius > 0 && radius <= 25) {
                        Picasso.with(mContext)
                                .load(url)
                                .error(R.drawable.ic_header_main)
                                .transform(new BlurTransformation(mContext, radius))
                                .into(imageViewBackground);
                    } else {
                        Picasso.with(mContext)
                                .load(url)
                                .error(R.drawable.ic_header_main)
                                .into(imageViewBackground);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    Picasso.with(mContext)
                            .load(url)
                            .error(R.drawable.ic_header_main)
                            .into(imageViewBackground);
                }
            } else {
                Picasso.with(mContext)
                        .load(url)
                        .error(R.drawable.ic_header_main)
                        .into(imageViewBackground);
            }
            // Only values in (0, 1] are applied. For example, 0.4 draws the image at 40% opacity,
            // while 0 or 1.5 leaves it fully opaque. Parse failures are logged and otherwise
            // ignored.
            if (defaultBackground.containsKey("alpha")) {
                try {
                    double alpha = Double.parseDouble(defaultBackground.get("alpha").toString());
                    if (alpha > 0 && alpha <= 1) {
                        imageViewBackground.setAlpha((float)alpha);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        // Read once per page and captured by the listener. The listener is attached even when
        // there is no default image, and a missing action makes the click a no-op.
        final Map imageAction = (Map)background.get("action");
        imageViewBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "*** banner image clicked!");
                if (mCallbackRef != null) {
                    if (mCallbackRef.get() != null) {
                        if (imageAction != null) {
                            // The position passed is the one this page was instantiated with, not
                            // one looked up at click time.
                            mCallbackRef.get().onHeaderClick(position, imageAction);
                        }
                    }
                }
            }
        });
        /* header label */
        Map headerLabel = banner.getLabel();
        Log.d(TAG, "*** label: " + headerLabel);
        // The label text is localized with the user language from AndroidUtil and rendered as
        // HTML. The view is added only when a style map exists, since its layout params are filled
        // from that style.
        if (headerLabel != null) {
            Map headerLabelText = (Map)headerLabel.get("text");
            Map headerLabelStyle = (Map)headerLabel.get("style");

            TextView labelView = new TextView(mContext);

            String labelTextContent = HeaderViewUtil.getLocalizedText(mContext, AndroidUtil.getUserLanguage(mContext), headerLabelText);
            if (labelTextContent != null) {
                labelView.setText(Html.fromHtml(labelTextContent));
                labelView.bringToFront();
            }

            if (headerLabelStyle != null) {
                RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                HeaderViewUtil.setTextViewStyle(mContext, labelView, labelLayoutParams, headerLabelStyle);

                layoutMain.addView(labelView, labelLayoutParams);
            }
        }
        /* header contents */
        Map headerContents = banner.getContents();
        Log.d(TAG, "*** contents: " + headerContents);
        // Text items are stacked in a vertical LinearLayout, each spanning the full width. The
        // "layout" map places that column inside the page. The column is added only when an
        // "items" list exists.
        if (headerContents != null) {
            Map contentsLayout = (Map)headerContents.get("layout");
            List<Map> contentsItems = (List<Map>)headerContents.get("items");

            LinearLayout contentLayout = new LinearLayout(mContext);
            contentLayout.setOrientation(LinearLayout.VERTICAL);

            RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            if (contentsLayout != null) {
                HeaderViewUtil.setLinearLayout(mContext, contentLayout, containerLayoutParams, contentsLayout);
            }

            if (contentsItems != null) {

                for (Map item : contentsItems) {
                    LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    Map itemText = (Map)item.get("text");
                    Map itemStyle = (Map)item.get("style");

                    TextView textView = new TextView(mContext);

                    String textContent = HeaderViewUtil.getLocalizedText(mContext, AndroidUtil.getUserLanguage(mContext), itemText);
                    if (textContent != null) {
                        textView.setText(Html.fromHtml(textContent));
                    }

                    if (itemStyle != null) {
                        HeaderViewUtil.setTextViewStyle(mContext, textView, itemLayoutParams, itemStyle);
                    }

                    contentLayout.addView(textView, itemLayoutParams);
                }

                layoutMain.addView(contentLayout, containerLayoutParams);
            }
        }
        /*  header buttons */
        Map headerButtons = banner.getButtons();
        Log.d(TAG, "*** buttons: " + headerButtons);
        if (headerButtons != null) {
            Map buttonsLayout = (Map)headerButtons.get("layout");
            final List<Map> buttonItems = (List<Map>)headerButtons.get("items");

            // The row starts out horizontal. The check below reads the orientation back from the
            // view after setLinearLayout has been given the layout map, rather than using this
            // local.
            int orientation = LinearLayout.HORIZONTAL;

            LinearLayout buttonLayout = new LinearLayout(mContext);
            buttonLayout.setOrientation(orientation);

            RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            if (buttonsLayout != null) {
                HeaderViewUtil.setLinearLayout(mContext, buttonLayout, containerLayoutParams, buttonsLayout);
            }

            if (buttonItems != null) {

                for (final Map item : buttonItems) {
                    LinearLayout.LayoutParams itemLayoutParams;

                    // Buttons in a row size to their content, while in any other orientation each
                    // one spans the full width.
                    if (buttonLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                        itemLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                    } else {
                        itemLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                    }

                    Map itemText = (Map)item.get("text");
                    Map itemStyle = (Map)item.get("style");

                    final Map action = (Map)item.get("action");

                    Button button = new Button(mContext);
                    // Clears Button's default text transformation so the localized text keeps its
                    // own letter case, for example without being forced to all caps.
                    button.setTransformationMethod(null);

                    if (itemStyle != null) {
                        HeaderViewUtil.setButtonStyle(mContext, button, itemLayoutParams, itemStyle);
                    }

                    // Buttons are localized with the default Locale's language, falling back to
                    // "en", whereas the label and contents use AndroidUtil.getUserLanguage.
                    String lang = "en";
                    if(Locale.getDefault() != null){
                        lang = Locale.getDefault().getLanguage();
                    }
                    String textContent = HeaderViewUtil.getLocalizedText(mContext, lang, itemText);

                    if (textContent != null) {
                        button.setText(Html.fromHtml(textContent));
                    }
                    // A button without an action map gets no click listener, so tapping it does
                    // nothing.
                    if (action != null) {
                        Log.d(TAG, "*** button action: " + action);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mCallbackRef != null && mCallbackRef.get() != null) {
                                    mCallbackRef.get().onHeaderClick(position, action);
                                }
                            }
                        });
                    }
                    buttonLayout.addView(button, itemLayoutParams);
                }

                layoutMain.addView(buttonLayout, containerLayoutParams);
            }
        }
        /* header icons */
        Map headerIcons = banner.getIcons();
        Log.d(TAG, "*** icons: " + headerIcons);
        if (headerIcons != null) {
            Map iconsLayout = (Map)headerIcons.get("layout");
            final List<Map> iconsItems = (List<Map>)headerIcons.get("items");

            int orientation = LinearLayout.HORIZONTAL;

            LinearLayout iconsLayoutView = new LinearLayout(mContext);
            iconsLayoutView.setOrientation(orientation);

            RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            if (iconsLayout != null) {
                HeaderViewUtil.setLinearLayout(mContext, iconsLayoutView, containerLayoutParams, iconsLayout);
            }

            if (iconsItems != null) {

                for (final Map item : iconsItems) {
                    LinearLayout.LayoutParams itemLayoutParams;

                    itemLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    Map itemImage = (Map)item.get("image");
                    Map itemStyle = (Map)item.get("style");

                    final Map action = (Map)item.get("action");

                    ImageView imageView = new ImageView(mContext);
                    // The "default" entry of the icon's "image" map is the URL handed to
                    // setIconStyle. No image is set here, so an icon without a style map stays
                    // empty.
                    String defaultUrl = (String) itemImage.get("default");

                    if (itemStyle != null) {
                        HeaderViewUtil.setIconStyle(mContext, imageView, itemLayoutParams, itemStyle, defaultUrl);
                    }

                    // Same callback path as the buttons, with the icon's own action map and the
                    // page position.
                    if (action != null) {
                        Log.d(TAG, "*** button action: " + action);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mCallbackRef != null && mCallbackRef.get() != null) {
                                    mCallbackRef.get().onHeaderClick(position, action);
                                }
                            }
                        });
                    }
                    iconsLayoutView.addView(imageView, itemLayoutParams);
                }

                layoutMain.addView(iconsLayoutView, containerLayoutParams);
            }
        }

        // Attached last, so the container receives the page fully built.
        container.addView(v);

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem returned as the key for this position.
        container.removeView((LinearLayout) object);
    }
}
