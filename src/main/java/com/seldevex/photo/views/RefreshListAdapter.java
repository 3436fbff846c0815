/*
 * Generic list storage for the recycler adapter base class, with null meaning no list at all.
 * Reads treat null as empty, writes create the list on first use and pass it to the base class
 * helpers, and the header, footer and item holder hooks get empty bodies.
 */
package com.seldevex.photo.views;

import androidx.annotation.Nullable;

import com.seldevex.photo.adapters.UltimateRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class RefreshListAdapter<T> extends UltimateRecyclerViewAdapter {

   private List<T> mData;

   @Override
   public boolean hasAdapterItems() {
      // True for an existing but empty list too; after setItems(null) the list is kept, so this
      // stays true.
      return mData != null;
   }

   @Override
   public int getAdapterItemCount() {
      return mData == null ? 0 : mData.size();
   }

   public List<T> getItems() {
      // A fresh list is returned when nothing is stored, so items added to it never reach the
      // adapter.
      return mData == null ? new ArrayList<T>() : mData;
   }

   public boolean isEmpty() {
      return getAdapterItemCount() == 0;
   }

   public T getItem(int position) {
      // Only the upper bound is checked here: with 3 items, position 3 returns null without
      // calling get.
      return mData != null && mData.size() > position ? get(mData, position) : null;
   }

   public int getPosition(T item) {
      return mData == null ? -1 : getPosition(mData, item);
   }

   /**
    * Old items are cleared in the same list, then the new ones copied in by addItems, so later
    * changes to the caller's list do not show here.
    */
   public void setItems(@Nullable List<T> data) {
      if (mData != null) {
         clear(mData);
      }
      if (data != null) {
         addItems(data);
      }
   }

   public void addItem(@Nullable T item) {
      if (item == null) return;
      if (mData == null) {
         mData = new ArrayList<>();
      }
      add(mData, item);
   }

   public void addItems(@Nullable List<T> data) {
      if (data == null) return;
      if (mData == null) {
         mData = new ArrayList<>();
      }
      mData.addAll(data);
      // The whole batch is appended first and then a single full data set change is notified.
      notifyDataSetChanged();
   }

   public void insertItem(@Nullable T item, int position) {
      if (item == null) return;
      if (mData == null) {
         mData = new ArrayList<>();
      }
      insert(mData, item, position);
   }

   public void removeItem(int position) {
      if (mData == null) return;
      remove(mData, position);
   }

   public void swapItems(int fromPosition, int toPosition) {
      if (mData == null) return;
      swap(mData, fromPosition, toPosition);
   }

   public void clear() {
      if (mData == null) return;
      // mData is nulled before the helper runs, so any item count read during it is already 0.
      List<T> data = mData;
      mData = null;
      clear(data);
   }

   /**
    * These hooks and the selection overrides below only fill in or pass through to the base class;
    * subclasses override the ones they use.
    */
   @Override
   public void onAttachCustomHeaderHolder(HeaderViewHolder holder) {

   }

   @Override
   public void onDetachCustomHeaderHolder(HeaderViewHolder holder) {

   }

   @Override
   public void onBindCustomHeaderHolder(HeaderViewHolder holder, int position) {

   }

   @Override
   public void onRecycleCustomHeaderHolder(HeaderViewHolder holder) {

   }

   @Override
   public void onAttachCustomFooterHolder(FooterViewHolder holder) {

   }

   @Override
   public void onDetachCustomFooterHolder(FooterViewHolder holder) {

   }

   @Override
   public void onBindCustomFooterHolder(FooterViewHolder holder, int position) {

   }

   @Override
   public void onRecycleCustomFooterHolder(FooterViewHolder holder) {

   }

   @Override
   public void onAttachCustomItemViewHolder(ItemViewHolder holder) {

   }

   @Override
   public void onDetachCustomItemViewHolder(ItemViewHolder holder) {

   }

   @Override
   public void onRecycleCustomItemViewHolder(ItemViewHolder holder) {

   }

   @Override
   public void toggleSelection(int pos) {
      super.toggleSelection(pos);
   }

   @Override
   public void setSelected(int pos) {
      super.setSelected(pos);
   }

   @Override
   public void clearSelection(int pos) {
      super.clearSelection(pos);
   }
}
