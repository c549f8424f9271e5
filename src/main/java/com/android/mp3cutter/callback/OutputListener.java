package com.android.mp3cutter.callback;

import com.android.mp3cutter.model.TrackTag;

public interface OutputListener {
    /**
     * Receives a TrackTag with an accompanying string value.
     */
    void onOutput(TrackTag trackTag, String str);
}
