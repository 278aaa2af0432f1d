package com.torvodor.reader.lib.model;

/**
 * A row of the navigation drawer: a drawable resource id and a title.
 */
public class NavigationDrawerItem {

    private final int icon;

    private final String title;

    public NavigationDrawerItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
