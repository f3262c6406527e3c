/*
 * Adds spacing around RecyclerView items and draws a divider at the leading edge of items that
 * count as selected. A view holder counts as selected if it implements Selectable and reports so;
 * otherwise the defaultSelected flag decides. getItemOffsets reserves the divider's thickness plus
 * padding for each selected item past position 0, and adds edge padding at the first content
 * position and at the last position. onDraw then paints the divider into that reserved space for
 * each visible child after the first. Both methods call shouldDrawDivider, so reserved space and
 * drawn dividers stay in step.
 */
package com.mivorio.dev546104.app969775;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;
    private int defaultPadding;
    private int edgePadding;
    private boolean hasHeader;
    private boolean defaultSelected;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Takes the divider drawable from the theme's listDivider attribute.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        // The orientation check runs after the attributes are read, so an invalid value still
        // throws before any field is set.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        // Both paddings are whole pixels taken from one dimension resource; edge padding starts
        // out equal to the default padding.
        this.defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgePadding = defaultPadding;
    }

    /**
     * Decides per view holder, so the same item can gain or lose its divider whenever its
     * selection changes and the list is laid out again.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof Selectable) {
            return ((Selectable)viewHolder).isSelected();
        }
        return this.defaultSelected;
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int padding = 0;
        int right = 0;
        int left = 0;
        final int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        // With a header, position 0 is the header, so edge padding goes to position 1. If the
        // first content position is also the last, only this branch runs and no trailing padding
        // is added.
        if (position == (this.hasHeader ? 1 : 0)) {
            left = this.edgePadding;
        }
        else if (position == itemCount - 1) {
            right = this.edgePadding;
        }
        // Position 0 never gets a divider. Example, vertical with a header, padding 16 and divider
        // height 2: selected position 1 gets top 2+16+16=34; unselected it gets top 16.
        if ((position > 0) && shouldDrawDivider(view, parent)) {
            padding += left + this.defaultPadding;

            if (this.orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
                // In vertical mode the leading edge padding goes to the top and the trailing edge
                // padding to the bottom.
                outRect.set(0, this.divider.getIntrinsicHeight() + padding, 0, right);
            }
            else
            {
                outRect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(this.divider.getIntrinsicWidth() + padding, 0, right, 0);
            }
            return;
        }
        else if (this.orientation == LinearLayoutManager.VERTICAL)
        {
            // Unselected items, and position 0, get only their edge padding, with no room for a
            // divider.
            outRect.set(0, left + padding, 0, right);
        }
        else
        {
            outRect.set(left + padding, 0, right, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (this.orientation == LinearLayoutManager.VERTICAL)
        {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();

            final int height = this.divider.getIntrinsicHeight();

            // Starts at child index 1, which is the second visible view rather than adapter
            // position 1, so the topmost visible child never gets a divider drawn.
            for (int i = 1; i < childCount; i++)
            {
                final View child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Adds 0.5 before truncating, which rounds a positive translation to the
                    // nearest pixel so the divider follows an item as it animates.
                    final int offset = (int) (child.getTranslationY() + 0.5f);
                    // The divider sits just above the child's top margin, in the space that
                    // getItemOffsets reserved above the item.
                    final int top = child.getTop() - params.topMargin + offset;
                    this.divider.setBounds(left, top, right,	top + height);
                    this.divider.draw(c);
                }
            }
        }
        else
        {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int width = this.divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++)
            {
                final View child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int offset = (int) (child.getTranslationX() + 0.5f);
                    // Horizontal mirror of the vertical case: the divider spans the parent's
                    // padded height and ends where the child's left margin begins.
                    final int left = child.getLeft() - params.leftMargin + offset;
                    this.divider.setBounds(left, top, left + width, bottom);
                    this.divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders that decide for themselves whether a divider is drawn before
     * them.
     */
    public interface Selectable {
        boolean isSelected();
    }
}
