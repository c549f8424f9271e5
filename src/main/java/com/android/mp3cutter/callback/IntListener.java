package com.android.mp3cutter.callback;

public interface IntListener {
    /**
     * Receives a single int value, named as a rate.
     */
    void onInt(int rate);
}
