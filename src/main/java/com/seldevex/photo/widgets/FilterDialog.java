/*
 * Wraps a full-width Dialog, pinned to the top of the screen, that holds a FilterView over a
 * dimmed background. The Builder collects the context and the cancelable flag, and the
 * FilterDialog constructor builds the Dialog and stores it back into that Builder. show and
 * dismiss play a slide animation on the filter view and a 400 ms fade on the dimmed area. The real
 * dismiss is held back until the hide animation ends. The Builder's context must be an Activity,
 * because taps on the dim area and cancel both call its onBackPressed.
 */
package com.seldevex.photo.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;

import com.seldevex.photo.R;
import com.miguelcatalan.materialsearchview.utils.AnimationUtil;

public class FilterDialog {

    protected FilterView mFilterView;
    protected final Builder mBuilder;
    private boolean isShown;

    public final Builder getBuilder() {
        return mBuilder;
    }

    protected FilterDialog(Builder builder) {
        this.mBuilder = builder;
        // initDialog also fills mFilterView, so filterView is available as soon as construction
        // returns.
        this.mBuilder.dialog = initDialog(builder);
    }

    public FilterView filterView() {
        return mFilterView;
    }

    public boolean isShown() {
        return isShown;
    }

    /**
     * The Dialog is shown first, so that its views are attached before their animations start.
     */
    public void show() {
        this.isShown = true;

        if (mBuilder != null && mBuilder.dialog != null) {
            mBuilder.dialog.show();
        }

        Animation show = AnimationUtils.loadAnimation(mBuilder.context, R.anim.filter_dialog_show);
        mBuilder.dialog.findViewById(R.id.filter_view).startAnimation(show);
        AnimationUtil.fadeInView(mBuilder.dialog.findViewById(R.id.dimmed_background), 400);
    }

    /**
     * isShown turns false at once, even though the Dialog stays on screen until the hide animation
     * finishes.
     */
    public void dismiss() {
        this.isShown = false;
        Animation hide = AnimationUtils.loadAnimation(mBuilder.context, R.anim.filter_dialog_hide);
        hide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Closing the Dialog here, not right away, lets the hide animation and the fade
                // stay visible.
                if (mBuilder != null && mBuilder.dialog != null) {
                    mBuilder.dialog.dismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mBuilder.dialog.findViewById(R.id.filter_view).startAnimation(hide);
        AnimationUtil.fadeOutView(mBuilder.dialog.findViewById(R.id.dimmed_background), 400);
    }

    private Dialog initDialog(final Builder builder) {
        final Dialog dialog = new Dialog(builder.context, R.style.Widget_FilterDialog);

        // Inflated without a parent; its size comes from the window layout set below.
        View dialogLayout = LayoutInflater.from(builder.context).inflate(R.layout.filter_dialog, null);
        View dialogBackground = dialogLayout.findViewById(R.id.dimmed_background);
        dialogBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                ((Activity) builder.context).onBackPressed();
            }
        });
        mFilterView = (FilterView) dialogLayout.findViewById(R.id.filter_view);

        dialog.setContentView(dialogLayout);
        dialog.setCancelable(builder.isCancelable);
        // The back key cancels the dialog; that too goes through the Activity's back handling,
        // so it is dismissed the same way as by a tap on the dimmed area.
        dialog.setOnCancelListener(d -> ((Activity) builder.context).onBackPressed());
        // The dialog spans the full width and is only as tall as its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.TOP);
        return dialog;
    }

    /**
     * Rounds to the nearest pixel; at a density of 2.625, 10 dp is 26.25 + 0.5 = 26.75, which
     * truncates to 26.
     */
    private static int dpToPixels(Context context, int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) ((dip) * scale + 0.5f);
    }

    /**
     * A callback used for dialog button presses.
     */
    public interface ButtonCallback {
        /**
         * Called when a dialog button is clicked.
         *
         * @param dialog The dialog of which a button was clicked.
         */
        void onClick(@NonNull FilterDialog dialog);
    }

    @SuppressWarnings("unused")
    public static class Builder {

        protected Context context;
        protected Dialog dialog;
        protected boolean isCancelable;
        protected View customView;
        protected int customViewPaddingLeft, customViewPaddingRight, customViewPaddingBottom, customViewPaddingTop;

        public Builder(@NonNull Context context) {
            this.context = context;
            this.isCancelable = true;
        }

        public Builder setCancelable(boolean cancelable) {
            this.isCancelable = cancelable;
            return this;
        }

        public FilterDialog build() {
            return new FilterDialog(this);
        }

        /**
         * A shortcut for build followed by show, which returns the dialog that is now showing.
         */
        public FilterDialog show() {
            FilterDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
