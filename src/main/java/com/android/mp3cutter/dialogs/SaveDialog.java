/*
 * A dialog that collects an output file name, a save category, an audio format and a bitrate, then
 * passes them to a listener. The constructor builds the whole UI. It prefills the name with the
 * base name, the addition and a timestamp, and wires handlers that write into the public category
 * field and the shared outputOption tag. On OK it stores the name on outputOption and builds
 * outputPath from the category folder, the typed name and the extension. It calls saveListener and
 * dismisses only when the name is non-empty and no file already sits at that path. setSaveListener
 * must be called before OK is pressed, or the default no-op listener receives the result.
 */
package com.android.mp3cutter.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mp3cutter.R;
import com.android.mp3cutter.callback.OutputListener;
import com.android.mp3cutter.model.TrackTag;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveDialog extends Dialog {

    private EditText nameInput;
    private TextView okButton, cancelButton, formatText, bitrateText;
    /**
     * Set by the radio group to one of four strings; getCategoryDirectory maps each to a subfolder
     * and sends any unknown value to Music.
     */
    public String category = "Ringtone";//Ringtone, Music, Alarm, Notification
    public String baseName;
    /**
     * Recomputed on every OK press before validation runs, so it can hold a path even when the
     * press was rejected.
     */
    public String outputPath = "";
    /**
     * One instance is shared by the format, bitrate and OK handlers, each filling one field, and
     * that same instance is handed to the listener.
     */
    public TrackTag outputOption;
    OutputListener saveListener;

    public SaveDialog(final Context context, String baseName, String addition) {
        super(context);

        // requestWindowFeature has to run before setContentView adds content to the window.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.save_files_dialog);

        this.baseName = baseName;
        nameInput = (EditText) findViewById(R.id.tvName);
        formatText = (TextView) findViewById(R.id.tvFormat);
        bitrateText = (TextView) findViewById(R.id.tvBitrate);
        okButton = (TextView) findViewById(R.id.okText);
        cancelButton = (TextView) findViewById(R.id.cancelText);

        // A no-op default, so the OK handler has an object to call even if setSaveListener is
        // never used.
        saveListener = new OutputListener() {
            @Override
            public void onOutput(TrackTag tags, String filename) {

            }
        };

        outputOption = new TrackTag();

        Rect displayRectangle = new Rect();

        Window window = getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // Stretches the dialog to full width while its height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The pattern yyyyMMdd_HHmmss gives eight date digits, an underscore and six time digits,
        // so baseName "song" and addition "cut" give "song cut " followed by that stamp.
        nameInput.setText(baseName + " " + addition + " " + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis())));

        RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
        // Any id that is not Music, Alarm or Notification, the Ringtone button included, falls
        // back to Ringtone.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbMusic) {
                    category = "Music";
                } else if (checkedId == R.id.rbAlarm) {
                    category = "Alarm";
                } else if (checkedId == R.id.rbNotification) {
                    category = "Notification";
                } else {
                    category = "Ringtone";
                }
            }
        });

        formatText.setText("MP3");
        // The extension keeps its leading dot, because the OK handler appends it
        // directly to the typed name.
        outputOption.setExtension(".mp3");

        // Each menu choice sets the label and the extension together, so the format shown always
        // matches the extension that OK appends.
        formatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();
                Menu menu = popup.getMenu();
                inflater.inflate(R.menu.format_menu, menu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.mni_mp3) {
                            formatText.setText("MP3");
                            outputOption.setExtension(".mp3");
                        } else if (item.getItemId() == R.id.mni_m4a) {
                            formatText.setText("M4A");
                            outputOption.setExtension(".m4a");
                        } else if (item.getItemId() == R.id.mni_aac) {
                            formatText.setText("AAC");
                            outputOption.setExtension(".aac");
                        } else if (item.getItemId() == R.id.mni_wav) {
                            formatText.setText("WAV");
                            outputOption.setExtension(".wav");
                        } else if (item.getItemId() == R.id.mni_flac) {
                            formatText.setText("FLAC");
                            outputOption.setExtension(".flac");
                        } else {
                            return false;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });

        bitrateText.setText("320k");
        // The bitrate is kept in step with its label in every branch below.
        outputOption.setBitrate(320);

        // The label is copied from the chosen menu item's title, while the numeric bitrate is
        // fixed per branch, so the two stay paired only through these ids.
        bitrateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();
                Menu menu = popup.getMenu();
                inflater.inflate(R.menu.bitrate_menu, menu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.mni_16) {
                            bitrateText.setText(item.getTitle());
                            outputOption.setBitrate(16);
                        } else if (item.getItemId() == R.id.mni_64) {
                            bitrateText.setText(item.getTitle());
                            outputOption.setBitrate(64);
                        } else if (item.getItemId() == R.id.mni_128) {
                            bitrateText.setText(item.getTitle());
                            outputOption.setBitrate(128);
                        } else if (item.getItemId() == R.id.mni_320) {
                            bitrateText.setText(item.getTitle());
                            outputOption.setBitrate(320);
                        } else {
                            return false;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This only shows an error on the field; it does not stop the user, and the OK
                // handler checks for an empty name again.
                if (s.length() == 0) {
                    nameInput.setError(context.getResources().getString(R.string.null_warning));
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outputOption.setName(nameInput.getText().toString());
                // Example: category Alarm, name "a" and extension ".mp3" give the external storage
                // root followed by "/MP3 Cutter/Alarm/a.mp3". Calling getCategoryDirectory also
                // creates the folder when it is missing.
                outputPath = getCategoryDirectory(category) + "/" + nameInput.getText().toString() + outputOption.extension;
                if (nameInput.getText().toString().equals("")) {
                    Toast.makeText(context, context.getResources().getString(R.string.null_warning), Toast.LENGTH_SHORT).show();
                } else if (containsFile(getCategoryDirectory(category), outputPath)) {
                    Toast.makeText(context, context.getResources().getString(R.string.file_exist_warning), Toast.LENGTH_SHORT).show();
                } else {
                    // The name goes to the listener both as an argument and inside outputOption;
                    // format and bitrate reach it only through outputOption.
                    saveListener.onOutput(outputOption, nameInput.getText().toString());
                    dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Builds the folder under the external storage root and creates it when absent. mkdir makes
     * only the last path level, so creation relies on the "MP3 Cutter" folder already existing.
     */
    private String getCategoryDirectory(String category){
        String categoryDir = "";

        switch (category){
            case "Music":
                categoryDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3 Cutter/Music";
                break;
            case "Alarm":
                categoryDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3 Cutter/Alarm";
                break;
            case "Notification":
                categoryDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3 Cutter/Notification";
                break;
            case "Ringtone":
                categoryDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3 Cutter/Ringtone";
                break;
            default:
                categoryDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3 Cutter/Music";
                break;
        }
        if (!new File(categoryDir).exists()) {
            new File(categoryDir).mkdir();
        }
        return categoryDir;
    }

    public void setSaveListener(OutputListener saveListener) {
        this.saveListener = saveListener;
    }

    /**
     * True only when a direct child of dir has an absolute path equal to path. A missing or
     * unreadable dir yields false.
     */
    public boolean containsFile(String dir, String path) {
        File file = new File(dir);
        File[] files = null;
        if (file.listFiles() != null) {
            files = file.listFiles();
            boolean result = false;
            for (File f : files) {
                // The comparison is exact and case-sensitive, so path must be built from the
                // same absolute directory string.
                if (f.getAbsolutePath().equals(path)) {
                    result = true;
                    break;
                }
            }
            return result;

        }

        return false;
    }
}
