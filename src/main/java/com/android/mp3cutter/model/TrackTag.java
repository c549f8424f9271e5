package com.android.mp3cutter.model;

import java.io.Serializable;

/**
 * A plain serializable holder. Its fields are public, so they can be read and written without the
 * accessors.
 */
public class TrackTag implements Serializable {

    public String label;
    public int count;
    public String value;

    public String getLabel() {
        return label;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
