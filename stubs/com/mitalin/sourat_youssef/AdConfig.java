package com.mitalin.sourat_youssef;

/**
 * Stand-in for the ad service's configuration: only the ad location the screens name.
 */
public final class AdConfig
{
	public enum AdLocation
	{
		CONTENT
	}
}
