package com.seldevex.photo.enums;

/**
 * Direction of a scroll, or STOP when it is not moving.
 */
public enum ObservableScrollState {

    /**
     * STOP: Scroll stopped.
     */
    STOP,
    /**
     * UP: Scroll going up.
     */
    UP,
    /**
     * DOWN: Scroll going down.
     */
    DOWN
}
