/*
 * Holds metadata for one audio file: names, duration as text, type, date, size, a color and two
 * independent flags, checked and selected, which nothing here links. It serves as a Glide Key by
 * feeding uniqueKey into the disk-cache digest, and is Serializable so it can be stored in a
 * Bundle or Intent extra.
 */
package com.android.mp3cutter.model;

import com.bumptech.glide.load.Key;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Identity is uniqueKey alone: equals, hashCode, containsTrack and the Glide cache key all use it.
 * uniqueKey must be set before any of them is called, or they throw NullPointerException.
 */
public class AudioTrack implements Key, Serializable {

    private String displayName, title,duration;

    private String uniqueKey;

    private boolean checked;

    private String type;

    private boolean selected;

    private int color;

    private long date;

    private long size;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The digest sees only uniqueKey, encoded with Key's CHARSET, so two tracks with the same
        // key share Glide disk-cache entries even if their other fields differ.
        messageDigest.update(getUniqueKey().getBytes(CHARSET));
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Linear scan comparing uniqueKey directly rather than through equals; an empty list gives
     * false, a null element throws, and duplicates in the list make no difference.
     */
    public boolean containsTrack(ArrayList<AudioTrack> audioTracks) {
        for (int i = 0; i < audioTracks.size(); i++) {
            if (getUniqueKey().equals(audioTracks.get(i).getUniqueKey())) {
                return true;
            }
        }
        return false;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getTitle() {
        return title;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AudioTrack)) {
            return false;
        }
        AudioTrack other = (AudioTrack) object;
        // A null argument fails the instanceof test and returns false before any key is read.
        return getUniqueKey().equals(other.getUniqueKey());
    }

    @Override
    public int hashCode() {
        return getUniqueKey().hashCode();
    }

    public String getDuration() {
        return duration;
    }

    public boolean isChecked() {
        return checked;
    }

    public long getDate() {
        return date;
    }

    public long getSize() {
        return size;
    }

    public String getType() {
        return type;
    }
}
