/*
 * Single-method callback that passes one String, named path, to onString.
 */
package com.android.mp3cutter.callback;

public interface StringListener {
    void onString(String path);
}
