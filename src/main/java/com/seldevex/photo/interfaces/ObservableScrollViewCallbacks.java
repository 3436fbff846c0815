/*
 * Callbacks that a scrolling view reports to: each change of scroll offset, each touch-down, and
 * each touch-up or cancel together with the final scroll state.
 */
package com.seldevex.photo.interfaces;

import com.seldevex.photo.enums.ObservableScrollState;

/**
 * Listener-interface for {@link ObservableScrollView}.
 */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ObservableScrollState scrollState);
}
