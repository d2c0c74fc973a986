package com.mitalin.sourat_youssef;

import android.util.Log;

/**
 * Stand-in for the analytics service: there is none, so each event is written to the log.
 */
public final class Analytics
{
	private static final String TAG = "Analytics";

	public static void logEvent(String category, String action, String label)
	{
		Log.i(TAG, "event " + category + " / " + action + " / " + label);
	}

	public static void logInfoEvent(String category, String action, String label)
	{
		Log.i(TAG, "info " + category + " / " + action + " / " + label);
	}

	public static void sendEvent(String category, String action, String label)
	{
		Log.i(TAG, "send " + category + " / " + action + " / " + label);
	}
}
