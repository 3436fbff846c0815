/*
 * Switches a frame between its own content children and three overlays for loading, empty and
 * error, each inflated on first use. Children added without one of the three overlay tags are
 * recorded as content, and each overlay is tagged before it is added so addView leaves it out.
 * Every show method funnels into switchState, which records the state, hides or shows content
 * apart from excluded ids, dismisses the other overlays and fills and reveals the requested one.
 * Empty and error overlays fade in and out over 200 ms through show and hide, while the loading
 * overlay switches visibility at once.
 */
package com.seldevex.photo.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldevex.photo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentLayout extends FrameLayout {

   /**
    * addView compares a child's tag to these with equals, so any child carrying one of these exact
    * strings as its tag is treated as an overlay, not content.
    */
   private static final String TAG_EMPTY = "ProgressActivity.TAG_EMPTY";
   private static final String TAG_ERROR = "ProgressActivity.TAG_ERROR";
   private static final String TAG_LOADING = "ProgressActivity.TAG_LOADING";
   public enum State {
      CONTENT,
      LOADING,
      EMPTY,
      ERROR
   }

   LayoutInflater mInflater;
   /**
    * Inflated overlay roots, null until that state is first shown; the set*View methods test them
    * to inflate only once.
    */
   View mEmptyView;
   View mErrorView;
   View mLoadingView;
   FrameLayout.LayoutParams mLayoutParams;
   /**
    * The holders' fields stay null until their overlay is inflated, which is why switchState
    * null-checks another overlay's content before hiding it.
    */
   ErrorLayout mErrorLayout = new ErrorLayout();
   EmptyLayout mEmptyLayout = new EmptyLayout();
   LoadingLayout mLoadingLayout = new LoadingLayout();
   /**
    * Children in the order added; setContentVisibility walks this list on every state change.
    */
   List<View> mContentViews = new ArrayList<>();
   /**
    * Starts as CONTENT since no overlay exists yet; switchState sets it before touching any view,
    * so getState reports the request while fades still run.
    */
   private State mState = State.CONTENT;

   public ContentLayout(Context context) {
      super(context);
      init(null);
   }

   public ContentLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(attrs);
   }

   public ContentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      init(attrs);
   }

   private void init(AttributeSet attrs) {
      mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   /**
    * The ViewGroup addView overloads all end in this one, so children from XML and from the
    * overlay setters both pass here. The child is added first and then recorded as content unless
    * its tag is an overlay tag.
    */
   @Override
   public void addView(View child, int index, ViewGroup.LayoutParams params) {
      super.addView(child, index, params);
      if (child.getTag() != null &&
         (child.getTag().equals(TAG_LOADING) ||
            child.getTag().equals(TAG_EMPTY) ||
            child.getTag().equals(TAG_ERROR))) {

      } else {
         mContentViews.add(child);
      }
   }

   /**
    * The empty list excludes nothing; the overloads taking exclude leave views with the listed ids
    * at whatever visibility they had.
    */
   public void showContent() {
      switchState(State.CONTENT, null, null, null, null, null, Collections.EMPTY_LIST);
   }

   public void showContent(List<Integer> exclude) {
      switchState(State.CONTENT, null, null, null, null, null, exclude);
   }

   public void showLoading() {
      switchState(State.LOADING, null, null, null, null, null, Collections.EMPTY_LIST);
   }

   public void showLoading(List<Integer> exclude) {
      switchState(State.LOADING, null, null, null, null, null, exclude);
   }

   /**
    * With no button text, switchState sets the overlay's button GONE; e.g. showEmpty(image, "No
    * photos", null) shows image and title with an empty message and no button.
    */
   public void showEmpty(Drawable image, String message, String submessage) {
      switchState(State.EMPTY, image, message, submessage, null, null, Collections.EMPTY_LIST);
   }

   public void showEmpty(Drawable image, String message, String submessage, List<Integer> exclude) {
      switchState(State.EMPTY, image, message, submessage, null, null, exclude);
   }

   public void showEmpty(Drawable image, String message, String submessage, String buttonMessage, OnClickListener onButtonClickListener) {
      switchState(State.EMPTY, image, message, submessage, buttonMessage, onButtonClickListener, Collections.EMPTY_LIST);
   }

   public void showEmpty(Drawable image, String message, String submessage, String buttonMessage, OnClickListener onButtonClickListener, List<Integer> exclude) {
      switchState(State.EMPTY, image, message, submessage, buttonMessage, onButtonClickListener, exclude);
   }

   /**
    * Unlike the empty overlay, the error button's visibility is not changed, so buttonMessage and
    * the listener are applied as given, null included.
    */
   public void showError(Drawable image, String message, String submessage, String buttonMessage, OnClickListener onButtonClickListener) {
      switchState(State.ERROR, image, message, submessage, buttonMessage, onButtonClickListener, Collections.EMPTY_LIST);
   }

   public void showError(Drawable image, String message, String submessage, String buttonMessage, OnClickListener onButtonClickListener, List<Integer> exclude) {
      switchState(State.ERROR, image, message, submessage, buttonMessage, onButtonClickListener, exclude);
   }

   public State getState() {
      return mState;
   }

   public boolean isContent() {
      return mState == State.CONTENT;
   }

   public boolean isLoading() {
      return mState == State.LOADING;
   }

   public boolean isEmpty() {
      return mState == State.EMPTY;
   }

   public boolean isError() {
      return mState == State.ERROR;
   }

   /**
    * Fades the overlay out and makes it GONE when the fade ends, so it takes no more taps. A newer
    * fade of the same view cancels this one, and then the view stays as that fade leaves it.
    */
   private void hide(View view, int startDelay, int duration) {
      view.setVisibility(View.VISIBLE);
      // The fade starts from the current alpha, so an overlay caught at 0.5 fades from 0.5 to 0
      // over the full duration rather than jumping first.
      ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0).setDuration(duration);
      animator.setStartDelay(startDelay);
      // Auto-cancel lets a later alpha animator on the same view, such as one from show, cancel
      // this one; Animator calls onAnimationEnd after onAnimationCancel as well, so the flag is
      // what stops a cancelled fade from setting GONE.
      animator.setAutoCancel(true);
      animator.addListener(new AnimatorListenerAdapter() {
         private boolean cancelled;

         @Override
         public void onAnimationCancel(Animator animation) {
            cancelled = true;
         }

         @Override
         public void onAnimationEnd(Animator animation) {
            if (!cancelled) view.setVisibility(View.GONE);
         }
      });
      animator.start();
   }

   private void show(View view, int startDelay, int duration) {
      // No end listener is needed: the view is VISIBLE from the start, and auto-cancel stops a
      // running hide before its GONE can land.
      view.setVisibility(View.VISIBLE);
      ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 1).setDuration(duration);
      animator.setStartDelay(startDelay);
      animator.setAutoCancel(true);
      animator.start();
   }

   /**
    * Overlays not yet inflated are skipped by the null checks; the requested one is inflated by
    * its set*View call before its fields are used, so those uses need no check. Loading has no
    * fade: this branch sets it VISIBLE and the others set it INVISIBLE directly.
    */
   private void switchState(State newState, Drawable image, String message, String submessage, String buttonMessage, OnClickListener onButtonClickListener, List<Integer> exclude) {
      mState = newState;
      switch (newState) {
         case CONTENT:
            // Content returns at once while empty and error take 200 ms to fade, so both can
            // briefly show together.
            setContentVisibility(true, exclude);
            if (mLoadingLayout.content != null) {
               mLoadingLayout.content.setVisibility(View.INVISIBLE);
            }
            if (mEmptyLayout.content != null) {
               hide(mEmptyLayout.content, 0, 200);
            }
            if (mErrorLayout.content != null) {
               hide(mErrorLayout.content, 0, 200);
            }
            break;
         case ERROR:
            setContentVisibility(false, exclude);
            if (mLoadingLayout.content != null) {
               mLoadingLayout.content.setVisibility(View.INVISIBLE);
            }
            if (mEmptyLayout.content != null) {
               hide(mEmptyLayout.content, 0, 200);
            }
            setErrorView();
            mErrorLayout.imageView.setImageDrawable(image);
            mErrorLayout.titleTextView.setText(message);
            mErrorLayout.messageTextView.setText(submessage);
            mErrorLayout.button.setText(buttonMessage);
            mErrorLayout.button.setOnClickListener(onButtonClickListener);
            show(mErrorLayout.content, 0, 200);
            break;
         case EMPTY:
            setContentVisibility(false, exclude);
            if (mLoadingLayout.content != null) {
               mLoadingLayout.content.setVisibility(View.INVISIBLE);
            }
            if (mErrorLayout.content != null) {
               hide(mErrorLayout.content, 0, 200);
            }
            setEmptyView();
            mEmptyLayout.imageView.setImageDrawable(image);
            mEmptyLayout.titleTextView.setText(message);
            mEmptyLayout.messageTextView.setText(submessage);
            // A buttonless call hides the button, and the next call with text makes it visible
            // again with the new text and listener.
            if (buttonMessage == null) {
               mEmptyLayout.button.setVisibility(View.GONE);
            } else {
               mEmptyLayout.button.setVisibility(View.VISIBLE);
               mEmptyLayout.button.setText(buttonMessage);
               mEmptyLayout.button.setOnClickListener(onButtonClickListener);
            }
            show(mEmptyLayout.content, 0, 200);
            break;
         case LOADING:
            setContentVisibility(false, exclude);
            if (mEmptyLayout.content != null) {
               hide(mEmptyLayout.content, 0, 200);
            }
            if (mErrorLayout.content != null) {
               hide(mErrorLayout.content, 0, 200);
            }
            setLoadingView();
            mLoadingLayout.content.setVisibility(View.VISIBLE);
            break;
      }
   }

   private void setLoadingView() {
      if (mLoadingView == null) {
         // Inflated with this as parent but not attached, so the root's layout attributes are
         // read; the view found as R.id.loading_layout is then tagged and added with MATCH_PARENT
         // params, covering the whole frame.
         mLoadingView = mInflater.inflate(R.layout.content_loading_view, this, false);
         mLoadingLayout.content = mLoadingView.findViewById(R.id.loading_layout);
         mLoadingLayout.content.setTag(TAG_LOADING);
         mLoadingLayout.progressBar = mLoadingView.findViewById(R.id.progress_bar);
         mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
         addView(mLoadingLayout.content, mLayoutParams);
      }
   }

   private void setEmptyView() {
      if (mEmptyView == null) {
         // Same pattern as setLoadingView, plus zero alpha on the inflated root and lookups for
         // the image, title, message and button that switchState fills on every EMPTY call.
         mEmptyView = mInflater.inflate(R.layout.content_empty_view, this, false);
         mEmptyView.setAlpha(0);
         mEmptyLayout.content = mEmptyView.findViewById(R.id.empty_layout);
         mEmptyLayout.content.setTag(TAG_EMPTY);
         mEmptyLayout.titleTextView = mEmptyView.findViewById(R.id.empty_title);
         mEmptyLayout.messageTextView = mEmptyView.findViewById(R.id.empty_message);
         mEmptyLayout.imageView = mEmptyView.findViewById(R.id.empty_image);
         mEmptyLayout.button = mEmptyView.findViewById(R.id.empty_button);
         mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
         addView(mEmptyLayout.content, mLayoutParams);
      }
   }

   private void setErrorView() {
      if (mErrorView == null) {
         mErrorView = mInflater.inflate(R.layout.content_error_view, this, false);
         mErrorView.setAlpha(0);
         mErrorLayout.content = mErrorView.findViewById(R.id.error_layout);
         mErrorLayout.content.setTag(TAG_ERROR);
         mErrorLayout.titleTextView = mErrorView.findViewById(R.id.error_title);
         mErrorLayout.messageTextView = mErrorView.findViewById(R.id.error_message);
         mErrorLayout.imageView = mErrorView.findViewById(R.id.error_image);
         mErrorLayout.button = mErrorView.findViewById(R.id.error_button);
         mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
         addView(mErrorLayout.content, mLayoutParams);
      }
   }

   /**
    * INVISIBLE rather than GONE keeps hidden content in the layout. Ids are boxed for contains:
    * with exclude holding one child's id, that child is skipped, and children without an id are
    * matched as View.NO_ID. A null exclude throws once any content child exists.
    */
   private void setContentVisibility(boolean visible, List<Integer> exclude) {
      for (View v : mContentViews) {
         if (!exclude.contains(v.getId())) {
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
         }
      }
   }

   private class EmptyLayout {
      FrameLayout content;
      ImageView imageView;
      TextView titleTextView;
      TextView messageTextView;
      Button button;
   }

   private class ErrorLayout {
      FrameLayout content;
      ImageView imageView;
      TextView titleTextView;
      TextView messageTextView;
      Button button;
   }

   private class LoadingLayout {
      FrameLayout content;
      ProgressBar progressBar;
   }

}
