package com.mitalin.sourat_youssef;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * @return	"m:ss", or "h:mm:ss" from an hour on.
	 */
	static String formatTime(int millis)
	{
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
