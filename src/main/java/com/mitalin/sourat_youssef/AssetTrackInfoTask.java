package com.mitalin.sourat_youssef;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset audio file in the background (the descriptor is closed afterwards)
 * and hands them to a {@link MetadataCallback}.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata>
{
	private final MetadataCallback callback;

	AssetTrackInfoTask(MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... fds)
	{
		try
		{
			return readTags(fds[0]);
		}
		finally
		{
			try
			{
				fds[0].close();
			}
			catch (IOException e)
			{
				// nothing more to do with it
			}
		}
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd)
	{
		retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
	{
		callback.onMetadataReady(metadata);
	}
}
