/*
 * Builds one equally wide button for each android:entries label. A click marks its own segment and
 * unmarks every other one through setStates, then reports the segment's index to the listener held
 * by ToggleButton.
 */
package com.seldevex.photo.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.seldevex.photo.R;

/**
 * Segments with the labels of android:entries, one of which is picked at a time.
 */
public class MultiStateToggleButton extends ToggleButton {

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads only android:entries. Without that attribute the array is null, and the loop adds
        // no segments.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] labels = a.getTextArray(0);
        a.recycle();
        for (int i = 0; labels != null && i < labels.length; i++) {
            Button segment = new Button(context);
            segment.setText(labels[i]);
            final int value = i;
            segment.setOnClickListener(v -> {
                // The fresh array is sized to the current child count and has only the clicked
                // index true, so every other segment is unmarked.
                boolean[] states = new boolean[getChildCount()];
                states[value] = true;
                setStates(states);
                notifyValueChanged(value);
            });
            // Width 0 with weight 1 splits the row equally among the segments.
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /** Marks the segments whose state is true as picked. */
    public void setStates(boolean[] states) {
        // Stops at the shorter of children and states, so a short array leaves the later segments
        // as they were.
        for (int i = 0; i < getChildCount() && i < states.length; i++) {
            Button segment = (Button) getChildAt(i);
            segment.setSelected(states[i]);
            segment.setTextColor(ContextCompat.getColor(getContext(), states[i] ? R.color.primary : R.color.icons_secondary));
        }
    }
}
