package com.android.mp3cutter.callback;

import com.android.mp3cutter.model.TrackTag;

public interface OutputListener {
    /**
     * Receives the output options and the chosen file name.
     */
    void onOutput(TrackTag trackTag, String fileName);
}
