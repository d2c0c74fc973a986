package com.mitalin.sourat_youssef;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL (or local path) in the background and hands them to a
 * {@link MetadataCallback}.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackMetadata>
{
	private final MetadataCallback callback;

	RemoteTrackInfoTask(MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls)
	{
		return readTags(urls[0]);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url)
	{
		retriever.setDataSource(url, new HashMap<String, String>());
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
	{
		callback.onMetadataReady(metadata);
	}
}
