/*
 * Value holder for one settings menu entry: icon and tint resource ids, title text, navigation
 * destination id and optional navigation arguments, all set in the constructor and only read back.
 */
package com.braredex.client.settings.fragment;

import android.os.Bundle;

public class SettingItem {

    Integer iconId;
    String title;
    /**
     * Navigation destination id; SettingsFragment shows a not-available toast instead of
     * navigating when it is null.
     */
    Integer fragment;
    Integer iconColor;
    boolean padding;
    Bundle bundle;

    public SettingItem(Integer iconId, String title, int fragment) {
        this(iconId, title, fragment, null, false, null);
    }

    public SettingItem(Integer iconId, String title, Integer fragment, Integer iconColor, boolean padding, Bundle bundle) {
        this.iconId = iconId;
        this.title = title;
        this.fragment = fragment;
        this.iconColor = iconColor;
        this.padding = padding;
        this.bundle = bundle;
    }

    public Integer getIconId() {
        return iconId;
    }

    public String getTitle() {
        return title;
    }

    public Integer getFragment() {
        return fragment;
    }

    public Integer getIconColor() {
        return iconColor;
    }

    public boolean isPadding() {
        return padding;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
