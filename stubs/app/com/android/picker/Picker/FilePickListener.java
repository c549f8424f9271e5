/*
 * Stand-in for the FilePickListener of the file picker library the app was built with, which no
 * registry here serves. PickerActivity calls onFilePicked with the full path of the tapped file.
 */
package com.android.picker.Picker;

public abstract class FilePickListener {
    public void onFilePicked(String path) {
    }
}
