package com.mitalin.sourat_youssef;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in an audio cache file other than the current one (its registered
 * map, else the file's, else a new map) and saves that file, as a foreground service; broadcasts
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	static final String ACTION_SET_DOWNLOADED = "com.mitalin.sourat_youssef.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST = "com.mitalin.sourat_youssef.AudioCacheUpdater.broadcast.";
	private static final String EXTRA = "com.mitalin.sourat_youssef.extra.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.goForeground(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		if (request == null || !ACTION_SET_DOWNLOADED.equals(request.getAction()))
			return;
		String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra(EXTRA + "KEY");
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			map.setFilePath(key, request.getStringExtra(EXTRA + "PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(this, filename);
			result = "SAVED";
		}
		catch (Exception ignored)
		{
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}
}
