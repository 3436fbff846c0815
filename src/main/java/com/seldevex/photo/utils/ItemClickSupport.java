/*
 * Gives each child view of a RecyclerView one shared click handler as it attaches, and passes
 * clicks with the adapter position to a single listener. The instance is stored as a tag on the
 * RecyclerView, so addTo returns the same one on later calls.
 */
package com.seldevex.photo.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.seldevex.photo.R;

/**
 * Item clicks for a RecyclerView: every attached item view reports its adapter position.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view whose item was removed or is not laid out yet gives NO_POSITION, and its
            // clicks are dropped.
            int position = recyclerView.getChildViewHolder(v).getAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Set on every attach because recycled views attach again; it replaces any click
                // listener the item view had.
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /** The list's support, made on the first call. */
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        // A null listener stops delivery; returning this allows chaining.
        onItemClickListener = listener;
        return this;
    }
}
