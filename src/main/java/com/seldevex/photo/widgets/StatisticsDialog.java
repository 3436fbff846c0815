/*
 * Shows a full-width dialog anchored to the top of the screen, holding a LinearLayout that callers
 * fill, over a dimmed backdrop that fades in and out. A Builder carries the context and the
 * cancelable flag. Building creates the StatisticsDialog, which inflates the layout and stores the
 * Dialog back on the Builder. show and dismiss animate the content panel and the backdrop, and
 * dismiss closes the Dialog only after the exit animation ends.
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
import android.widget.LinearLayout;

import com.seldevex.photo.R;
import com.miguelcatalan.materialsearchview.utils.AnimationUtil;

public class StatisticsDialog {
    private boolean isShown;
    protected final Builder mBuilder;
    public final Builder getBuilder() {
        return mBuilder;
    }
    protected LinearLayout mStatisticsView;

    /**
     * The Dialog is created here, before show, so statisticsView can be filled first; the result
     * is stored in mBuilder.dialog, where show and dismiss look for it, so mBuilder must be
     * assigned first.
     */
    protected StatisticsDialog(Builder builder) {
        this.mBuilder = builder;
        this.mBuilder.dialog = this.initDialog(builder);
    }

    /**
     * Returns the panel found by initDialog; callers add their views to it, and it is set once the
     * constructor has run.
     */
    public LinearLayout statisticsView() {
        return mStatisticsView;
    }

    public boolean isShown() {
        return isShown;
    }

    public void show() {
        isShown=true;
        if (mBuilder != null && mBuilder.dialog != null) {
            mBuilder.dialog.show();
        }
        Animation enterAnim = AnimationUtils.loadAnimation(mBuilder.context, R.anim.filter_dialog_show);
        mBuilder.dialog.findViewById(R.id.statistics_view).startAnimation(enterAnim);
        AnimationUtil.fadeInView(mBuilder.dialog.findViewById(R.id.dimmed_background), 400);
    }

    /**
     * isShown turns false at once, but the Dialog stays open until the exit animation ends, so the
     * panel's hide animation plays out; the backdrop fades out over 400 ms alongside it.
     */
    public void dismiss() {
        isShown=false;

        Animation exitAnim = AnimationUtils.loadAnimation(mBuilder.context, R.anim.filter_dialog_hide);
        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mBuilder != null && mBuilder.dialog != null) {
                    mBuilder.dialog.dismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mBuilder.dialog.findViewById(R.id.statistics_view).startAnimation(exitAnim);
        AnimationUtil.fadeOutView(mBuilder.dialog.findViewById(R.id.dimmed_background), 400);
    }

    private Dialog initDialog(Builder builder) {
        Dialog dialog = new Dialog(builder.context, R.style.Widget_FilterDialog);
        View view = LayoutInflater.from(builder.context).inflate(R.layout.statistics_dialog, null);

        // Tapping the backdrop goes through the Activity's back handling rather than dismissing
        // directly, so builder.context must be an Activity or the cast throws.
        view.findViewById(R.id.dimmed_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) builder.context).onBackPressed();
            }
        });

        mStatisticsView = (LinearLayout) view.findViewById(R.id.statistics_view);
        dialog.setContentView(view);
        dialog.setCancelable(builder.isCancelable);
        // The back key cancels the dialog; that too goes through the Activity's back handling.
        dialog.setOnCancelListener(d -> ((Activity) builder.context).onBackPressed());
        // The window spans the screen width, wraps its content height and sits at the top edge.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.TOP);

        return dialog;
    }

    private static int dpToPixels(Context context, int dips) {
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static class Builder {

        protected Context context;
        protected Dialog dialog;

        protected int customViewPaddingLeft;
        protected int customViewPaddingTop;
        protected int customViewPaddingRight;
        protected int customViewPaddingBottom;
        protected View customView;
        protected boolean isCancelable;

        /**
         * Dialogs are cancelable unless setCancelable(false) is called before build.
         */
        public Builder(Context context) {
            this.context = context;
            this.isCancelable = true;
        }

        public Builder setCancelable(boolean cancelable) {
            isCancelable = cancelable;
            return this;
        }



        public StatisticsDialog build() {
            return new StatisticsDialog(this);
        }

        /**
         * Builds a new StatisticsDialog on each call and shows it at once.
         */
        public StatisticsDialog show() {
            StatisticsDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }

    public interface ButtonCallback {
        void onClick(FilterDialog dialog);
    }
}
