package com.mitalin.sourat_youssef;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, shows Up when the parent screen can be
 * reached and navigates there, and hands the toolbar colour to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ConnectivityChecker.init(this);
		setContentView();

		// The theme's action bar serves as the toolbar
		ActionBar actionBar = getSupportActionBar();
		if (isToolbarEnabled() && actionBar != null && isParentReachable())
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		onToolbarSwatchReady(ColorUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			Intent intent = new Intent();
			intent.setClassName(this, findParent(this));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * Called once the toolbar colour is known.
	 *
	 * @param	painted		The colour painted on the toolbar, or -1.
	 * @param	desired		The colour for the controls, or -1 for the toolbar theme's.
	 */
	protected void onToolbarSwatchReady(int painted, int desired)
	{
	}

	/**
	 * Called when ads may be loaded after a delay.
	 */
	public void onDelayedAdLoad()
	{
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean displayMenu)
	{
		super.onCreateOptionsMenu(menu);
		return displayMenu;
	}

	/**
	 * @return	The first class the screen names as its parent that is another activity of this
	 * 			app, or null.
	 */
	private static String findParent(AndromoActivity activity)
	{
		for (String name : activity.getParentClassNamesArray())
		{
			if (name.equals(activity.getClass().getName()))
				continue;
			try
			{
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
				return name;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Not an activity of this app
			}
		}
		return null;
	}

	/**
	 * Decides whether a screen can navigate Up to its parent.
	 */
	public static class ActivityHelper
	{
		/**
		 * @param	activity	The screen.
		 * @param	style		The navigation style; "material" navigates Up to the parent.
		 *
		 * @return	true when a class the screen names as its parent is another activity of this app.
		 */
		public boolean isParentReachable(AndromoActivity activity, String style)
		{
			return findParent(activity) != null;
		}
	}
}
