/*
 * Stand-in for the MaterialNumberPicker of stephenvinouze's material number picker library, which
 * no registry here serves: a plain NumberPicker whose range comes from the layout attributes
 * mnpMinValue and mnpMaxValue (declared in the app's res/values/attrs.xml).
 */
package com.github.stephenvinouze.materialnumberpickercore;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class MaterialNumberPicker extends NumberPicker {
    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialNumberPicker);
        int minValue = a.getInt(R.styleable.MaterialNumberPicker_mnpMinValue, 0);
        int maxValue = a.getInt(R.styleable.MaterialNumberPicker_mnpMaxValue, 0);
        a.recycle();
        setMinValue(minValue);
        setMaxValue(maxValue);
    }
}
