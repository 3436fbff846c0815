/*
 * Abstract base for a sectioned RecyclerView adapter that always reports a single section, whose
 * size comes from getAdapterItemCount. It routes creation, binding, recycling, attach and detach
 * for each view type to abstract hooks. Subclasses implement these hooks with their own header,
 * footer and item holders, and each create hook must return the holder class that the matching
 * cast expects. Item binds can run animators from getAnimators, by default only for positions not
 * yet shown. List helpers change a caller's list, and most of them follow the change with the
 * matching RecyclerView notification.
 */
package com.seldevex.photo.adapters;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;
import com.seldevex.photo.utils.ViewHelper;

import java.util.Collections;
import java.util.List;

public abstract class UltimateRecyclerViewAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> {

    private View mCustomLoadMoreView = null;

    /**
     * Animation state: the duration in milliseconds for each animator, the interpolator, the
     * adapter position of the last animated item (starting at -1 so position 0 animates), and
     * whether each item animates only once.
     */
    private int mDuration = 150;
    private Interpolator mInterpolator = new LinearInterpolator();
    private int mLastPosition = -1;
    private boolean isFirstOnly = true;

    public abstract ItemViewHolder onCreateCustomViewHolder(ViewGroup parent);

    public abstract void onBindCustomItemViewHolder(ItemViewHolder holder, int section, int relativePosition, int absolutePosition);

    public abstract void onRecycleCustomItemViewHolder(ItemViewHolder holder);

    public abstract void onAttachCustomItemViewHolder(ItemViewHolder holder);

    public abstract void onDetachCustomItemViewHolder(ItemViewHolder holder);

    public abstract HeaderViewHolder onCreateCustomHeaderViewHolder(ViewGroup parent);

    public abstract void onBindCustomHeaderHolder(HeaderViewHolder holder, int section);

    public abstract void onRecycleCustomHeaderHolder(HeaderViewHolder holder);

    public abstract void onAttachCustomHeaderHolder(HeaderViewHolder holder);

    public abstract void onDetachCustomHeaderHolder(HeaderViewHolder holder);

    public abstract FooterViewHolder onCreateCustomFooterViewHolder(ViewGroup parent);

    public abstract void onBindCustomFooterHolder(FooterViewHolder holder, int section);

    public abstract void onRecycleCustomFooterHolder(FooterViewHolder holder);

    public abstract void onAttachCustomFooterHolder(FooterViewHolder holder);

    public abstract void onDetachCustomFooterHolder(FooterViewHolder holder);

   // region Override
    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Footer and header types come from the sectioned base class; every other type builds an
        // item holder.
        if (viewType == VIEW_TYPE_FOOTER) {
            return onCreateCustomFooterViewHolder(parent);
        }

        if (viewType == VIEW_TYPE_HEADER) {
            return onCreateCustomHeaderViewHolder(parent);
        }

