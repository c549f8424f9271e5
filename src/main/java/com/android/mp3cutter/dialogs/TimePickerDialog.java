/*
 * Lets the user pick a time as hour, minute and second, each shown both in an EditText and in a
 * MaterialNumberPicker, and reports it to a TripleIntListener on OK. The public hour, minute and
 * second fields are the shared state: picker listeners write them and set the matching text, and
 * the shared text watcher parses typed text back into them and moves the pickers. Because the
 * picker listeners call setText, every picker change also passes through the watcher. Hours run 0
 * to 3 and minutes and seconds 0 to 59, with carries from seconds to minutes to hours.
 */
package com.android.mp3cutter.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.android.mp3cutter.R;
import com.android.mp3cutter.callback.TripleIntListener;
import com.github.stephenvinouze.materialnumberpickercore.MaterialNumberPicker;

public class TimePickerDialog extends Dialog {
    public int hour;
    public int minute;
    public int second;
    private EditText hourInput;
    private EditText minuteInput;
    private EditText secondInput;
    private MaterialNumberPicker secondPicker;
    private MaterialNumberPicker hourPicker;
    private MaterialNumberPicker minutePicker;
    /**
     * Starts as a no-op listener, so OK reports nothing until setTimeListener replaces it.
     */
    TripleIntListener timeListener;

