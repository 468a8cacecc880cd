package com.mivorio.dev180329.app414528;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it sets the screen's layout and toolbar (the theme's action bar), leads
 * Up to the parent screen named by getParentClassNamesArray, and calls onDelayedAdLoad a while
 * after the screen was created.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * 30 seconds after onCreate.
     */
    static final long AD_LOAD_DELAY_MILLIS = 30000;

    /**
     * The main looper, so onDelayedAdLoad runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before getActionBar, and before subclasses look up views after super.onCreate.
        setContentView();
        // Null when the theme has no action bar; then nothing is configured.
        ActionBar toolbar = getActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
        // Cancelled in onDestroy, so a screen closed within 30 s never gets the call.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar shows no image, so no swatch is ever found: -1 leaves the colours to the
        // toolbar theme.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(-1, -1);
        }
    }

    @Override
    public void onDestroy() {
        // Drops the pending call so it does not run on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The menu shows only when show is true and the base call agrees.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to the screen below without starting a new one.
            if (isDetailActivity()) {
                finish();
                return true;
            }
            // Empty by default, so Up then falls through to the default handling.
            for (String className : getParentClassNamesArray()) {
                try {
                    Intent intent = new Intent(this, Class.forName(className));
                    // CLEAR_TOP reuses a parent already on the back stack and drops the screens
                    // above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // Try the next parent.
                }
            }
        }
        // Other items, and Up when no parent class is found.
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    /** Class names of the screens Up may lead to, the first one found being used. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** A detail screen goes Up by closing, back to the screen it was opened from. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called with the toolbar's colour and text colour; -1 means none was found. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Tells whether the theme in use carries the given name (attribute theme_name). */
    public static class ThemeChecker {
        public boolean isThemeEnabled(Context context, String themeName) {
            TypedValue value = new TypedValue();
            // False when the theme lacks theme_name or it is not a string; the comparison is
            // case-sensitive.
            return context.getTheme().resolveAttribute(R.attr.theme_name, value, true)
                    && value.string != null && themeName.contentEquals(value.string);
        }
    }
}
