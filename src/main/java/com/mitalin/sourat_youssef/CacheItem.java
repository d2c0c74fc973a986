package com.mitalin.sourat_youssef;

/**
 * One entry of the audio cache: whether the audio is downloaded, the path of its file, its
 * status and its playback position.
 */
public class CacheItem
{
	public enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

	public boolean downloaded;
	public String fileName = "";
	public Status status = Status.NONE;
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
