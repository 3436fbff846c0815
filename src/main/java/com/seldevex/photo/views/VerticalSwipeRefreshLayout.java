package com.seldevex.photo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout that stops intercepting touch events once a move goes horizontally beyond the touch slop,
 * so horizontal scrolling in its children is not taken over by the pull to refresh gesture.
 */
public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {

   private int mTouchSlop;
   private float mPrevX;

   public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            // Records X at touch down. Each move is compared with this point rather than the
            // previous move, so the total drift since touch down is measured.
            mPrevX = event.getX();
            break;
         case MotionEvent.ACTION_MOVE:
            final float eventX = event.getX();
            float xDiff = Math.abs(eventX - mPrevX);
            // Once horizontal drift passes the touch slop, interception stops and the gesture
            // stays with the children. Vertical drift alone still reaches the refresh handling.
            if (xDiff > mTouchSlop) {
               return false;
            }
      }
      return super.onInterceptTouchEvent(event);
   }
}
