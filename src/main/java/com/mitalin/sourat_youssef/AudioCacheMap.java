package com.mitalin.sourat_youssef;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: audio URI to CacheItem, kept in an app-private file. Its methods lock the map,
 * so a worker thread and the main thread can use it together; listeners are called outside the lock.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public volatile CacheManager.StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	private final HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	// The entry of key, created when missing; callers hold the lock.
	private CacheItem entry(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	public void setStatus(String key, CacheItem.Status status)
	{
		synchronized (this)
		{
			entry(key).status = status;
		}
		CacheManager.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, status);
	}

	public synchronized void setCached(String key, boolean cached)
	{
		entry(key).downloaded = cached;
	}

	public synchronized String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.fileName != null ? item.fileName : "";
	}

	public synchronized void setFilePath(String key, String path)
	{
		entry(key).fileName = path;
	}

	public synchronized void setProgress(String key, int progress)
	{
		entry(key).progress = progress;
	}

	/**
	 * The app's folder for audio on external storage.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mitalin.sourat_youssef/files/Music").getPath();
	}

	/**
	 * A path in getDirectory() named after the URI's last segment, keeping its extension, that
	 * neither exists nor belongs to another entry ("name_1.mp3", "name_2.mp3"... when taken).
	 */
	public synchronized String generateFilePath(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		int dot = name.lastIndexOf('.');
		String extension = dot > 0 ? name.substring(dot) : "";
		String base = dot > 0 ? name.substring(0, dot) : name;
		if (base.length() == 0)
			base = "audio";
		if (base.length() > 64)
			base = base.substring(0, 64);
		String directory = getDirectory();
		File file = new File(directory, base + extension);
		for (int i = 1; file.exists() || isUsed(file.getPath()); i++)
			file = new File(directory, base + "_" + i + extension);
		return file.getPath();
	}

	private boolean isUsed(String path)
	{
		for (CacheItem item : items.values())
			if (path.equals(item.fileName))
				return true;
		return false;
	}

	/**
	 * Takes other's entries this map lacks or has not downloaded. Where both hold a key with
	 * different downloaded files, this map's stays and other's file is deleted; deleteListener
	 * gets the result.
	 */
	public void merge(AudioCacheMap other)
	{
		HashMap<String, CacheItem> theirs;
		synchronized (other)
		{
			theirs = new HashMap<>(other.items);
		}
		final ArrayList<String> doomedKeys = new ArrayList<>();
		final ArrayList<String> doomedPaths = new ArrayList<>();
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> e : theirs.entrySet())
			{
				CacheItem mine = items.get(e.getKey());
				CacheItem their = e.getValue();
				if (mine == null || (!mine.downloaded && their.downloaded))
				{
					items.put(e.getKey(), their);
				}
				else if (mine.downloaded && their.downloaded && their.fileName != null
						&& their.fileName.length() > 0 && !their.fileName.equals(mine.fileName))
				{
					doomedKeys.add(e.getKey());
					doomedPaths.add(their.fileName);
				}
			}
		}
		for (int i = 0; i < doomedKeys.size(); i++)
		{
			final String key = doomedKeys.get(i);
			final String path = doomedPaths.get(i);
			new FileDeleter(new FileDeleter.DeleteCallback()
			{
				@Override
				public void onResult(boolean success)
				{
					DeleteListener listener = deleteListener;
					if (listener != null)
						listener.onDelete(key, path, success);
				}
			}).execute(path);
		}
	}

	/**
	 * Reads a map written by write from the app-private file; FileNotFoundException when it is missing.
	 */
	public static AudioCacheMap read(Context context, String filename) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try
		{
			for (int n = in.readInt(); n > 0; n--)
			{
				CacheItem item = new CacheItem();
				String key = in.readUTF();
				item.downloaded = in.readBoolean();
				item.fileName = in.readUTF();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.progress = in.readInt();
				map.items.put(key, item);
			}
		}
		finally
		{
			in.close();
		}
		return map;
	}

	/**
	 * Writes every entry to the app-private file, replacing it.
	 */
	public void write(Context context, String filename) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		synchronized (this)
		{
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> e : items.entrySet())
			{
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.fileName != null ? item.fileName : "");
				out.writeUTF(item.status != null ? item.status.name() : CacheItem.Status.NONE.name());
				out.writeInt(item.progress);
			}
		}
		OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			bytes.writeTo(file);
		}
		finally
		{
			file.close();
		}
	}
}
