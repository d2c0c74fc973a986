package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the renamed MenuItemCompat calls that the screens make: b shows a menu item's
 * action view (the refresh spinner), a hides it again.
 */
public final class g
{
	private g()
	{
	}

	public static boolean b(MenuItem item)
	{
		return MenuItemCompat.expandActionView(item);
	}

	public static boolean a(MenuItem item)
	{
		return MenuItemCompat.collapseActionView(item);
	}
}
