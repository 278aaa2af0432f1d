/*
 * Applies style settings from a string-keyed map to Android views and their layout params: text
 * views, buttons, icon images and linear layouts. Each setter reads keys such as margins,
 * paddings, sizes, colors, gravity and visibility, and a key that is absent, of the wrong type or
 * unparsable is caught and skipped, so the view keeps its current value. Layout keys go through
 * setRelativeLayoutParams or setLinearLayoutParams, chosen by the params type, and paddings go
 * through getPaddings. Backgrounds and text colors go through getStateListDrawable and
 * getColorStateList. Size strings may carry a "dp" or "sp" suffix, and getLocalizedText picks a
 * string by locale key with a "default" fallback.
 */
package com.torvodor.reader.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.widget.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * All members are static and no state is kept between calls. The caller's params object is changed
 * in place, and none of these methods calls setLayoutParams.
 */
public class HeaderViewUtil {
	private static final String TAG = HeaderViewUtil.class.getSimpleName();
	
	/**
	 * Styles a text view placed in a RelativeLayout. Unlike the LinearLayout overload, it reads no
	 * gravity, builds no color state list and does not call bringToFront.
	 */
	public static void setTextViewStyle(Context context, TextView textView, RelativeLayout.LayoutParams textParams, Map<String, Object> json) {
		if (json == null)
			return;
		
		// "visibility" must hold a Boolean, because a non-Boolean value throws ClassCastException
		// outside any try. A false value hides the view and returns before any other key is read.
		// A true value styles the view but never sets it back to VISIBLE.
		if (json.containsKey("visibility") && (Boolean) json.get("visibility") == false) {
			textView.setVisibility(View.GONE);
			return;
		}
		
		// This is the same object the caller passed, so the rules, margins and sizes set next land
		// on the caller's params.
		RelativeLayout.LayoutParams params = textParams;
		
		setRelativeLayoutParams(context, params, json);
		
		int[] paddings = getPaddings(context, json);
		textView.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
		
		// replaceAll strips every "sp", so "14sp" becomes "14" and then 14 sp. A missing key, or a
		// value such as "14.5sp" that Integer.parseInt rejects, falls back to 10 sp.
		try { textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(((String) json.get("textSize")).replaceAll("sp", ""))); }
		catch (Exception e) { textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10); }

		// A missing or unparsable "textColor" leaves the current text color.
		try { textView.setTextColor(Color.parseColor((String) json.get("textColor"))); }
		catch (Exception e) {  }
		
		// Only "bold" and "normal" are matched, ignoring case. Any other value keeps the current
		// typeface, and a missing key throws NullPointerException, which is ignored.
		try {
			String styleValue = (String) json.get("textStyle");
			if (styleValue.equalsIgnoreCase("bold"))
				textView.setTypeface(null, Typeface.BOLD);
			else if (styleValue.equalsIgnoreCase("normal"))
				textView.setTypeface(null, Typeface.NORMAL);
		} catch (Exception e) { }
		
		try {
			if (((String) json.get("ellipsize")).equalsIgnoreCase("end"))
				textView.setEllipsize(TruncateAt.END);
		} catch (Exception e) {  }		

		// The value must be an Integer object, so a string such as "2" throws ClassCastException
		// and is ignored. Zero and negative values are skipped as well.
		try {
			int value = (Integer) json.get("maxLines");
			if (value > 0)
				textView.setMaxLines(value);
		} catch (Exception e) { }
		
		// The drawable is null when "background" is missing or a color fails to parse. Before
		// Jelly Bean only the plain background color is applied, so corners, border and the
		// pressed state show on API 16 and later only.
		StateListDrawable stateListDrawable = getStateListDrawable(context, json);
		if (stateListDrawable != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				textView.setBackground(stateListDrawable);
			else
				textView.setBackgroundColor(Color.parseColor((String) json.get("background")));
		}
	}	

	/**
	 * Styles a text view placed in a LinearLayout. Beyond the RelativeLayout overload, it maps
	 * "gravity", may swap the text color for a state list, and brings the view to the front.
	 */
	public static void setTextViewStyle(Context context, TextView textView,
			LinearLayout.LayoutParams textParams,
			Map<String, Object> json) {
		if (json == null)
			return;
		
		if (json.containsKey("visibility") && (Boolean) json.get("visibility") == false) {
			textView.setVisibility(View.GONE);
			return;
		}
		
		LinearLayout.LayoutParams params = textParams;
		
		setLinearLayoutParams(context, params, json);
		
		int[] paddings = getPaddings(context, json);
		textView.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
		
		try { textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(((String) json.get("textSize")).replaceAll("sp", ""))); }
		catch (Exception e) { textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10); }

		try { textView.setTextColor(Color.parseColor((String) json.get("textColor"))); }
		catch (Exception e) {  }
		
		try {
			String styleValue = (String) json.get("textStyle");
			if (styleValue.equalsIgnoreCase("bold"))
				textView.setTypeface(null, Typeface.BOLD);
			else if (styleValue.equalsIgnoreCase("normal"))
				textView.setTypeface(null, Typeface.NORMAL);
		} catch (Exception e) { }
		
		try {
			if (((String) json.get("ellipsize")).equalsIgnoreCase("end"))
				textView.setEllipsize(TruncateAt.END);
		} catch (Exception e) {  }		

		try {
			int value = (Integer) json.get("maxLines");
			if (value > 0)
				textView.setMaxLines(value);			
		} catch (Exception e) { }
		
		try {
			String gravity = (String) json.get("gravity");
			// "left" and "right" also center vertically. The two combined forms match only when
			// written exactly with " | " between the names, and any unmatched value keeps the
			// current gravity.
			if (gravity.equalsIgnoreCase("left"))
				textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			else if (gravity.equalsIgnoreCase("right"))
				textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			else if (gravity.equalsIgnoreCase("center"))
				textView.setGravity(Gravity.CENTER);
			else if (gravity.equalsIgnoreCase("center_vertical"))
				textView.setGravity(Gravity.CENTER_VERTICAL);
			else if (gravity.equalsIgnoreCase("center_horizontal"))
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
			else if (gravity.equalsIgnoreCase("center_vertical | center_horizontal"))
				textView.setGravity(Gravity.CENTER);
			else if (gravity.equalsIgnoreCase("center_horizontal | center_vertical"))
				textView.setGravity(Gravity.CENTER);
		} catch (Exception e) { }
		
		StateListDrawable stateListDrawable = getStateListDrawable(context, json);
		if (stateListDrawable != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				textView.setBackground(stateListDrawable);
			else {
				// Guarded because the drawable can be non-null only if "background" was present,
				// but the key is read again here.
				String background = (String) json.get("background");
				if (background != null)
					textView.setBackgroundColor(Color.parseColor(background));
			}
		}	

		// The list is non-null only when both "textColor" and "activatedTextColor" parse, and then
		// it replaces the color set above. Below API 16 it is built but not applied, so the plain
		// color from above stays. When the list is null, "textColor" is applied a second time.
		ColorStateList colorStateList = getColorStateList(context, json);
		if (colorStateList != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				textView.setTextColor(colorStateList);
		} else {
			try { textView.setTextColor(Color.parseColor((String) json.get("textColor"))); }
			catch (Exception e) { }
		}	
		// Moves the view to the end of its parent's child order, so it draws over its siblings.
		textView.bringToFront();
	}	

	/**
	 * Styles a button in a LinearLayout, using the same steps in the same order as the
	 * LinearLayout text view overload.
	 */
	public static void setButtonStyle(Context context, Button button,
			LinearLayout.LayoutParams buttonParams,
			Map<String, Object> json) {
		if (json == null)
			return;
		if (json.containsKey("visibility") && (Boolean) json.get("visibility") == false) {
			button.setVisibility(View.GONE);
			return;
		}
		
		LinearLayout.LayoutParams params = buttonParams;
		
		setLinearLayoutParams(context, params, json);
		
		int[] paddings = getPaddings(context, json);
		button.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
		
		try { button.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(((String) json.get("textSize")).replaceAll("sp", ""))); }
		catch (Exception e) { button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10); }

		try { button.setTextColor(Color.parseColor((String) json.get("textColor"))); }
		catch (Exception e) {  }
		
		try {
			String styleValue = (String) json.get("textStyle");
			if (styleValue.equalsIgnoreCase("bold"))
				button.setTypeface(null, Typeface.BOLD);
			else if (styleValue.equalsIgnoreCase("normal"))
				button.setTypeface(null, Typeface.NORMAL);
		} catch (Exception e) { }
		
		try {
			if (((String) json.get("ellipsize")).equalsIgnoreCase("end"))
				button.setEllipsize(TruncateAt.END);
		} catch (Exception e) {  }		

		try {
			int value = (Integer) json.get("maxLines");
			if (value > 0)
				button.setMaxLines(value);			
		} catch (Exception e) { }
		
		try {
			String gravity = (String) json.get("gravity");
			if (gravity.equalsIgnoreCase("left"))
				button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			else if (gravity.equalsIgnoreCase("right"))
				button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			else if (gravity.equalsIgnoreCase("center"))
				button.setGravity(Gravity.CENTER);
			else if (gravity.equalsIgnoreCase("center_vertical"))
				button.setGravity(Gravity.CENTER_VERTICAL);
			else if (gravity.equalsIgnoreCase("center_horizontal"))
				button.setGravity(Gravity.CENTER_HORIZONTAL);
			else if (gravity.equalsIgnoreCase("center_vertical | center_horizontal"))
				button.setGravity(Gravity.CENTER);
			else if (gravity.equalsIgnoreCase("center_horizontal | center_vertical"))
				button.setGravity(Gravity.CENTER);
		} catch (Exception e) { }
		
		StateListDrawable stateListDrawable = getStateListDrawable(context, json);
		if (stateListDrawable != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				button.setBackground(stateListDrawable);
			else
				button.setBackgroundColor(Color.parseColor((String) json.get("background")));
		}	
		
		ColorStateList colorStateList = getColorStateList(context, json);
		if (colorStateList != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				button.setTextColor(colorStateList);
		} else {
			try { button.setTextColor(Color.parseColor((String) json.get("textColor"))); }
			catch (Exception e) { }
		}
		
		button.bringToFront();
	}
	
	/**
	 * Styles an ImageView and loads its image with Picasso. A null or blank iconUrl shows the
	 * default channel logo. The "shape" key and the pixel width and height decide whether Picasso
	 * crops to a circle and resizes.
	 */
	public static void setIconStyle(Context context, ImageView iconView,
			LinearLayout.LayoutParams iconParams,
			Map<String, Object> json, String iconUrl) {
		if (json == null)
			return;
		if (json.containsKey("visibility") && (Boolean) json.get("visibility") == false) {
			iconView.setVisibility(View.GONE);
			return;
		}
		
		LinearLayout.LayoutParams params = iconParams;
		setLinearLayoutParams(context, params, json);
		
		int[] paddings = getPaddings(context, json);
		iconView.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
		
		// "shape" is read only when an icon URL is given, and only "circle" (ignoring case)
		// changes the result.
		String shape = null;
		if (json.containsKey("shape"))
			shape = (String) json.get("shape");
		
		int width = 0;
		// A "width" or "height" that is not a dp number, such as "match_parent", leaves that side
		// 0 here. Both must be above zero before Picasso resizes.
		if (json.containsKey("width"))
			try { width = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("width")).replaceAll("dp", ""))); }
			catch (Exception e) { }
		int height = 0;
		if (json.containsKey("height"))
			try { height = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("height")).replaceAll("dp", ""))); }
			catch (Exception e) { }

		// trim makes a URL of only spaces count as blank, so it also shows the default logo.
		if (iconUrl == null || iconUrl.trim().equals("")) {
			// No icon URL: show the default logo, always cropped to a circle
			if (width > 0 && height > 0) {
				Picasso.with(context)
						.load(R.drawable.ic_channel_logo_default)
						.resize(width, height)
						.transform(new CircleTransformation()).into(iconView);
			} else {
				Picasso.with(context)
						.load(R.drawable.ic_channel_logo_default)
						.transform(new CircleTransformation()).into(iconView);
			}
		} else {
			// Calling equalsIgnoreCase on the literal keeps a null shape from throwing; null falls
			// to the non-circle branch.
			if ("circle".equalsIgnoreCase(shape)) {
				if (width > 0 && height > 0) {
					// error() makes Picasso show the default logo if loading the URL fails.
					Picasso.with(context).load(iconUrl).transform(new CircleTransformation()).resize(width, height).error(R.drawable.ic_channel_logo_default).into(iconView);
				} else {
					Picasso.with(context).load(iconUrl).transform(new CircleTransformation()).error(R.drawable.ic_channel_logo_default).into(iconView);
				}

			} else {
				if (width > 0 && height > 0) {
					Picasso.with(context).load(iconUrl).resize(width, height).error(R.drawable.ic_channel_logo_default).into(iconView);
				} else {
					Picasso.with(context).load(iconUrl).error(R.drawable.ic_channel_logo_default).into(iconView);
				}
			}
		}
		
		iconView.bringToFront();
	}	

	/**
	 * Builds a background from "background", with an optional border from "borderColor" and an
	 * optional pressed look from "activatedBackground". It returns null when "background" is
	 * absent or when any color fails to parse. The corner radius defaults to 0. The stroke
	 * defaults to 2, passed to setStroke as raw pixels, while a "stroke" key such as "1dp" goes
	 * through AndroidUtil.convertDpToPixel.
	 */
	public static StateListDrawable getStateListDrawable(Context context, Map<String, Object> json) {
		String borderColor = (String) json.get("borderColor");
		String background = (String) json.get("background");
		String activatedBackground = (String) json.get("activatedBackground");
		
		int cornerRadius = 0;
		try {
			cornerRadius = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("cornerRadius")).replaceAll("dp", "")));
		} catch (Exception e) { }
		
		int stroke = 2;
		try {
			stroke = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("stroke")).replaceAll("dp", "")));
		} catch (Exception e) { }
		
		StateListDrawable stateListDrawable = null;
		
		try {
			if (background != null) {
				stateListDrawable = new StateListDrawable();
				GradientDrawable gradientDrawable = new GradientDrawable();
				gradientDrawable.setCornerRadius(cornerRadius);
				if (background != null) 
					gradientDrawable.setColor(Color.parseColor(background));
				if (borderColor != null) 
					gradientDrawable.setStroke(stroke, Color.parseColor(borderColor));
									
				// The pressed layer copies the corner radius and border of the normal layer and
				// differs only in fill color.
				if (activatedBackground != null) {
					GradientDrawable activatedGradientDrawable = new GradientDrawable();
					activatedGradientDrawable.setCornerRadius(cornerRadius);
					if (activatedBackground != null) 
						activatedGradientDrawable.setColor(Color.parseColor(activatedBackground));
					if (borderColor != null) 
						activatedGradientDrawable.setStroke(stroke, Color.parseColor(borderColor));
					
					// The pressed state must be added before the empty state set, because
					// StateListDrawable uses the first entry that matches and an empty array
					// matches every state. In the reverse order the pressed look would never show.
					stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, activatedGradientDrawable);
				}
				stateListDrawable.addState(new int[0], gradientDrawable);
			}
		} catch (Exception e) { 
			return null;
		}
		return stateListDrawable;
	}
	
	/**
	 * Returns null unless both "textColor" and "activatedTextColor" parse, since Color.parseColor
	 * throws on null or bad input and the catch leaves the result null. Callers then fall back to
	 * the plain "textColor".
	 */
	public static ColorStateList getColorStateList(Context context, Map<String, Object> json) {
		ColorStateList colorStateList = null;
		
		try {
			String textColor =  (String) json.get("textColor");
			String activatedTextColor =  (String) json.get("activatedTextColor");

			// ColorStateList takes the first row that matches. A pressed or selected view that is
			// not activated still gets the activated color because its row comes before the "not
			// activated" row. Each of the first three rows uses "activatedTextColor".
			final int[][] states = new int[][] {
				    new int[] { android.R.attr.state_activated},  // activated
				    new int[] { android.R.attr.state_pressed},  // pressed
				    new int[] { android.R.attr.state_selected}, // selected
				    new int[] {-android.R.attr.state_activated}, // not activated
			};
			final int[] colors = new int[] {
				    Color.parseColor(activatedTextColor),
				    Color.parseColor(activatedTextColor),
				    Color.parseColor(activatedTextColor),
				    Color.parseColor(textColor)
			};

			colorStateList = new ColorStateList(states, colors) ;
		
		} catch (Exception e) { }
		
		return colorStateList;
	}

	
	/**
	 * Sets up a LinearLayout placed in a RelativeLayout: orientation, relative rules and sizes,
	 * padding and a plain background color.
	 */
	public static void setLinearLayout(Context context, LinearLayout layout, RelativeLayout.LayoutParams params,
										Map<String, Object> json) {
		if (json == null)
			return;
		
		// Vertical is set first, so a missing or unrecognized "orientation" always ends up
		// vertical, even if the layout was horizontal before.
		layout.setOrientation(LinearLayout.VERTICAL);		
		if (json.containsKey("orientation")) {
			// "orientation" must be a String; another type throws ClassCastException outside any
			// try.
			String orientation = (String) json.get("orientation");
			if (orientation.equalsIgnoreCase("horizontal"))
				layout.setOrientation(LinearLayout.HORIZONTAL);
			else if (orientation.equalsIgnoreCase("vertical"))
				layout.setOrientation(LinearLayout.VERTICAL);
		}
		
		setRelativeLayoutParams(context, params, json);
		
		int[] paddings = getPaddings(context, json);
		layout.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
		
		try { layout.setBackgroundColor(Color.parseColor((String) json.get("background"))); }
		catch (Exception e) { } 
	}
	
	/**
	 * Each rule is added only when its key holds true, and a false value does not remove a rule
	 * already on the params. Calling this again on reused params therefore keeps adding rules.
	 * Each key must hold a Boolean, since the cast is not inside a try.
	 */
	public static void setRelativeLayoutParams(Context context, RelativeLayout.LayoutParams params, Map<String, Object> json) {
		if (json.containsKey("alignParentTop") && (Boolean) json.get("alignParentTop") == true)
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		
		if (json.containsKey("alignParentBottom") && (Boolean) json.get("alignParentBottom") == true)
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		
		if (json.containsKey("alignParentLeft") && (Boolean) json.get("alignParentLeft") == true)
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		
		if (json.containsKey("alignParentRight") && (Boolean) json.get("alignParentRight") == true)
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		if (json.containsKey("centerHorizontal") && (Boolean) json.get("centerHorizontal") == true)
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		
		if (json.containsKey("centerVertical") && (Boolean) json.get("centerVertical") == true)
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);	
	
		
		// Each margin is stripped of "dp" and parsed as a float, so "8dp" becomes 8.0 before
		// AndroidUtil.convertDpToPixel. A missing side keeps its current margin.
		try { params.leftMargin = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("marginLeft")).replaceAll("dp", ""))); }
		catch (Exception e) {  }
		try { params.topMargin = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("marginTop")).replaceAll("dp", ""))); }
		catch (Exception e) {  }
		try { params.rightMargin = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("marginRight")).replaceAll("dp", ""))); }
		catch (Exception e) { }
		try { params.bottomMargin = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("marginBottom")).replaceAll("dp", ""))); } 
		catch (Exception e) { }
	
		// "match_parent" and "wrap_content" map to the LayoutParams constants. Any other value is
		// read as a dp number, so "48dp" becomes 48.0 before conversion. A missing or unparsable
		// width leaves params.width unchanged.
		try {
			String width = (String) json.get("width");
			if (width.equalsIgnoreCase("match_parent"))
				params.width = LayoutParams.MATCH_PARENT;
			else if (width.equalsIgnoreCase("wrap_content"))
				params.width = LayoutParams.WRAP_CONTENT;
			else 
				params.width = AndroidUtil.convertDpToPixel(context, Float.parseFloat(width.replaceAll("dp", "")));
		} catch (Exception e) { }
		
		try {
			String height = (String) json.get("height");
			if (height.equalsIgnoreCase("match_parent"))
				params.height = LayoutParams.MATCH_PARENT;
			else if (height.equalsIgnoreCase("wrap_content"))
				params.height = LayoutParams.WRAP_CONTENT;
			else 
				params.height = AndroidUtil.convertDpToPixel(context, Float.parseFloat(height.replaceAll("dp", "")));
		} catch (Exception e) { }
	}

	/**
	 * Sets margins, width, height and weight on LinearLayout params with the same parsing as
	 * setRelativeLayoutParams, but adds no alignment rules.
	 */
	public static void setLinearLayoutParams(Context context, LinearLayout.LayoutParams params, Map<String, Object> json) {
		
		try { params.leftMargin = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("marginLeft")).replaceAll("dp", ""))); }
		catch (Exception e) {  }
		try { params.topMargin = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("marginTop")).replaceAll("dp", ""))); }
		catch (Exception e) {  }
		try { params.rightMargin = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("marginRight")).replaceAll("dp", ""))); }
		catch (Exception e) { }
		try { params.bottomMargin = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("marginBottom")).replaceAll("dp", ""))); } 
		catch (Exception e) { }
	
		try {
			String width = (String) json.get("width");
			if (width.equalsIgnoreCase("match_parent"))
				params.width = LayoutParams.MATCH_PARENT;
			else if (width.equalsIgnoreCase("wrap_content"))
				params.width = LayoutParams.WRAP_CONTENT;
			else 
				params.width = AndroidUtil.convertDpToPixel(context, Float.parseFloat(width.replaceAll("dp", "")));
		} catch (Exception e) { }
		
		try {
			String height = (String) json.get("height");
			if (height.equalsIgnoreCase("match_parent"))
				params.height = LayoutParams.MATCH_PARENT;
			else if (height.equalsIgnoreCase("wrap_content"))
				params.height = LayoutParams.WRAP_CONTENT;
			else 
				params.height = AndroidUtil.convertDpToPixel(context, Float.parseFloat(height.replaceAll("dp", "")));
		} catch (Exception e) { }
	
		try {
			// Only an Integer weight is used. A fractional weight stored as another number type
			// throws ClassCastException and is ignored, and a missing key leaves the weight
			// unchanged.
			Integer weight = (Integer) json.get("weight");
			if (weight != null)
				params.weight = weight.intValue();
		} catch (Exception e) { 
		}
	}
	
	/**
	 * Returns pixel paddings in the order left, top, right, bottom to match View.setPadding. A
	 * missing or unparsable side stays 0, so callers that apply the array reset that side's
	 * padding to 0.
	 */
	public static int[] getPaddings(Context context, Map<String, Object> json) {
		int[] paddings = new int[4];
		
		try { paddings[0] = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("paddingLeft")).replaceAll("dp", ""))); }
		catch (Exception e) {  }
		try { paddings[1] = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("paddingTop")).replaceAll("dp", ""))); }
		catch (Exception e) {  }
		try { paddings[2] = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("paddingRight")).replaceAll("dp", ""))); }
		catch (Exception e) { }
		try { paddings[3] = AndroidUtil.convertDpToPixel(context, Float.parseFloat(((String) json.get("paddingBottom")).replaceAll("dp", ""))); } 
		catch (Exception e) { }
		
		return paddings;
	}
	
	/**
	 * Returns the entry for localeCode if the key exists, otherwise the "default" entry, otherwise
	 * null. A key present with a null value returns null without trying "default", because only
	 * containsKey is checked.
	 */
	public static String getLocalizedText(Context context, String localeCode, Map<String, Object> json) {
		String localizedText = null;
		if (json == null)
			return localizedText;
		
		if (json.containsKey(localeCode))
			localizedText = (String) json.get(localeCode);
		else if (json.containsKey("default"))
			localizedText = (String) json.get("default");
		
		return localizedText;
	}
}
