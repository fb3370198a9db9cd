/*
 * TextView that always reports itself focused and passes on only gains of focus, so
 * focus-dependent behaviour such as marquee scrolling keeps running when another view takes focus
 * or the window loses it.
 */
package net.mivorio.dev260045.app406796;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs,
                             int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() 
    {
        // Unconditional true makes TextView act as focused regardless of the real focus state.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect)
    {
        // Focus losses are dropped, so the superclass never sees the view lose focus.
        if(focused)
        {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // Window focus losses are dropped for the same reason.
        if(focused)
        {
            super.onWindowFocusChanged(focused);
        }
    }
}
