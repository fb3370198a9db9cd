/*
 * Detaches its adapter whenever the view leaves its window, keeping the layout's existing views
 * for recycling; the three constructors only pass their arguments to RecyclerView.
 */
package net.mivorio.dev260045.app406796;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The parent detach logic runs first, and only then is the adapter swapped out.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter on detach and recycle the existing views
        swapAdapter(null, true);
    }
}
