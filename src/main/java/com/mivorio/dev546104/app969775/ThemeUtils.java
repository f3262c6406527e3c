package com.mivorio.dev546104.app969775;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the screens' colours: the style a theme attribute (e.g. toolbar_theme)
 * names, a context themed with that style, and the colours read from it.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme attribute refers to, or 0 when the theme does not set it. */
    static int resolveAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** The context's theme with the style applied on top. */
    static Context obtainStyle(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The colour of a theme attribute such as colorPrimary (0 when unset). */
    static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The foreground (primary text) colour of a themed context. */
    static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of a themed context, used for inactive icons; fallback when unset. */
    static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
