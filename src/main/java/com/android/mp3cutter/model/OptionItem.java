/*
 * Holds a label and an icon resource id, set once in the constructor and only read through the
 * getters.
 */
package com.android.mp3cutter.model;

/**
 * One row of an options list: a label and the icon shown beside it.
 */
public class OptionItem {

    private String label;
    private int iconRes;

    public OptionItem(String label, int iconRes) {
        this.label = label;
        this.iconRes = iconRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getLabel() {
        return label;
    }
}
