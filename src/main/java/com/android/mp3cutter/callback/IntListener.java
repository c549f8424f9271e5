package com.android.mp3cutter.callback;

public interface IntListener {
    /**
     * Receives a single int value, a row position.
     */
    void onInt(int position);
}
