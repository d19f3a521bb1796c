/*
 * Draws a list divider between items of a vertical or horizontal RecyclerView and reserves the
 * space for it, with extra padding at the list's start and end. getItemOffsets and onDraw both ask
 * shouldDrawDivider, so an item gets room for a divider exactly when one is painted over that
 * room. View holders that implement Selectable choose per item, and every other holder falls back
 * to defaultDividerVisible. The divider drawable is taken from the theme's listDivider attribute.
 */
package com.mivorio.dev614087.app991869;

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
 * The divider sits on an item's leading edge (top or left), so the item at position 0 never gets
 * one.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by a view holder to switch its own divider on or off, overriding the
     * decoration's default.
     */
    public interface Selectable {
        boolean isDividerEnabled();
    }

    private boolean defaultDividerVisible;

    private Drawable divider;

    private int orientation;
    /**
     * Set to true in the constructor, which moves the start padding from position 0 to position 1.
     */
    private boolean hasLeadingDivider;
    private int padding;
    private int defaultPadding;

    /**
     * Orientation must be LinearLayoutManager.VERTICAL or HORIZONTAL, otherwise
     * IllegalArgumentException; defaultPadding and padding both start at R.dimen.material_padding.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasLeadingDivider = true;
        defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        padding = defaultPadding;
    }

    /**
     * Shared by offset and drawing code so spacing and painting agree for each child.
     */
    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof Selectable) {
            final Selectable viewHolder = (Selectable) holder;
            return viewHolder.isDividerEnabled();
        } else {
            return this.defaultDividerVisible;
        }
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();

        int startSpace = 0, endSpace = 0;

        // With hasLeadingDivider true the start padding goes to position 1, and position 0 only
        // gets end padding if it is also the last item.
        if (position == (hasLeadingDivider ? 1 : 0)) {
            startSpace = padding;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            endSpace = padding;
        }

        // Example with padding and defaultPadding both 16 and a 2px divider: position 1 with its
        // divider on gets 2+16+16 = 34px before it and none after.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            int shiftAmount = startSpace + defaultPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + shiftAmount, 0, endSpace);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + shiftAmount, 0, endSpace, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, startSpace, 0, endSpace);
            } else {
                outRect.set(startSpace, 0, endSpace, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            // Starts at child index 1, so the first attached child gets no divider, even when it
            // is not adapter position 0.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adds the child's current translation, rounded by +0.5, so the divider moves
                    // with an item while it animates.
                    final int translation = (int) (child.getTranslationY() + 0.5f);
                    // The divider's top edge is the child's top minus its top margin, which places
                    // it in the space getItemOffsets reserved.
                    final int top = child.getTop() - params.topMargin + translation;
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();

            // Mirrors the vertical branch along the x axis, spanning the parent's padded height.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translation = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin + translation;
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
