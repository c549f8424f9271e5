/*
 * Serializable value of a name, bitrate and extension; the fields are public and also exposed
 * through plain getters and setters, none of which check their input.
 */
package com.android.mp3cutter.model;

import java.io.Serializable;

public class TrackTag implements Serializable {

    public String name;
    public int bitrate;
    public String extension;

    public String getName() {
        return name;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
