package com.mitalin.sourat_youssef;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the audio cache map registered under FILENAME to that app-private file, as a foreground
 * service, and broadcasts SAVED or ERROR. Also holds the foreground notification AudioCacheUpdater uses.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST = "com.mitalin.sourat_youssef.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.mitalin.sourat_youssef.extra.FILENAME";
	// Not AudioCacheService's id, so stopping these services leaves its download notification alone.
	private static final int NOTIFICATION_ID = 0x0ac5;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Puts a service started with startForegroundService in the foreground with a plain notification
	 * on the "audio_cache" channel.
	 */
	static void goForeground(Service service)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_downloading))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOngoing(true)
				.build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		goForeground(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each startForegroundService, also to a running instance, waits for a startForeground.
		goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		if (request == null)
			return;
		String filename = request.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findCache(filename);
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				map.write(this, filename);
				result = "SAVED";
			}
			catch (Exception ignored)
			{
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}
}
