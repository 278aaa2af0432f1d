package com.torvodor.reader.lib.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Preference row that shows an icon beside its title, e.g. the user's profile picture; the
 * platform layout's icon view takes whatever setIcon gives it.
 */
public class IconPreference extends Preference {

    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
