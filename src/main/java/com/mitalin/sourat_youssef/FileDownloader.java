/*
 * Downloads the URL of each request into a file on the service's single worker thread, one request
 * at a time, and reports each step as a local broadcast named ERROR, CANCELLED, DOWNLOADING,
 * PROGRESS or DOWNLOADED. A CANCEL intent records its URI and timestamp in a shared map on the
 * main thread. The worker checks that map before it starts and between chunks, so a cancel can
 * stop a download that is already running. A transfer that fails or is cancelled deletes its
 * partly written file.
 */
package com.mitalin.sourat_youssef;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per request to a file over HTTP, one request after another, and reports each
 * step with a local broadcast carrying the request's extras. A CANCEL stops the downloads of its
 * URI queued before its timestamp.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.mitalin.sourat_youssef.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.mitalin.sourat_youssef.FileDownloader.broadcast.";
	private static final String EXTRA = "com.mitalin.sourat_youssef.extra.";
	private static final long PROGRESS_INTERVAL_MS = 250;

	// URI -> TIMESTAMP of its latest CANCEL; written on the main thread, read on the worker.
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here on the main thread so it reaches a download already running; the worker ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (uri != null)
				cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri, long queued)
	{
		Long cancelledAt = cancels.get(uri);
		// A cancel covers requests queued at or before its timestamp. For example, after a cancel
		// at 1000, a request queued at 1000 is cancelled, but one queued at 1001 still runs.
		return cancelledAt != null && queued <= cancelledAt;
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		// CANCEL intents also land in the worker queue through super.onStartCommand, but
		// onStartCommand has already handled them, so the worker skips them.
		if (request == null || ACTION_CANCEL.equals(request.getAction()))
			return;
		String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		String toPath = request.getStringExtra(EXTRA + "TO_PATH");
		// A missing timestamp reads as 0, which any recorded cancel of the same URI covers.
		long queued = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
		{
			send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Nothing to download"));
			return;
		}
		if (isCancelled(fromUri, queued))
		{
			send(reply(request, "CANCELLED"));
			return;
		}
		File file = new File(toPath);
		// An existing file counts as downloaded unless OVERWRITE asks for a fresh copy.
		if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
		{
			send(reply(request, "DOWNLOADED"));
			return;
		}
		if (!ConnectivityChecker.isConnected())
		{
			send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "No network connection: " + fromUri));
			return;
		}
		send(reply(request, "DOWNLOADING"));
		try
		{
			send(reply(request, download(request, fromUri, file, queued) ? "DOWNLOADED" : "CANCELLED"));
		}
		catch (Exception e)
		{
			String message = e.getMessage() != null ? e.getMessage() : e.toString();
			send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
		}
	}

	/**
	 * Copies the URL's body into file; false when cancelled. A partly written file is removed.
	 */
	private boolean download(Intent request, String fromUri, File file, long queued) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try
		{
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status outside 200–299, such as 304 or 404, fails; the catch in onHandleIntent
			// turns it into an ERROR broadcast.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null)
			{
				// Drops parameters and case, so "Audio/MPEG; charset=x" is matched as
				// "audio/mpeg".
				String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
				for (String r : refused)
					if (mime.equalsIgnoreCase(r))
						throw new IOException("Unacceptable content type " + mime + ": " + fromUri);
			}
			// getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is then 0.
			long total = Math.max(connection.getContentLength(), 0);
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[16384];
			long bytes = 0, lastProgress = 0;
			for (int n; (n = in.read(buffer)) != -1; )
			{
				if (isCancelled(fromUri, queued))
					return false;
				out.write(buffer, 0, n);
				bytes += n;
				long now = SystemClock.elapsedRealtime();
				// Sends at most one PROGRESS per 250 ms; lastProgress starts at 0 and
				// elapsedRealtime counts from boot, so the first chunk is reported.
				if (now - lastProgress >= PROGRESS_INTERVAL_MS)
				{
					lastProgress = now;
					send(reply(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
			// Closing here, not in finally, means a failing close throws before complete is set,
			// so the file is deleted and ERROR is sent.
			out.close();
			complete = true;
			return true;
		}
		finally
		{
			close(in);
			// On a cancel or an exception, the partial file is closed and deleted, so a later
			// request does not take it as already downloaded.
			if (out != null && !complete)
			{
				close(out);
				file.delete();
			}
			connection.disconnect();
		}
	}

	private static void close(Closeable stream)
	{
		if (stream == null)
			return;
		try
		{
			stream.close();
		}
		catch (IOException ignored)
		{
		}
	}

	private Intent reply(Intent request, String name)
	{
		// Every broadcast carries all the request's extras, so receivers can tell which download
		// it concerns.
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
