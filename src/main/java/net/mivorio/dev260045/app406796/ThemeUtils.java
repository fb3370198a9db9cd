/*
 * Each reader builds a one-entry TypedArray from the context's theme, reads index 0 with a
 * fallback, and recycles the array before returning the value. getThemedContext gives a context
 * whose theme those readers then see.
 */
package net.mivorio.dev260045.app406796;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads styles and colours from themes.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id that the theme attribute attr refers to, for example the style named by
     * toolbar_theme. 0 when the theme does not set it.
     */
    static int getAttributeResourceId(final Context context, final int attr)
    {
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        final int resId = a.getResourceId(0, 0);
        // The value is read before recycle, because a recycled TypedArray must not be read again.
        a.recycle();
        return resId;
    }

    /**
     * The context with the style themeResId laid over its theme.
     */
    static Context getThemedContext(final Context context, final int themeResId)
    {
        // ContextThemeWrapper keeps the base context's resources; only the theme differs.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, used for text and icons. Black if the theme has none.
     */
    static int getForegroundColor(final Context context)
    {
        final TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        final int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The colour a toolbar in this theme is painted with (colorPrimary), or defaultColor if the
     * theme has none.
     */
    static int getBackgroundColor(final Context context, final int defaultColor)
    {
        // This is the app's own R.attr.colorPrimary, not android.R.attr, so it resolves against
        // the attribute the app's themes set.
        final TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        final int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
