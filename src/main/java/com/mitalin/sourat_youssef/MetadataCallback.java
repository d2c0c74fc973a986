package com.mitalin.sourat_youssef;

/**
 * Receives, on the main thread, the tags a {@link AssetTrackInfoTask} or {@link RemoteTrackInfoTask}
 * read from a file.
 */
interface MetadataCallback
{
	/** @param trackmetadata the file's tags, or null when none could be read. */
	void onMetadataReady(TrackMetadata trackmetadata);
}
