package com.seldevex.photo.widgets;

import android.content.Context;

import q.rorbin.badgeview.QBadgeView;

/**
 * The badge over a task's submit button: how many captured items wait for submission.
 */
public class BadgeView extends QBadgeView {

    public BadgeView(Context context) {
        super(context);
    }
}
