/*
 * Static helpers for theme lookups. resolveThemeResource finds the resource an attribute names,
 * such as a toolbar theme, and getThemeWrapper applies that theme to a context. The colour getters
 * then read attributes from a themed context like that one.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours of the app's themes, as the screens colour their controls after the toolbar's theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource a theme attribute names, such as the toolbar's theme; 0 when it names none.
     */
    public static int resolveThemeResource(Context context, int attr)
    {
        final TypedValue value = new TypedValue();
        // resolveRefs true follows references, so resourceId is the final resource rather than
        // another attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeWrapper(Context context, int themeId)
    {
        // Colours read through the returned context come from themeId, layered over the context's
        // own theme.
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The colour a theme attribute gives, such as colorPrimary.
     */
    public static int resolveColor(Context context, int attr)
    {
        // obtainStyledAttributes reads from the context's theme, so pass a wrapped context to read
        // another theme's colours.
        final TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try
        {
            // Gives 0 when the attribute is missing, which getSecondaryColor takes as no colour; a
            // colour whose value really is 0 looks the same.
            return values.getColor(0, 0);
        }
        finally
        {
            // recycle in finally returns the TypedArray even if getColor throws.
            values.recycle();
        }
    }

    /**
     * A theme's text colour.
     */
    public static int getPrimaryColor(Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * A theme's secondary text colour; the colour given when the theme has none.
     */
    public static int getSecondaryColor(Context themed, int color)
    {
        final int secondary = resolveColor(themed, android.R.attr.textColorSecondary);
        return secondary != 0 ? secondary : color;
    }
}
