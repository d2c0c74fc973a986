package com.mitalin.sourat_youssef;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch what the track info dialog shows: a live stream's status
 * ({@link ShoutcastInfoTask}) or a file's tags ({@link AssetTrackInfoTask}, {@link RemoteTrackInfoTask}).
 * Results are delivered in onPostExecute, on the main thread; a cancelled task delivers nothing.
 *
 * @param <P> what the task reads from (a URL or a file descriptor)
 * @param <R> the result handed to the callback
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
	/** Receives a live stream's status. */
	interface Callback
	{
		void onTrackInfoLoaded(TrackData trackData);

		/** Tells why the status page of the stream {@code url} gave no data: -1 unreadable, -3 no status page. */
		default void onFileStatus(String url, int status)
		{
		}
	}

	/** Points the retriever at {@code source}; the tasks that read tags override it. */
	void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	/** Reads artist, album and genre of {@code source}; null when it cannot be read or has no such tag. */
	TrackMetadata readTags(P source)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			setDataSource(retriever, source);
			TrackMetadata metadata = new TrackMetadata();
			metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			if (metadata.artist == null && metadata.album == null && metadata.genre == null)
				return null;
			return metadata;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (Exception e)
			{
				// already released or never opened
			}
		}
	}
}
