/*
 * Builds a borderless, silent image button that shows a white delete icon from the Iconics Google
 * Material set. The padding is given in dp and converted to pixels.
 */
package com.seldevex.photo.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.github.florent37.camerafragment.internal.utils.Utils;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class DisposeTimerButton extends ImageButton {

    /**
     * The padding is in dp and is converted to pixels when applied.
     */
    private int iconPadding = 8;

    public DisposeTimerButton(Context context) {
        this(context, null, 0);
    }

    public DisposeTimerButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisposeTimerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Clears the default button background so that only the icon is drawn.
        setBackground(null);
        setImageDrawable(
                new IconicsDrawable(context, GoogleMaterial.Icon.gmd_delete)
                        .color(Color.WHITE)
                        .sizeDp(40)
                        .paddingDp(12));
        setSoundEffectsEnabled(false);
        setIconPadding(iconPadding);
    }

    /**
     * Applies the same pixel padding to all four sides, on top of the 12 dp padding set inside the
     * icon drawable.
     */
    private void setIconPadding(int padding) {
        final int px = Utils.convertDipToPixels(getContext(), padding);
        setPadding(px, px, px, px);
    }
}
