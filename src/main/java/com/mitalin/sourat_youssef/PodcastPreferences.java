package com.mitalin.sourat_youssef;

import android.content.Context;

/**
 * The saved audio preferences.
 */
final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * @return	The saved player mode, STREAM by default.
	 */
	static PlayerMode getPlayerMode(Context context)
	{
		String mode = context.getSharedPreferences("com.mitalin.sourat_youssef.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_MODE", PlayerMode.STREAM.name());
		return PlayerMode.valueOf(mode);
	}
}
