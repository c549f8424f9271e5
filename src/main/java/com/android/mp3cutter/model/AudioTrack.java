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

    private String path, title,album;

    private String uniqueKey;

    private boolean checked;

    private String thumbnailPath;

    private boolean selected;

    private int position;

    private long startTime;

    private long endTime;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Two tracks with the same uniqueKey share Glide disk-cache entries. The key is hashed as
        // UTF-8 via Key.CHARSET.
        messageDigest.update(getUniqueKey().getBytes(CHARSET));
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A linear scan by uniqueKey that matches the equals rule. An empty list gives false.
     */
    public boolean containsTrack(ArrayList<AudioTrack> audioTracks) {
        for (int i = 0; i < audioTracks.size(); i++) {
            if (getUniqueKey().equals(audioTracks.get(i).getUniqueKey())) {
                return true;
            }
        }
        return false;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setPath(String path) {
        this.path = path;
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

    public String getPath() {
        return path;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AudioTrack)) {
            return false;
        }
        AudioTrack other = (AudioTrack) object;
        return getUniqueKey().equals(other.getUniqueKey());
    }

    @Override
    public int hashCode() {
        return getUniqueKey().hashCode();
    }

    public String getAlbum() {
        return album;
    }

    public boolean isChecked() {
        return checked;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
