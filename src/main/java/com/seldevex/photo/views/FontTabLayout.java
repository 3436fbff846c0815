/*
 * Tab layout that draws the text of each added tab in a bold font from the app's assets. Each
 * constructor calls init to create the typeface once per instance, and addTab applies it to the
 * new tab right after the base class has added it.
 */
package com.seldevex.photo.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;

public final class FontTabLayout extends TabLayout {

   private static final String FONT_PATH = "fonts/NotoSans-Bold.ttf";
   private Typeface mTypeface;

   public FontTabLayout(Context context) {
      super(context);
      init();
   }

   public FontTabLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public FontTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      init();
   }

   private void init() {
      mTypeface = Typeface.createFromAsset(getContext().getAssets(), FONT_PATH);
   }

   @Override
   public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
      super.addTab(tab, position, setSelected);
      // Goes from this layout's first child to the view at the tab's position, which exists only
      // once super.addTab has run, and sets the font on its direct TextView children; nested text
      // views are not reached.
      ViewGroup tabHolder = (ViewGroup) ((ViewGroup) getChildAt(0)).getChildAt(tab.getPosition());
      int tabChildCount = tabHolder.getChildCount();
      for (int i = 0; i < tabChildCount; i++) {
         View tabViewChild = tabHolder.getChildAt(i);
         if (tabViewChild instanceof TextView) {
            ((TextView) tabViewChild).setTypeface(mTypeface, Typeface.NORMAL);
         }
      }
   }

}
