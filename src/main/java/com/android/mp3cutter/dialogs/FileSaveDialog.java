/*
 * Asks for a name and a file type before a cut is saved. The name field starts as the given name
 * plus " Cut " and a timestamp, and the radio group keeps fileType in step with the checked
 * button. OK passes the name and the type's index to the NamedIntListener set by setSaveListener,
 * then closes the dialog. An empty name keeps the dialog open and shows a toast instead.
 */
package com.android.mp3cutter.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mp3cutter.R;
import com.android.mp3cutter.callback.NamedIntListener;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 保存文件对话框
 */
public class FileSaveDialog extends Dialog {

    private EditText fileNameEdit;
    private String fileType;
    /**
     * No-op default so OK works even when setSaveListener was never called.
     */
    private NamedIntListener saveListener = new NamedIntListener() {
        @Override
        public void onNamedInt(String name, int index) {

        }
    };

    public FileSaveDialog(Context context, Resources resources, String fileName) {
        super(context);
        // Window features must be requested before setContentView, hence this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_save);
        Rect displayRect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRect);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setTitle(resources.getString(R.string.file_save_title));
        fileNameEdit = (EditText) findViewById(R.id.filename);
        fileNameEdit.requestFocus(View.FOCUS_LEFT);
        // The timestamp is the current time as yyyyMMdd_HHmmss, so repeated cuts of one file get
        // distinct default names unless they are made within the same second.
        fileNameEdit.setText(fileName + " Cut " + new SimpleDateFormat
                ("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis())));
        // Ringtone stays the type until another radio button is checked, since the listener fires
        // only on changes.
        fileType = "Ringtone";
        RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbMusic) {
                    fileType = "Music";
                } else if (checkedId == R.id.rbAlarm) {
                    fileType = "Alarm";
                } else if (checkedId == R.id.rbNotification) {
                    fileType = "Notification";
                } else if (checkedId == R.id.rbRingtone) {
                    fileType = "Ringtone";
                }
            }
        });
        ((TextView)findViewById(R.id.okText)).setOnClickListener(okClickListener);
        ((TextView)findViewById(R.id.cancelText)).setOnClickListener(cancelClickListener);
        fileNameEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Flags the field as soon as it is emptied; OK checks for emptiness again on its
                // own.
                if (s.length() == 0)
                    fileNameEdit.setError(context.getResources().getString(R.string.null_warning));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor attaches it.
     */
    private View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(fileNameEdit.getText().toString())) {
                saveListener.onNamedInt(fileNameEdit.getText().toString(), typeToIndex(fileType));
                dismiss();
            } else {
                Toast.makeText(
                        getContext(),
                        getContext().getResources().getString(R.string.null_string_warning),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public void setSaveListener(NamedIntListener saveListener) {
        this.saveListener = saveListener;
    }

    /**
     * Maps a type to its index: Music 0, Alarm 1, Notification 2, Ringtone 3. Any other string
     * also gives 0, and a null one makes the switch throw NullPointerException.
     */
    public static int typeToIndex(String type) {
        switch (type) {
            case "Music":
                return 0;
            case "Alarm":
                return 1;
            case "Notification":
                return 2;
            case "Ringtone":
                return 3;
        }
        //default
        return 0;
    }

}
