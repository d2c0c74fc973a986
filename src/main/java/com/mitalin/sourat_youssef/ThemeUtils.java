package com.mitalin.sourat_youssef;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Finds the theme a screen runs with.
 */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * @return	The activity's theme resource id (the application's when it sets none).
	 */
	static int getThemeStyle(Context context)
	{
		if (context instanceof Activity)
		{
			Activity activity = (Activity)context;
			try
			{
				return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Fall back to the application's theme
			}
		}
		return context.getApplicationInfo().theme;
	}
}
