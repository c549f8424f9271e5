/*
 * Edits three AppPreferences values, language_pre, default_folder_pre and sdcard_pre, and saves
 * each change as soon as it is made. onCreate wires the language spinner, initialises
 * AppPreferences, and loads the stored values into the controls. It then attaches listeners for
 * the folder picker, the SD card box and the reset text. getExternalSdCardPath decides whether the
 * SD card option is shown at all; when it returns null, the option is hidden and its value is
 * forced off. Every close plays a slide animation through the overridden finish.
 */
package com.android.mp3cutter.activities;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.mp3cutter.AppPreferences;
import com.android.mp3cutter.MediaUtils;
import com.android.mp3cutter.R;
import com.android.picker.Picker.activities.OpenPicker;
import com.android.picker.Picker.activities.PickerCallback;

import java.io.File;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    // Returns the root of a removable SD card, or null if none is found.
    public String getExternalSdCardPath() {
        // From API 23, the /storage listing decides, as in MediaUtils; without a card, null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return MediaUtils.getSdCardPath(this);
        }
        // Before API 23, the app-specific external dirs are listed. The primary dir lies under the
        // external storage root, so a single entry means there is no card and the method returns
        // null.
        File externalStorage = Environment.getExternalStorageDirectory();
        File[] storage = ContextCompat.getExternalFilesDirs(this, null);
        if (storage.length > 1) {
            for (File file : storage) {
                // The first non-null dir that is not under the primary root is taken as the card,
                // and its first two path segments form the root. For example,
                // /storage/sdcard1/Android/data/app/files splits into "", storage, sdcard1 and so
                // on, which yields /storage/sdcard1. The first element is empty because the path
                // starts with a slash.
                if (file != null && !file.getAbsolutePath().contains(externalStorage.getAbsolutePath())) {
                    String[] split = file.getAbsolutePath().split("/");
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("/");
                    stringBuilder.append(split[1]);
                    stringBuilder.append("/");
                    stringBuilder.append(split[2]);
                    return stringBuilder.toString();
                }
            }
        }
        return null;
    }

    /**
     * Every close, back included, gets the slide transition, applied right after super.finish as
     * the transition call requires.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @SuppressLint({"ResourceAsColor"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final TextView defaultFolderPre = (TextView) findViewById(R.id.etFolder);
        final CheckBox sdCardPre = (CheckBox) findViewById(R.id.cbSDCard);
        final Spinner languagePre = (Spinner) findViewById(R.id.tvLanguage);
        // Spinner order matters: position 0 maps to en and every other position to vi, both in the
        // listener and in the initial selection below.
        languagePre.setAdapter(new ArrayAdapter(this, R.layout.spinner_style, getResources().getStringArray(R.array.languageArr)));
        languagePre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0) {
                    AppPreferences.INSTANCE.putString("language_pre", "en");
                } else {
                    AppPreferences.INSTANCE.putString("language_pre", "vi");
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // init runs before the first read below. The selection listener above fires only later,
        // once the spinner is laid out, and then writes back the value that matches the selection.
        AppPreferences.INSTANCE.init(this);
        String languageStr = AppPreferences.INSTANCE.getString("language_pre", "en");
        // The folder defaults to the external storage root when none has been saved.
        String folderStr = AppPreferences.INSTANCE.getString("default_folder_pre", Environment.getExternalStorageDirectory().getAbsolutePath());
        // Any stored language other than en selects position 1.
        if (languageStr.equals("en")) {
            languagePre.setSelection(0);
        } else {
            languagePre.setSelection(1);
        }
        defaultFolderPre.setText(folderStr);
        findViewById(R.id.language).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                languagePre.performClick();
            }
        });
        // Reacts to touch events rather than clicks; returning false leaves the event unconsumed.
        findViewById(R.id.ivBack).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                SettingsActivity.this.onBackPressed();
                return false;
            }
        });
        findViewById(R.id.folder).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The picker starts from the current folder text; the first picked path is shown
                // and saved at once.
                OpenPicker.open(SettingsActivity.this.getBaseContext(), defaultFolderPre.getText().toString(), new PickerCallback() {
                    @Override
                    public void onPicked(List<String> list, Uri uri) {
                        super.onPicked(list, uri);
                        defaultFolderPre.setText(list.get(0));
                        AppPreferences.INSTANCE.putString("default_folder_pre", list.get(0));
                    }
                });
            }
        });
        String pathSDCard = getExternalSdCardPath();
        // Defaults to true when nothing has been stored yet.
        boolean sdCardPreBoolean = AppPreferences.INSTANCE.getBoolean("sdcard_pre", true);
        // Without a card, sdcard_pre is forced to false so an earlier true is not kept.
        if (pathSDCard == null) {
            sdCardPre.setEnabled(false);
            findViewById(R.id.useSDCard).setVisibility(View.GONE);
            AppPreferences.INSTANCE.putBoolean("sdcard_pre", false);
        } else {
            sdCardPre.setEnabled(true);
            findViewById(R.id.useSDCard).setVisibility(View.VISIBLE);
            // With a card present, the stored choice is shown and written back, so the key exists
            // once this screen has opened. setChecked runs before the listener below is attached,
            // so it triggers no write of its own.
            if (sdCardPreBoolean) {
                sdCardPre.setChecked(true);
                AppPreferences.INSTANCE.putBoolean("sdcard_pre", true);
            } else {
                sdCardPre.setChecked(false);
                AppPreferences.INSTANCE.putBoolean("sdcard_pre", false);
            }
        }
        sdCardPre.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each toggle is saved right away.
                if (isChecked) {
                    AppPreferences.INSTANCE.putBoolean("sdcard_pre", true);
                } else {
                    AppPreferences.INSTANCE.putBoolean("sdcard_pre", false);
                }
            }
        });
        // Reset restores en and the storage root. It sets sdcard_pre to true only when a card is
        // present; without a card, the value forced to false above is left alone. The setChecked
        // call also fires the listener, which writes true again.
        findViewById(R.id.tvDefault).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppPreferences.INSTANCE.putString("language_pre", "en");
                AppPreferences.INSTANCE.putString("default_folder_pre", Environment.getExternalStorageDirectory().getAbsolutePath());
                defaultFolderPre.setText(Environment.getExternalStorageDirectory().getAbsolutePath());
                languagePre.setSelection(0);
                if (SettingsActivity.this.getExternalSdCardPath() != null) {
                    sdCardPre.setChecked(true);
                    AppPreferences.INSTANCE.putBoolean("sdcard_pre", true);
                }
            }
        });
    }
}
