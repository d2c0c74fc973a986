/*
 * IntentService handles requests one at a time on a worker thread, so loads of different files
 * never overlap here; callers learn the outcome only from the local broadcast.
 */
package com.mitalin.sourat_youssef;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads an audio cache map from an app-private file in the background, registers it with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String BROADCAST = "com.mitalin.sourat_youssef.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "com.mitalin.sourat_youssef.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.mitalin.sourat_youssef.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		if (request == null)
			return;
		String filename = request.getStringExtra(EXTRA_FILENAME);
		String result;
		try
		{
			// Registration happens only when read succeeds, so a failed load leaves any map
			// already registered under this name untouched.
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (Exception e)
		{
			result = "ERROR";
		}
		// The merge-and-delete flag is copied from the request, false when absent, so receivers
		// can act on it alongside the result.
		Intent intent = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
