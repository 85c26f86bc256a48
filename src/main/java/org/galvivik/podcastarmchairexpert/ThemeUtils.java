package org.galvivik.podcastarmchairexpert;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups used to color the media controls.
 */
public class ThemeUtils {

    /**
     * The resource id a theme attribute points to, such as a theme set in R.attr.toolbar_theme.
     * Returns 0 when the current theme does not set the attribute.
     */
    public static int getResourceId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrResId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A context that sees the given theme on top of the context's own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's android:textColorPrimary (the default color of its state list), or black when
     * the theme does not set it.
     */
    public static int getTextColorPrimary(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }
}
