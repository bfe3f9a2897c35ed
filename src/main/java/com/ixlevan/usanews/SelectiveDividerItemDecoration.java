/*
 * Reserves space and draws the theme's list divider in a linear RecyclerView of either
 * orientation, choosing per item. ViewHolders implementing DividerAware decide for their own item,
 * others fall back to defaultShowDivider. getItemOffsets sizes the gap before each decorated item,
 * plus extra spacing near the first and last items, and onDraw paints the divider into that gap at
 * each child's current position.
 */
package com.ixlevan.usanews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the theme's android:listDivider between items.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * if implemented this interface in view holder, ItemDecoration will base on the return value of this method
     * to determine whether draw the divider.
     */
    public interface DividerAware {
        /**
         * Consulted by both getItemOffsets and onDraw; an answer that differs between the two
         * leaves a reserved gap empty or draws into space not reserved.
         */
        boolean isDividerEnabled();
    }

    /**
     * Taken from the theme's android:listDivider; its intrinsic height or width sets the divider
     * thickness.
     */
    private Drawable divider;
    private int dividerSpacing;
    private int dividerPadding;
    /**
     * Used for holders that do not implement DividerAware; nothing in this class assigns it, so it
     * stays false and such items get no divider.
     */
    private boolean defaultShowDivider;
    /**
     * Set true in the constructor, which moves the extra leading spacing from position 0 to
     * position 1.
     */
    private boolean includeFirstItem;

    private int orientation;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray array = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.listDivider
        });
        divider = array.getDrawable(0);
        array.recycle();
        // Only LinearLayoutManager's two orientation constants are accepted; anything else throws
        // before the orientation is stored.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.includeFirstItem = true;

        // Padding and end spacing both take the material_padding dimension in pixels.
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        dividerSpacing = dividerPadding;
    }

    private boolean shouldDecorate(View view, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if (vh instanceof DividerAware) {
            return  ((DividerAware) vh).isDividerEnabled();
        }
        return defaultShowDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example, vertical, divider height 2, padding and spacing P, five decorated items:
        // position 0 gets no offsets, position 1 gets top 2P+2, positions 2 and 3 get top P+2, and
        // position 4 gets top P+2 with bottom P; a single-item list gives position 0 only bottom
        // P.
        int pos = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        int sTop = 0, sBottom = 0;
        // Because of the else-if, the item given leading spacing never also gets trailing spacing;
        // with two items, position 1 gets only the leading spacing.
        if (pos == (includeFirstItem ? 1 : 0)) {
            sTop = dividerSpacing;
        } else if (pos == parent.getAdapter().getItemCount() - 1) {
            sBottom = dividerSpacing;
        }

        // Position 0 never gets a divider gap; for decorated items the padding is added to the
        // leading side together with the divider thickness.
        if (pos > 0 && shouldDecorate(view, parent) ) {
            sTop += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, sTop + divider.getIntrinsicHeight(), 0, sBottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(sTop + divider.getIntrinsicWidth(), 0, sBottom, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, sTop, 0, sBottom);
            } else {
                outRect.set(sTop, 0, sBottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dsHeight = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first attached child, whatever its adapter position,
            // gets no divider even when decorated.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDecorate(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Translation is rounded to the nearest pixel so dividers follow animated
                    // items; e.g. a top of 200, no margin and translationY 0.6 give bottom 201
                    // and, with height 2, top 199.
                    final int translationY = (int) (child.getTranslationY() + .5f);
                    final int bottom = child.getTop() - params.topMargin + translationY;
                    final int top = bottom - dsHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dsWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDecorate(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translationX = (int) (child.getTranslationX() + .5f);
                    // Horizontal dividers start at the child's outer left edge and extend right by
                    // the intrinsic width, spanning the parent's height inside its padding.
                    final int left = child.getLeft() - params.leftMargin + translationX;
                    final int right = left + dsWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
