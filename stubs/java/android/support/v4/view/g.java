/*
 * Stand-in for the support library's menu-item helper under its shrunk name "g", which no registry
 * serves. b starts and a stops the progress of a refresh item: its collapsible action view (a
 * progress bar in the menu layout) is expanded or collapsed.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g
{
    public static void b(MenuItem item)
    {
        item.expandActionView();
    }

    public static void a(MenuItem item)
    {
        item.collapseActionView();
    }
}
