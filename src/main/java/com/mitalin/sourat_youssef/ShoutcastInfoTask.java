package com.mitalin.sourat_youssef;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, {@code http://host:port/7.html},
 * whose body is {@code currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,name},
 * and hands it to a {@link TrackInfoTask.Callback}: {@link TrackData#empty()} after
 * {@code onFileStatus(url, -1)} when the page cannot be read, or {@code -3} when it is no such page.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, TrackData>
{
	private static final int TIMEOUT_MS = 5000;
	private static final int MAX_BODY = 8192;

	private final TrackInfoTask.Callback callback;
	private String streamUrl;
	private int status;

	ShoutcastInfoTask(TrackInfoTask.Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackData doInBackground(String... urls)
	{
		streamUrl = urls[0];
		String body;
		try
		{
			body = readStatusPage(streamUrl);
		}
		catch (IOException e)
		{
			status = -1;
			return TrackData.empty();
		}
		String[] parts = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (parts.length == 7)
		{
			try
			{
				TrackData data = new TrackData(parts[6].trim());
				data.currentListeners = Integer.parseInt(parts[0].trim());
				data.online = Integer.parseInt(parts[1].trim());
				data.peakListeners = Integer.parseInt(parts[2].trim());
				data.maxListeners = Integer.parseInt(parts[3].trim());
				data.uniqueListeners = Integer.parseInt(parts[4].trim());
				data.bitrate = Integer.parseInt(parts[5].trim());
				return data;
			}
			catch (NumberFormatException e)
			{
				// not a status page
			}
		}
		status = -3;
		return TrackData.empty();
	}

	/** The body of 7.html at the host and port of {@code streamUrl} (at most MAX_BODY characters). */
	private static String readStatusPage(String streamUrl) throws IOException
	{
		URL stream = new URL(streamUrl);
		HttpURLConnection connection = (HttpURLConnection)new URL("http", stream.getHost(), stream.getPort(), "/7.html").openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast servers send the status page, not the stream, only to browser user agents.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			StringBuilder body = new StringBuilder();
			Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
			char[] buffer = new char[1024];
			int n;
			while (body.length() < MAX_BODY && (n = in.read(buffer)) > 0)
				body.append(buffer, 0, n);
			in.close();
			return body.toString();
		}
		finally
		{
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackData trackData)
	{
		if (status != 0)
			callback.onFileStatus(streamUrl, status);
		callback.onTrackInfoLoaded(trackData);
	}
}
