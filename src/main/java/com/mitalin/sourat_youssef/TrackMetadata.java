package com.mitalin.sourat_youssef;

/**
 * The tags read from an audio file: artist, album and genre (each null when the file lacks it).
 */
final class TrackMetadata
{
	public String artist;
	public String album;
	public String genre;
}