    // Keeps the pickers in sync with typed values and clamps out-of-range input.
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // The text is told apart by its field. Empty text clears that field's value to 0.
            if (!charSequence.toString().equals("")) {
                // Values 0 to 59 pass here for every field; the hour field then narrows that to 0
                // to 3 below.
                if (Integer.parseInt(charSequence.toString()) <= 59 && Integer.parseInt(charSequence.toString()) >= 0) {
                    // Compares by reference with each field's Editable, the CharSequence the field
                    // hands its watchers, so the final else always means the hour field.
                    if (charSequence == secondInput.getText()) {
                        second = Integer.parseInt(charSequence.toString());
                        secondPicker.setValue(second);
                    } else if (charSequence == minuteInput.getText()) {
                        minute = Integer.parseInt(charSequence.toString());
                        minutePicker.setValue(minute);
                    } else {
                        // An hour from 4 to 59 is refused: the picker goes back to the stored hour
                        // while the text stays as typed, so typing 5 over an hour of 2 keeps hour
                        // at 2 while the field shows 5.
                        if (Integer.parseInt(charSequence.toString()) > 3) {
                            hourPicker.setValue(hour);
                            return;
                        }
                        hour = Integer.parseInt(charSequence.toString());
                        hourPicker.setValue(hour);
                    }
                } else if (charSequence == secondInput.getText()) {
                    // setText from inside the watcher re-enters it with "59", which takes the
                    // in-range branch and stores second = 59; typing 75 thus ends with second at
                    // 59.
                    secondInput.setText(String.valueOf(59));
                    secondPicker.setValue(59);
                } else if (charSequence == minuteInput.getText()) {
                    minutePicker.setValue(59);
                    minuteInput.setText(String.valueOf(59));
                } else if (charSequence == hourInput.getText()) {
                    // The hour field reaches this branch for values above 59, so typing 75 sets
                    // the text to "3", and the re-entered watcher stores hour = 3.
                    if (Integer.parseInt(charSequence.toString()) < 3) {
                        hourPicker.setValue(Integer.parseInt(charSequence.toString()));
                        hourInput.setText(String.valueOf(charSequence.toString()));
                    } else {
                        hourPicker.setValue(3);
                        hourInput.setText(String.valueOf(3));
                    }
                }

            } else {
                // Clearing a field zeroes its value; the focus listeners below then write that 0
                // back into the field when it loses focus.
                if (charSequence == secondInput.getText()) {
                    second = 0;
                } else if (charSequence == minuteInput.getText()) {
                    minute = 0;
                } else {
                    hour = 0;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Only stores the starting values; the views do not exist until onCreate copies these values
     * into the fields and pickers.
     */
    public TimePickerDialog(Context context, int hour, int minute, int second) {
        super(context);
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        timeListener = new TripleIntListener() {
            @Override
            public void onThreeInts(int hour, int minute, int second) {

            }
        };
    }

    public void setTimeListener(TripleIntListener timeListener) {
        this.timeListener = timeListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_picker_dialog);

        hourInput = (EditText) findViewById(R.id.etHour);
        minuteInput = (EditText) findViewById(R.id.etMinute);
        secondInput = (EditText) findViewById(R.id.etSecond);
        secondPicker = (MaterialNumberPicker) findViewById(R.id.pickerS);
        hourPicker = (MaterialNumberPicker) findViewById(R.id.pickerH);
        minutePicker = (MaterialNumberPicker) findViewById(R.id.pickerM);

        hourInput.setText(String.valueOf(hour));
        minuteInput.setText(String.valueOf(minute));
        secondInput.setText(String.valueOf(second));
        hourPicker.setValue(hour);
        minutePicker.setValue(minute);
        secondPicker.setValue(second);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // setText runs the watcher, which already stores newVal in hour and sets the
                // picker; the assignment below sets the same value again.
                hourInput.setText(String.valueOf(newVal));
                hour = newVal;
                Log.d("value", "picker H =" + hour);
            }
        });
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                minuteInput.setText(String.valueOf(newVal));
                minute = newVal;
                // Minutes wrapped from 59 to 0: carry into the hour, which wraps after 3.
                if (oldVal == 59 && newVal == 0) {
                    // hourPicker is not set directly; the setText call below runs the watcher,
                    // which moves the hour picker, e.g. minutes rolling over at hour 3 leave hour
                    // and picker at 0.
                    hour = (hour == 3) ? 0 : hour + 1;
                    hourInput.setText(String.valueOf(hour));
                }
                Log.d("value", "picker M =" + minute);
            }
        });
        secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                secondInput.setText(String.valueOf(newVal));
                second = newVal;
                secondPicker.setValue(newVal);
                // Seconds wrapped from 59 to 0: carry into minutes and, if needed, hours.
                if (oldVal == 59 && newVal == 0) {
                    // Example: 0:59:59 with seconds rolling to 0 becomes 1:00:00, and 3:59:59
                    // becomes 0:00:00.
                    if (minute == 59 && newVal == 0) {
                        minute = 0;
                        minutePicker.setValue(minute);
                        minuteInput.setText(String.valueOf(minute));
                        if (hour == 3) {
                            hour = 0;
                            hourPicker.setValue(hour);
                        } else {
                            hour++;
                            hourPicker.setValue(hour);
                        }

                        hourInput.setText(String.valueOf(hour));
                    } else {
                        // Below 59 minutes the carry only adds a minute, e.g. 1:14:59 rolling over
                        // gives 1:15:00.
                        minute++;
                        minutePicker.setValue(minute);
                        minuteInput.setText(String.valueOf(minute));
                    }

                }
                Log.d("value", "picker S =" + second);
            }
        });

        findViewById(R.id.tvOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the current values; this handler does not dismiss the dialog.
                timeListener.onThreeInts(hour, minute, second);
            }
        });

        findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // One watcher serves all three fields, and tells them apart by the text it is given. It
        // is attached after seeding so the initial setText calls skip it.
        hourInput.addTextChangedListener(textWatcher);
        minuteInput.addTextChangedListener(textWatcher);
        secondInput.addTextChangedListener(textWatcher);

        secondInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving an empty field refills it with the stored value, which the watcher set
                // to 0 when the field was cleared, so an emptied field shows 0 once focus moves.
                if (!hasFocus && secondInput.getText().toString().equals("")) {
                    secondInput.setText(String.valueOf(second));
                }
            }
        });
        minuteInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && minuteInput.getText().toString().equals("")) {
                    minuteInput.setText(String.valueOf(minute));
                }
            }
        });
        hourInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && hourInput.getText().toString().equals("")) {
                    hourInput.setText(String.valueOf(hour));
                }
            }
        });


    }
}
