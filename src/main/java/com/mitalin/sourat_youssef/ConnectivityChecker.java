/*
 * Answers whether the device has a connected active network, using the application context that
 * init keeps.
 */
package com.mitalin.sourat_youssef;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network; init keeps the application context it asks.
 */
public final class ConnectivityChecker
{
	private static Context appContext;

	private ConnectivityChecker()
	{
	}

	public static void init(Context context)
	{
		// Keeping the application context rather than the caller's, which may be an activity,
		// avoids holding a screen in a static field.
		appContext = context.getApplicationContext();
	}

	public static boolean isConnected()
	{
		// Before init, no connection is reported.
		if (appContext == null)
			return false;
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public static boolean isNetworkAllowed()
	{
		return isConnected();
	}
}
