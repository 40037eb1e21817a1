/*
 * Reserves a strip below every item and paints the theme's list divider into it. If the theme
 * gives no divider, a light grey colour is used instead. getItemOffsets and onDraw both take their
 * height from dividerSize, so the gap left below each item and the strip painted into it always
 * match.
 */
package com.velrorio.yicfjmmy.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin divider after each row of a vertical list. The two insets are the divider's left
 * and right margins in px. Every caller's list is vertical, so the orientation is not used.
 */
public class LinearDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Single theme attribute looked up in the constructor; its drawable sits at index 0 of the
     * TypedArray.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable mDivider;
    private int mStartInset;
    private int mEndInset;

    public LinearDividerItemDecoration(Context context, int orientation, int startInset, int endInset) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        // The TypedArray is given back here, so it must not be read after this line.
        a.recycle();
        if (mDivider == null) {
            mDivider = new ColorDrawable(Color.parseColor("#E0E0E0"));
        }
        mStartInset = startInset;
        mEndInset = endInset;
    }

    private int dividerSize() {
        // The fallback ColorDrawable has no intrinsic height (it reports -1), so it falls back to
        // 1 px, while a 2 px theme divider keeps 2.
        int size = mDivider.getIntrinsicHeight();
        return size > 0 ? size : 1;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int size = dividerSize();
        int left = parent.getPaddingLeft() + mStartInset;
        int right = parent.getWidth() - parent.getPaddingRight() - mEndInset;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Follows translationY so dividers move with items that are animating: bottom 300,
            // margin 0 and translationY 12.4 give top 312 and, at size 1, bounds 312 to 313.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            mDivider.setBounds(left, top, right, top + size);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom gap is set, so items get no extra space at their sides or top.
        outRect.set(0, 0, 0, dividerSize());
    }
}
