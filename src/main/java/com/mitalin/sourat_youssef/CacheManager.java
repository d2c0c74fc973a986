package com.mitalin.sourat_youssef;

/**
 * What the audio cache offers its users: the entry, download state, file path, playback position
 * and status of each audio URI.
 */
public interface CacheManager
{
	CacheItem getItem(String path);

	boolean isDownloaded(String path);

	boolean isCached(String path);

	String getFilePath(String path);

	void setPlaybackPosition(String filename, int progress);

	void setStatus(String filename, CacheItem.Status status);

	void setCached(String filename, boolean cached);

	interface StatusListener
	{
		void onStatusChanged(String path, CacheItem.Status status);
	}
}
