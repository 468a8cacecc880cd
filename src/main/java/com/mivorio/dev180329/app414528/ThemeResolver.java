package com.mivorio.dev180329.app414528;

import android.content.Context;
import android.util.TypedValue;

/** The theme's colour and the name shown for it. */
public class ThemeResolver {

    /** The theme's primary colour (attribute colorPrimary), or -1 when the theme sets none. */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            return value.data;
        }
        // -1 is also opaque white (0xFFFFFFFF), so a white primary colour cannot be told apart
        // from no colour.
        return -1;
    }

    /** The name shown for the theme of the given colour: the app's title. */
    public static String resolveName(Context context, int themeColor) {
        // themeColor is ignored, so every colour gets the app's label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
