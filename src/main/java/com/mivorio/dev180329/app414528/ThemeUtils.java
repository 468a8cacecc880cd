package com.mivorio.dev180329.app414528;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and resources resolved from theme attributes. */
public class ThemeUtils {

    /** The colour an attribute of the context's theme names (0 when it does not resolve). */
    public static int resolveColor(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrResId, value, true)) {
            // 0 is also fully transparent black, so the caller cannot tell that colour from an
            // unresolved attribute.
            return 0;
        }
        // A colour resource, which may be a state list, yields its default colour. An inline
        // colour sits in data.
        if (value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId,
                    context.getTheme()).getDefaultColor();
        }
        return value.data;
    }

    /** The resource id an attribute of the context's theme names; 0 when unresolved. */
    public static int resolveResourceId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrResId, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context seen through the given theme. */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the themed context. */
    public static int getActiveColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(
                new int[]{android.R.attr.textColorPrimary});
        try {
            // White when the theme sets no textColorPrimary.
            return a.getColor(0, Color.WHITE);
        } finally {
            // Recycled in finally, so the array is released even if reading it throws.
            a.recycle();
        }
    }

    /** The active colour dimmed by the themed context's disabled alpha. */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedArray a = themedContext.obtainStyledAttributes(
                new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try {
            // The alpha defaults to half when the theme sets no disabledAlpha.
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // Only alpha is scaled. Opaque white at 0.5 gives alpha 128 (255 × 0.5 = 127.5, rounded
        // up) and unchanged RGB.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
