/*
 * Reads colors and resource ids from theme attributes. Each lookup obtains a TypedArray for the
 * single attribute and recycles it before returning. The color readers share one private helper
 * and differ only in theme and fallback.
 */
package com.drarevio.svip;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Uses the context's current theme and returns 0 when the attribute holds no color.
     */
    static int getColor(Context context, int attrId) {
        return getThemeColor(context.getTheme(), attrId, 0);
    }

    /**
     * 0 when the theme does not set the attribute.
     */
    static int getResourceId(Context context, int attrId) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attrId});
        int resId = array.getResourceId(0, 0);
        array.recycle();
        return resId;
    }

    /**
     * Builds a new theme from a style resource, apart from the context's own theme; force true
     * lets the style override attributes.
     */
    static Resources.Theme getTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getPrimaryTextColor(Resources.Theme theme) {
        // The hex value is returned only when the theme sets no primary text color.
        return getThemeColor(theme, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    static int getSecondaryColor(Resources.Theme theme, int fallbackColor) {
        return getThemeColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int getThemeColor(Resources.Theme theme, int attrId, int fallbackColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attrId});
        int color = array.getColor(0, fallbackColor);
        array.recycle();
        return color;
    }
}