        return onCreateCustomViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, int section, int relativePosition, int absolutePosition) {
        // The item is bound before the animation decision, so the animators act on the filled
        // view.
        onBindCustomItemViewHolder((ItemViewHolder)holder, section, relativePosition, absolutePosition);

        // animate each item only the first time it is shown, unless isFirstOnly is off
        if (isFirstOnly && holder.getAdapterPosition() <= mLastPosition) {
            ViewHelper.clear(holder.itemView);
        } else {
            // Example with isFirstOnly on: scrolling down animates positions 0 to 5 and leaves
            // mLastPosition at 5. Scrolling back to position 3 takes the clear branch, and
            // reaching position 6 animates again.
            for (Animator animator : getAnimators(holder.itemView)) {
                animator.setDuration(mDuration).start();
                animator.setInterpolator(mInterpolator);
            }
            // Recording this position marks everything up to it as shown.
            mLastPosition = holder.getAdapterPosition();
        }
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {
        onBindCustomFooterHolder((FooterViewHolder) holder, section);
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, int section, boolean expanded) {
        // The expanded flag is dropped; custom headers get only the section.
        onBindCustomHeaderHolder((HeaderViewHolder) holder, section);
    }

    @Override
    public void onViewRecycled(SectionedViewHolder holder) {
        // The base handling runs first, then the hook for the holder's view type.
        super.onViewRecycled(holder);
        int viewType = holder.getItemViewType();
        if (viewType == VIEW_TYPE_HEADER) {
            onRecycleCustomHeaderHolder((HeaderViewHolder) holder);
        } else if (viewType == VIEW_TYPE_FOOTER) {
            onRecycleCustomFooterHolder((FooterViewHolder) holder);
        } else {
            onRecycleCustomItemViewHolder((ItemViewHolder) holder);
        }
    }

    @Override
    public void onViewAttachedToWindow(SectionedViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        int viewType = holder.getItemViewType();
        if (viewType == VIEW_TYPE_HEADER) {
            onAttachCustomHeaderHolder((HeaderViewHolder) holder);
        } else if (viewType == VIEW_TYPE_FOOTER) {
            onAttachCustomFooterHolder((FooterViewHolder) holder);
        } else {
            onAttachCustomItemViewHolder((ItemViewHolder) holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(SectionedViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        int viewType = holder.getItemViewType();
        if (viewType == VIEW_TYPE_HEADER) {
            onDetachCustomHeaderHolder((HeaderViewHolder) holder);
        } else if (viewType == VIEW_TYPE_FOOTER) {
            onDetachCustomFooterHolder((FooterViewHolder) holder);
        } else {
            onDetachCustomItemViewHolder((ItemViewHolder) holder);
        }
    }

    @Override
    public int getSectionCount() {
        // With one section, every item belongs to the same section.
        return 1;
    }

    @Override
    public int getItemCount(int section) {
        return getAdapterItemCount();
    }

    // endregion
    protected Animator[] getAnimators(View view) {
        // Empty by default, so items do not animate unless a subclass returns animators for the
        // view.
        return new Animator[]{};
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void setStartPosition(int start) {
        // Positions at or below start count as already shown and skip animation while isFirstOnly
        // is on.
        mLastPosition = start;
    }

    public void setFirstOnly(boolean firstOnly) {
        isFirstOnly = firstOnly;
    }

    //region CustomLoadMoreView
    public void setCustomLoadMoreView(View customLoadMoreView) {
        mCustomLoadMoreView = customLoadMoreView;
    }

    public View getCustomLoadMoreView() {
        return mCustomLoadMoreView;
    }

    // endregion

    public static class ItemViewHolder extends SectionedViewHolder {
        /**
         * Keeps the root view for getView; the header and footer holders below do the same.
         */
        View mItemView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
        }

        public View getView() {
            return mItemView;
        }
    }

    public static class HeaderViewHolder extends SectionedViewHolder {
        View mContentView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mContentView = itemView;
        }

        public View getView() {
            return mContentView;
        }
    }

    public static class FooterViewHolder extends SectionedViewHolder {
        View mItemView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
        }

        public View getView() {
            return mItemView;
        }
    }

    //region Selection methods
    public void toggleSelection(int position) {
        // These methods only rebind the row; no selection state is stored in this class.
        notifyItemChanged(position);
    }

    public void clearSelection(int position) {
        notifyItemChanged(position);
    }

    public void setSelected(int position) {
        notifyItemChanged(position);
    }

    // endregion

    public abstract int getAdapterItemCount();

    public abstract boolean hasAdapterItems();

    //region List methods
    public <T> T get(List<T> list, int position) {
        return list.get(position);
    }

    public <T> int getPosition(List<T> list, T item) {
        // Linear search using equals; returns -1 when the item is absent.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(item))
                return i;
        }

        return -1;
    }

    public <T> void add(List<T> list, T object) {
        list.add(object);
        notifyItemInserted(list.size());
    }

    public <T> void add(List<T> list, List<T> objects) {
        // Each object is added on its own, which sends one insert notification per item.
        for (T o : objects)
            add(list, o);
    }

    public <T> void insert(List<T> list, T object, int position) {
        // Inserting at position shifts the later items down by one; the notification uses the same
        // index.
        list.add(position, object);
        notifyItemInserted(position);
    }

    public void remove(List<?> list, int position) {
        // With an int argument, List.remove drops the element by index, and that same index is
        // reported as removed.
        list.remove(position);
        notifyItemRemoved(position);
    }

    public void swap(List<?> list, int firstPosition, int secondPosition) {
        Collections.swap(list, firstPosition, secondPosition);
    }

    public void clear(List<?> list) {
        // The size is read before clearing, because afterwards it is 0 and the removed range would
        // be empty; 8 items give notifyItemRangeRemoved(0, 8).
        int size = list.size();
        list.clear();
        notifyItemRangeRemoved(0, size);
    }
    // endregion

}
