package com.mitalin.sourat_youssef;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's helper: there is no ad service, so it shows nothing.
 */
public final class AdHelper
{
	public static void loadContentAd(Activity activity, LinearLayout layout)
	{
		AdLoader.loadAd(activity, layout, AdConfig.AdLocation.CONTENT);
	}

	public static void onActivityRestart()
	{
	}
}
