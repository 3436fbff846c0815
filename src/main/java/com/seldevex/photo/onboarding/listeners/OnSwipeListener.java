/*
 * Turns touch events on a view into four swipe callbacks that subclasses can override. Touches go
 * through a GestureDetector whose listener reads each fling, picks the axis with the larger
 * travel, checks distance and speed against fixed thresholds, and calls one callback for the
 * direction. Each callback does nothing unless a subclass overrides it.
 */
package com.seldevex.photo.onboarding.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnSwipeListener implements View.OnTouchListener{

    private final GestureDetector gestureDetector;

    public OnSwipeListener (Context context){
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The view keeps receiving a gesture only while this returns true, which depends on onDown
        // below.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here claims ACTION_DOWN, so the detector gets the rest of the gesture
            // and can report onFling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Horizontal
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // Right
                        if (diffX > 0) {
                            onSwipeRight();
                        }
                        // Left
                        else {
                            onSwipeLeft();
                        }
                    }
                }
                // Vertical
                else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        // Bottom
                        if (diffY > 0) {
                            onSwipeBottom();
                        }
                        // Top
                        else {
                            onSwipeTop();
                        }
                    }
                }
                // Any fling that throws no exception is reported as handled, even one below the
                // thresholds that fired no callback.
                result = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

    //TODO: override only action which you need
    public void onSwipeRight() {
    }

    public void onSwipeLeft() { }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

}
