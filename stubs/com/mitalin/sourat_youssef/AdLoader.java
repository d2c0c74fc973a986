package com.mitalin.sourat_youssef;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is none, so no ad is loaded and the layout stays empty.
 */
public final class AdLoader
{
	public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdLocation location)
	{
	}
}
