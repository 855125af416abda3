/*
 * Reads colours and resource ids from a context's theme. getAttrResourceId finds a style,
 * createThemedContext applies it, and getTextColor and getInactiveColor then read the primary text
 * colour and a dimmed form of it from that themed context.
 */
package com.mivorio.dev842139.app956582;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and themes read from the current theme, for tinting the player controls like the
 * toolbar.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute names (a colour value or a colour resource); 0 when unset. */
    public static int getAttrColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows references through to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // An inline colour arrives with its ARGB value in data.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            // A value that still names a resource after resolving, such as a colour state list, is
            // read through its resource id.
            if (value.resourceId != 0) {
                return ContextCompat.getColor(context, value.resourceId);
            }
        }
        // 0 is also transparent black, so a caller cannot tell an unset attribute from a
        // transparent one.
        return 0;
    }

    /** The resource (a style, for the toolbar theme) a theme attribute names; 0 when unset. */
    public static int getAttrResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // An attribute that resolves to an inline value has resourceId 0, so it also returns
            // 0.
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme laid over its own. */
    public static Context createThemedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme: what a toolbar in it draws with. */
    public static int getTextColor(final Context themedContext) {
        final TypedArray values = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            // 0 when the theme lacks the attribute; a colour state list gives its default colour.
            return values.getColor(0, 0);
        } finally {
            // The array is recycled in finally, so it is released even when reading throws.
            values.recycle();
        }
    }

    /** The colour dimmed by the theme's disabled alpha, for a control that is off. */
    public static int getInactiveColor(final Context themedContext, final int activeColor) {
        final TypedArray values = themedContext.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        final float disabledAlpha;
        try {
            // 0.5 is used when the theme defines no disabledAlpha.
            disabledAlpha = values.getFloat(0, 0.5f);
        } finally {
            values.recycle();
        }
        // For example, activeColor 0xFF336699 with disabledAlpha 0.5 gives round(255 × 0.5) = 128,
        // so the result is 0x80336699.
        final int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);
        // The new alpha goes into the top byte and the red, green and blue bytes are kept.
        return (alpha << 24) | (activeColor & 0x00FFFFFF);
    }
}
