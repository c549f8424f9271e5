/*
 * Callback that passes a position together with a checked boolean.
 */
package com.android.mp3cutter.callback;

public interface ToggleListener {
    void onToggle(int position, boolean checked);
}
