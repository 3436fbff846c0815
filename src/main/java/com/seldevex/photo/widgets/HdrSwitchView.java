/*
 * Uses a transparent ImageButton to show an HDR on or off icon, starting in the off state. Callers
 * switch between the two icons with displayHdrOn and displayHdrOff. Disabling the button halves
 * its opacity.
 */
package com.seldevex.photo.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.seldevex.photo.R;

public class HdrSwitchView extends ImageButton {

    private Drawable hdrOnDrawable;
    private Drawable hdrOffDrawable;

    public HdrSwitchView(Context context) {
        this(context, null);
    }

    public HdrSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both icons are loaded once here and then reused on every switch.
        this.hdrOnDrawable = ContextCompat.getDrawable(context, R.drawable.ic_hdr_on_white_36dp);
        this.hdrOffDrawable = ContextCompat.getDrawable(context, R.drawable.ic_hdr_off_white_36dp);
        init();
    }

    /**
     * Runs after both drawables are loaded, since displayHdrOff needs hdrOffDrawable.
     */
    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
        displayHdrOff();
    }

    public void displayHdrOff() {
        setImageDrawable(hdrOffDrawable);
    }

    public void displayHdrOn() {
        setImageDrawable(hdrOnDrawable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setAlpha(1f);
        } else {
            setAlpha(0.5f);
        }
    }
}
