/*
 * Moves a button's left and right compound drawables inward so that icon and text sit together as
 * one centred group, not pinned to the button's edges. Each time layout changes the frame, the
 * text is measured with the button's own paint. The free width inside the padding is split evenly,
 * and each drawable's existing bounds are shifted horizontally by that amount.
 */
package com.seldevex.photo.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class CenteredIconButton extends AppCompatButton {

    private static final int LEFT = 0;
    private static final int TOP = 1;
    private static final int RIGHT = 2;
    private static final int BOTTOM = 3;

    private Rect textBounds = new Rect();
    private Rect drawableBounds = new Rect();

    public CenteredIconButton(Context context) {
        this(context, null);
    }

    public CenteredIconButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public CenteredIconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only a change of size or position triggers the shift; a plain re-layout keeps the bounds
        // set last time.
        if (!changed) return;

        final CharSequence text = getText();

        // Empty or null text counts as zero width, so only the icon is centred.
        if (!TextUtils.isEmpty(text))
            getPaint().getTextBounds(text.toString(), 0, text.length(), textBounds);
        else
            textBounds.setEmpty();

        final int widthWithoutPadding = getWidth() - (getPaddingLeft() + getPaddingRight());

        //  Get the width of both text and image
        Drawable drawables[] = getCompoundDrawables();
        if (drawables[LEFT] != null) {
            drawables[LEFT].copyBounds(drawableBounds);
            // Half of the leftover width, minus the gap to the text; with 200 free px, text 60,
            // icon 24, offset 0 and gap 8: (200-84+0)/2-8 = 50, so the icon moves 50 px to the
            // right. Integer division drops any odd pixel.
            final int scrollX = ((widthWithoutPadding - (textBounds.width() + drawableBounds.width()) + getRightPaddingOffset()) / 2) - getCompoundDrawablePadding();
            drawableBounds.offset(scrollX, 0); // Set the Drawable's horizontal start position
            drawables[LEFT].setBounds(drawableBounds);
        }
        if (drawables[RIGHT] != null) {
            drawables[RIGHT].copyBounds(drawableBounds);
            // The same split, mirrored; with the numbers above, (84-200+0)/2+8 = -50, so the right
            // icon moves 50 px to the left.
            final int scrollX = (((textBounds.width() + drawableBounds.width()) - widthWithoutPadding + getLeftPaddingOffset()) / 2) + getCompoundDrawablePadding();
            drawableBounds.offset(scrollX, 0); // Set the Drawable's horizontal start position
            drawables[RIGHT].setBounds(drawableBounds);
        }
    }
}
