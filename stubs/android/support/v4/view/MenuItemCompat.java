// Stands in for android.support.v4.view.MenuItemCompat (support library): expanding and
// collapsing a menu item's action view (the refresh item's spinner), handed on to the platform
// MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
