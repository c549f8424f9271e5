/*
 * Two callbacks, onSelect and onDeselect, each taking one int position.
 */
package com.android.mp3cutter.callback;

public interface PositionListener {
    void onDeselect(int position);

    void onSelect(int position);
}
