/*
 * Draws list-divider drawables between RecyclerView items and reserves room for them, but only
 * before items whose view holder reports itself selectable, or, for holders not implementing
 * SelectableItem, as the defaultSelectable flag says. getItemOffsets and both draw passes ask
 * shouldDrawDivider the same question, and the orientation fixed in the constructor picks the axis
 * for all of them. Extra spacing is added before the first counted item and after the last item,
 * on top of any divider gap.
 */
package net.mivorio.dev260045.app406796;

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
    private boolean includeFirst;
    private boolean defaultSelectable;
    private int padding;
    private int spacing;

    /**
     * Reads the theme's android:listDivider drawable and the material_padding dimension, which
     * becomes the starting value of both padding and spacing. Throws IllegalArgumentException for
     * any orientation other than LinearLayoutManager.VERTICAL or HORIZONTAL.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final int[] attrsArray = {android.R.attr.listDivider};
        final TypedArray a = context.obtainStyledAttributes(attrs, attrsArray);
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With includeFirst true, getItemOffsets gives the leading spacing to position 1 rather
        // than position 0.
        this.includeFirst = true;
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.spacing = this.padding;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Holders implementing SelectableItem decide for themselves; any other holder falls back to
     * defaultSelectable, a boolean field whose default is false.
     */
    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof SelectableItem) {
            return ((SelectableItem) holder).isSelectable();
        } else {
            return this.defaultSelectable;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        int before = 0;
        int after = 0;
        // Example: includeFirst true and 5 items gives before = spacing at position 1 and after =
        // spacing at position 4. A single-item list with includeFirst true has position 0 equal to
        // count - 1, so it gets only after.
        if (position == (this.includeFirst ? 1 : 0)) {
            before = this.spacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            after = this.spacing;
        }
        // Position 0 never reserves divider space; other positions do so only when
        // shouldDrawDivider agrees.
        if (position > 0 && this.shouldDrawDivider(view, parent))
        {
            // The divider's thickness plus padding, plus the leading spacing on the first counted
            // item, goes before the item, and the trailing spacing goes after it. Example:
            // intrinsic height 2, padding 16 and spacing 16 at position 1 give a top offset of 34.
            int extra = before + this.padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + extra, 0, after);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + extra, 0, after, 0);
            }
        } else {
            // Items without a divider still receive their leading and trailing spacing.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, before, 0, after);
            } else {
                outRect.set(before, 0, after, 0);
            }
        }
    }

    /**
     * Spans the parent's width inside its padding and paints one divider above each attached child
     * from index 1 on, so nothing is drawn above the first attached child.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int intrinsicHeight = divider.getIntrinsicHeight();
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDrawDivider(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Adding translationY, rounded to the nearest pixel, makes the divider follow a
                // child that is moved by translation.
                final int translation = (int) (child.getTranslationY() + 0.5f);
                // Ends at the outer edge of the child's top margin, inside the reserved gap.
                final int bottom = child.getTop() - params.topMargin + translation;
                final int top = bottom - intrinsicHeight;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Same steps as drawVertical on the other axis: the divider fills the height inside the
     * padding and ends at the child's left edge minus its left margin.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int intrinsicHeight = divider.getIntrinsicHeight();
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDrawDivider(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int translation = (int) (child.getTranslationX() + 0.5f);
                final int right = child.getLeft() - params.leftMargin + translation;
                final int left = right - intrinsicHeight;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Implemented by view holders that decide, item by item, whether a divider is drawn and spaced
     * before them.
     */
    public interface SelectableItem {
        public boolean isSelectable();
    }
}
