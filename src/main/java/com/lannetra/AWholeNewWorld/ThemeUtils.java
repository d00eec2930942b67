/*
 * Static helpers over Theme.resolveAttribute. Resource lookups pass resolveRefs false, so the
 * attribute's own reference comes back. Colour lookups pass true, then read either a direct colour
 * or a colour state list's default colour. getThemedContext wraps a context in an overlay, so the
 * colour helpers can read that overlay's values.
 */
package com.lannetra.AWholeNewWorld;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and resources read from the current theme or from a theme overlay such as the toolbar's. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // An attribute holding a literal value, such as a colour, rather than a reference also
        // gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    /** The context with the given theme laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (the toolbar title's, in the toolbar theme); white when unset. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour, for an indicator that is off; the active colour at half alpha when unset. */
    public static int getInactiveColor(Context context, int activeColor) {
        // Keeps the active colour's RGB and replaces its alpha with 0x80; for example, 0xFF112233
        // becomes 0x80112233.
        return resolveColor(context, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | 0x80000000);
    }

    /** The colour a theme attribute gives, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // A colour literal resolves to one of the colour-int types and carries its ARGB value in
        // data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A colour state list: its default colour.
        return value.resourceId != 0 ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : fallback;
    }
}
