package com.mitalin.sourat_youssef;

/**
 * The status of a live stream as its server's status page (7.html) reports it: listener counts,
 * bitrate and the name of the current track.
 */
final class TrackData
{
	private static final TrackData EMPTY = new TrackData("");

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String name;

	TrackData(String name)
	{
		this.name = (name != null ? name : "");
	}

	/** The current track's name, "" when there is none. */
	String getName()
	{
		return name;
	}

	/** The one shared instance that stands for "no stream data"; compare it by identity. */
	static TrackData empty()
	{
		return EMPTY;
	}
}
