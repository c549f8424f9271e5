/*
 * Stand-in for the PickerCallback (folder pick) of the file picker library the app was built with,
 * which no registry here serves. PickerActivity calls onPicked with the chosen folder as a one-item
 * list of its full path, and its file Uri.
 */
package com.android.picker.Picker.activities;

import android.net.Uri;

import java.util.List;

public abstract class PickerCallback {
    public void onPicked(List<String> paths, Uri uri) {
    }
}
