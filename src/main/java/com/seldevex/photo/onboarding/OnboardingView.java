/*
 * Holds parallel arrays of page titles and texts and shows one page at a time with an "n / total"
 * indicator. An OnSwipeListener on the whole view calls next and previous. Each of these either
 * moves one page through show or, at an end, calls the matching out listener. The page changes
 * only in show, and only show sends change events.
 */
package com.seldevex.photo.onboarding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldevex.photo.R;
import com.seldevex.photo.onboarding.listeners.OnSwipeListener;
import com.seldevex.photo.onboarding.listeners.OnboardingOnChangeListener;
import com.seldevex.photo.onboarding.listeners.OnboardingOnLeftOutListener;
import com.seldevex.photo.onboarding.listeners.OnboardingOnRightOutListener;

/**
 * Intro pages, each a title and a text, that a swipe to the left moves forward and a swipe to the
 * right moves back. Leaving the first page to the left or the last one to the right is reported.
 */
public class OnboardingView extends LinearLayout {

    private final TextView title;
    private final TextView text;
    private final TextView indicator;
    /**
     * Empty until setPages. texts must be at least as long as titles, since show indexes both with
     * the same page.
     */
    private String[] titles = new String[0];
    private String[] texts = new String[0];
    private int page;
    private OnboardingOnChangeListener onChangeListener;
    private OnboardingOnLeftOutListener onLeftOutListener;
    private OnboardingOnRightOutListener onRightOutListener;

    @SuppressLint("ClickableViewAccessibility")
    public OnboardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.onboarding_view, this, true);
        title = findViewById(R.id.onboarding_title);
        text = findViewById(R.id.onboarding_text);
        indicator = findViewById(R.id.onboarding_indicator);
        setOnTouchListener(new OnSwipeListener(context) {
            @Override
            public void onSwipeLeft() {
                next();
            }

            @Override
            public void onSwipeRight() {
                previous();
            }
        });
    }

    public void setPages(String[] titles, String[] texts) {
        this.titles = titles;
        this.texts = texts;
        // Showing page 0 resets the view, and the change listener fires only when the old page was
        // not 0. titles needs at least one entry, or show throws.
        show(0);
    }

    public int getPage() {
        return page;
    }

    public boolean isLastPage() {
        // With three titles this is true only on page 2.
        return page == titles.length - 1;
    }

    public void next() {
        if (isLastPage()) {
            // On the last page a left swipe goes to the right-out listener; with no listener set
            // it does nothing.
            if (onRightOutListener != null) onRightOutListener.onRightOut();
        } else {
            show(page + 1);
        }
    }

    public void previous() {
        if (page == 0) {
            // On the first page a right swipe goes to the left-out listener.
            if (onLeftOutListener != null) onLeftOutListener.onLeftOut();
        } else {
            show(page - 1);
        }
    }

    private void show(int to) {
        int from = page;
        page = to;
        title.setText(titles[to]);
        text.setText(texts[to]);
        // Page index 1 of 3 reads "2 / 3".
        indicator.setText((to + 1) + " / " + titles.length);
        // Showing the same page again sends no event.
        if (from != to && onChangeListener != null) onChangeListener.onPageChanged(from, to);
    }

    public void setOnChangeListener(OnboardingOnChangeListener listener) {
        onChangeListener = listener;
    }

    public void setOnLeftOutListener(OnboardingOnLeftOutListener listener) {
        onLeftOutListener = listener;
    }

    public void setOnRightOutListener(OnboardingOnRightOutListener listener) {
        onRightOutListener = listener;
    }
}
