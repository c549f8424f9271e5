/*
 * Stand-in for the PickerListener of the file picker library the app was built with, which no
 * registry here serves. PickerActivity calls onFileSelected with the full path of the tapped file.
 */
package com.android.picker.Picker;

public abstract class PickerListener {
    public void onFileSelected(String path) {
    }
}
