package com.mitalin.sourat_youssef;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does for tests what Android does and Robolectric only records: runs the services the app starts
 * (an IntentService on its own worker thread) and connects bound ones.
 */
class AppHost
{
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	/** A fresh app: no receivers or shared playlist left over from an earlier test in the same sandbox. */
	AppHost()
	{
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Audio55354_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Creates the service so that bindService connects to it. */
	<T extends Service> T bindable(Class<T> serviceClass)
	{
		T service = Robolectric.buildService(serviceClass).create().get();
		services.put(serviceClass, service);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
				service.onBind(new Intent(app, serviceClass)));
		return service;
	}

	/** Runs every service started so far and what those start in turn, letting the main thread catch up between. */
	void runServices() throws Exception
	{
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
			run(intent);
	}

	/** Delivers one start intent; an IntentService's worker finishes it before this returns. */
	Service run(Intent intent) throws Exception
	{
		Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Service service = services.get(serviceClass);
		if (service == null)
		{
			service = Robolectric.buildService(serviceClass, intent).create().get();
			if (!(service instanceof IntentService))
				services.put(serviceClass, service);
		}
		service.onStartCommand(intent, 0, ++startId);
		if (service instanceof IntentService)
		{
			Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			shadowOf((Looper)looper.get(service)).idle();
		}
		return service;
	}

	/**
	 * Gives Robolectric's MediaPlayer the length of each shipped track, read from its WAV header as a
	 * device's decoder would. An asset is known to the shadows by its offset in the app's package.
	 *
	 * @return	The data source of each track, by asset path.
	 */
	Map<String, DataSource> decodeAssets() throws Exception
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		Map<String, DataSource> sources = new HashMap<>();
		AssetManager assets = app.getAssets();
		for (String path : app.getResources().getStringArray(R.array.Audio55354_track_files))
		{
			AssetFileDescriptor fd = assets.openFd(path);
			DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
			fd.close();
			try (InputStream in = assets.open(path))
			{
				byte[] header = new byte[44];
				new DataInputStream(in).readFully(header);
				int byteRate = (header[28] & 0xFF) | (header[29] & 0xFF) << 8 | (header[30] & 0xFF) << 16 | (header[31] & 0xFF) << 24;
				int dataSize = (header[40] & 0xFF) | (header[41] & 0xFF) << 8 | (header[42] & 0xFF) << 16 | (header[43] & 0xFF) << 24;
				ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int)(dataSize * 1000L / byteRate), 0));
			}
			sources.put(path, source);
		}
		return sources;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
