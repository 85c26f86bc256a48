/*
 * Stand-in for the support library's MenuItemCompat under the short name that the app's code
 * imports: a collapses and b expands an item's action view, through the served MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
