/*
 * Static helpers return the application's label resource id and resolve a string resource id to
 * text.
 */
package com.mitalin.sourat_youssef;

import android.content.Context;

/**
 * The application's label.
 */
final class AppInfo
{
	private AppInfo()
	{
	}

	static int getDefaultLabelResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	static String getLabel(Context context, int resId)
	{
		return context.getString(resId);
	}
}
