/*
 * Base for rows of choices. Subclasses call notifyValueChanged with the picked index, which
 * reaches the one registered listener, if there is one.
 */
package com.seldevex.photo.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of choices that tells a listener which one is picked.
 */
public abstract class ToggleButton extends LinearLayout {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private OnValueChangedListener listener;

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener. Null stops notifications.
     */
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    protected void notifyValueChanged(int value) {
        if (listener != null) {
            listener.onValueChanged(value);
        }
    }
}
