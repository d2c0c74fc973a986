/*
 * Drives AudioCacheService against a local HTTP server that streams a fixed 50,000-byte body, then
 * checks the cache map, the files on disk and the local broadcasts. setUp binds the service
 * through AppHost and records every cache and downloader broadcast in a list, which last and count
 * search. start builds the action intents that host.run delivers, and host.runServices then
 * executes the services they start. CUR is the service's current map file and OWN a second map
 * file that tests save, load and merge.
 */
package com.mitalin.sourat_youssef;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * P, B and X are the prefixes of the app's actions, broadcasts and extras; CUR and OWN are map
	 * file names in the app's files directory.
	 */
	static final String P = "com.mitalin.sourat_youssef.", B = P + "AudioCache.broadcast.", X = P + "extra.",
			CUR = "audio_cache.dat", OWN = "Audio55354_cache.dat";
	final AppHost host = new AppHost();
	final List<Intent> got = new ArrayList<>();
	final byte[] audio = new byte[50000];
	AudioCacheService s;
	HttpServer server;
	String base;

	@Before
	public void setUp() throws Exception
	{
		// Registering null under both names clears any map an earlier test left registered through
		// the service's static registry.
		AudioCacheService.registerCache(CUR, null);
		AudioCacheService.registerCache(OWN, null);
		s = host.bindable(AudioCacheService.class);
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		for (String a : "ALREADY_IN_CACHE DOWNLOADED DELETED LOADED SAVED ERROR".split(" "))
			filter.addAction(B + a);
		// With the default category in the filter, broadcasts that carry that category still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				got.add(intent);
			}
		}, filter);
		// The body counts up modulo 256, so a shifted or truncated copy differs from it.
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte) i;
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// a.mp3 is accepted audio, page.mp3 is refused by its content type and gone.mp3 by its 404
		// status.
		serve("/a.mp3", 200, "audio/mpeg", null);
		serve("/page.mp3", 200, "text/html", null);
		serve("/gone.mp3", 404, "text/plain", null);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/**
	 * Every response announces the full length but writes the first 1000 bytes and flushes them
	 * before the rest. When half is given, it counts down half[0] and waits up to 10 seconds on
	 * half[1], so a test can act while the download is midway.
	 */
	void serve(String path, int code, String type, CountDownLatch[] half)
	{
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(code, audio.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(audio, 0, 1000);
				out.flush();
				if (half != null)
				{
					half[0].countDown();
					half[1].await(10, TimeUnit.SECONDS);
				}
				out.write(audio, 1000, audio.length - 1000);
			}
			catch (InterruptedException e)
			{
			}
		});
	}

	Intent start(String action, String uri)
	{
		return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
	}

	/**
	 * Returns the latest received broadcast with that action, or null if none came.
	 */
	Intent last(String action)
	{
		Intent found = null;
		for (Intent intent : got)
			if (intent.getAction().equals(action))
				found = intent;
		return found;
	}

	int count(String action)
	{
		int n = 0;
		for (Intent intent : got)
			n += intent.getAction().equals(action) ? 1 : 0;
		return n;
	}

	/**
	 * Polls for up to 1000 rounds of 10 ms, about 10 seconds, running pending main-looper work
	 * each round, and fails if the condition is still false.
	 */
	static void until(BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			AppHost.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Creates an empty file under the cache directory; the assertion fails if the file already
	 * exists.
	 */
	File file(String name) throws Exception
	{
		File file = new File(s.cache.getDirectory(), name);
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		return file;
	}

	/**
	 * The path is set before the item is marked cached.
	 */
	void cached(AudioCacheMap map, String uri, String path)
	{
		map.setFilePath(uri, path);
		map.setCached(uri, true);
	}

	@Test
	public void downloadFetchesRecordsAutoplaysAndIsThenInCache() throws Exception
	{
		String uri = base + "/a.mp3";
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		// a device's uptime clock is past the downloader's first progress interval
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The autoplay pending intent is sent once the download finishes, as the "play" broadcast
		// checked below confirms.
		host.run(start("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
		host.runServices();

		String path = s.getFilePath(uri);
		assertTrue(path.startsWith(s.cache.getDirectory()) && path.endsWith("a.mp3"));
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		assertTrue(s.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, s.cache.getStatus(uri));
		assertEquals(path, last(B + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
		// The last progress broadcast reports the whole 50,000-byte body.
		assertEquals(audio.length, last(P + "FileDownloader.broadcast.PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

		// A second request for the same URI is answered from the map: no downloader starts and the
		// service leaves the foreground.
		host.run(start("DOWNLOAD", uri));
		AppHost.idle();
		assertEquals(path, last(B + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertNull(shadowOf(host.app).getNextStartedService());
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void cancelStopsTheDownloadAndRemovesThePartialFile() throws Exception
	{
		String uri = base + "/slow.mp3";
		CountDownLatch[] half = {new CountDownLatch(1), new CountDownLatch(1)};
		serve("/slow.mp3", 200, "audio/mpeg", half);
		host.run(start("DOWNLOAD", uri));
		// The downloader is built and started by hand with start id 1, so the cancel below reaches
		// the same instance while the server is blocked after 1000 bytes.
		Intent request = shadowOf(host.app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		downloader.onStartCommand(request, 0, 1);
		assertTrue(half[0].await(10, TimeUnit.SECONDS));

		// The cancel carries the same URI and start id 2; only after it is delivered does half[1]
		// let the server send the remaining bytes.
		downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
				.putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
		half[1].countDown();
		until(() -> s.cache.getStatus(uri) == CacheItem.Status.CANCELLED);
		assertFalse(new File(s.getFilePath(uri)).exists());
		assertFalse(s.isCached(uri));
		assertNull(last(B + "DOWNLOADED"));
	}

	@Test
	public void refusedDownloadsSendTheirError() throws Exception
	{
		// Each case pairs a path with text that the ERROR broadcast's FILE extra must contain: the
		// refused content type or the status code.
		String[][] cases = {{"/page.mp3", "text/html"}, {"/gone.mp3", "404"}};
		for (String[] c : cases)
		{
			String uri = base + c[0];
			host.run(start("DOWNLOAD", uri));
			host.runServices();
			assertTrue(last(B + "ERROR").getStringExtra(X + "FILE").contains(c[1]));
			assertEquals(CacheItem.Status.ERROR, s.cache.getStatus(uri));
			assertFalse(new File(s.getFilePath(uri)).exists());
			assertFalse(s.isCached(uri));
		}

		// The connection drops between queueing and downloading, then a new request is not queued
		host.run(start("DOWNLOAD", base + "/a.mp3"));
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		host.runServices();
		assertTrue(last(B + "ERROR").getStringExtra(X + "FILE").contains("No network connection"));
		assertFalse(new File(s.getFilePath(base + "/a.mp3")).exists());
		// Once the network is down, a new request is neither started nor added to the map.
		host.run(start("DOWNLOAD", base + "/b.mp3"));
		assertNull(shadowOf(host.app).getNextStartedService());
		assertFalse(s.cache.contains(base + "/b.mp3"));
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndForgetsIt() throws Exception
	{
		String uri = base + "/d.mp3", missing = base + "/m.mp3";
		File file = file("d.mp3");
		cached(s.cache, uri, file.getPath());
		// The second URI points at a file that does not exist, so deleting it only resets the
		// entry.
		cached(s.cache, missing, file.getPath() + ".x");
		host.run(start("DELETE", missing));
		assertFalse(s.isCached(missing));
		assertEquals(CacheItem.Status.READY, s.cache.getStatus(missing));

		host.run(start("DELETE", uri));
		until(() -> last(B + "DELETED") != null);
		assertEquals(uri, last(B + "DELETED").getStringExtra(X + "FROM_URI"));
		// Exactly one DELETED broadcast arrives, and it is for the existing file alone.
		assertEquals(1, count(B + "DELETED"));
		assertFalse(file.exists());
		assertFalse(s.isCached(uri));
		assertEquals(CacheItem.Status.READY, s.cache.getStatus(uri));
	}

	@Test
	public void saveAndLoadTheMapAndTheirErrors() throws Exception
	{
		String uri = base + "/s.mp3";
		// No CUR file exists yet, so switching to it sends one ERROR.
		s.setCurrentFile(CUR, true);
		host.runServices();
		assertEquals(1, count(B + "ERROR"));
		host.run(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "FILENAME", OWN).putExtra(X + "MERGE_AND_DELETE", true));
		host.runServices();
		// A missing file given to the merging loader is reported as not found and sends no ERROR,
		// as the unchanged count shows.
		assertTrue(AudioCacheService.isNotFound(host.app, OWN));
		assertEquals(1, count(B + "ERROR"));

		cached(s.cache, uri, "/x/s.mp3");
		s.setPlaybackPosition(uri, 7);
		s.setStatus(uri, CacheItem.Status.STOPPED);
		host.run(start("SAVE_CACHE", null));
		host.runServices();
		assertEquals(CUR, last(B + "SAVED").getStringExtra(X + "FILENAME"));

		// The in-memory position is changed after saving, so the load below shows the saved value
		// 7 replacing 99.
		s.setPlaybackPosition(uri, 99);
		host.run(start("LOAD_CACHE", null));
		host.runServices();
		assertEquals(CUR, last(B + "LOADED").getStringExtra(X + "FILENAME"));
		CacheItem item = s.getItem(uri);
		assertTrue(item.downloaded);
		assertEquals("/x/s.mp3", item.fileName);
		assertEquals(CacheItem.Status.STOPPED, item.status);
		assertEquals(7, item.progress);

		try (FileOutputStream out = host.app.openFileOutput(CUR, 0))
		{
			// A five-byte file the loader rejects, as the second ERROR shows; after that failure
			// the map keeps its earlier values.
			out.write(new byte[] {0, 0, 0, 5, 1});
		}
		host.run(start("LOAD_CACHE", null));
		host.runServices();
		assertEquals(2, count(B + "ERROR"));
		assertEquals(7, s.getItem(uri).progress);

		// Another file's map loads for later use, and that file can be loaded again
		new AudioCacheMap(null).write(host.app, OWN);
		host.run(start("LOAD_CACHE", null).putExtra(X + "FILENAME", OWN));
		host.runServices();
		host.run(start("LOAD_CACHE", null).putExtra(X + "FILENAME", OWN));
		// A service start is still issued for OWN after it has been loaded once.
		assertNotNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void mergeLoadFoldsTheScreensCacheInAndDeletesIt() throws Exception
	{
		String a = base + "/a.mp3", b = base + "/b.mp3";
		s.setCurrentFile(CUR, true);
		host.runServices();
		// Both maps hold b, the current one at cur.mp3 and the one written to OWN at own.mp3,
		// while only OWN holds a.
		File current = file("cur.mp3"), own = file("own.mp3");
		cached(s.cache, b, current.getPath());
		AudioCacheMap screens = new AudioCacheMap(null);
		cached(screens, a, "/x/a.mp3");
		cached(screens, b, own.getPath());
		screens.write(host.app, OWN);

		host.run(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "FILENAME", OWN).putExtra(X + "MERGE_AND_DELETE", true));
		// Waits for the merge to delete the OWN file and for the superseded audio file to be
		// removed.
		until(() -> !host.app.getFileStreamPath(OWN).exists() && last(B + "DELETED") != null);
		assertEquals(OWN, last(B + "LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(s.isCached(a));
		// The merged entry for b takes OWN's path, and the current map's old file cur.mp3 is
		// deleted.
		assertEquals(own.getPath(), s.getFilePath(b));
		assertEquals(current.getPath(), last(B + "DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(current.exists());
		assertTrue(AudioCacheService.isNotFound(host.app, OWN));
		assertNull(AudioCacheService.findCache(OWN));
		// After the merge no map is registered under OWN, while CUR still maps to the service's
		// cache.
		assertSame(s.cache, AudioCacheService.findCache(CUR));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
	{
		String uri = base + "/a.mp3";
		s.setCurrentFile(OWN, true);
		host.runServices();
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		host.run(start("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
		// The request is queued while OWN is current; its map is then registered and saved, and
		// CUR becomes current before the downloader runs.
		AudioCacheService.registerCache(s.currentFilename, s.cache);
		s.saveFile(s.currentFilename);
		s.setCurrentFile(CUR, false);
		host.runServices();

		AudioCacheMap saved = AudioCacheMap.read(host.app, OWN);
		// The result lands in OWN's saved map and not in the service's current map, yet autoplay
		// still fires.
		assertTrue(saved.isCached(uri));
		String path = saved.getFilePath(uri);
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		assertFalse(s.isCached(uri));
		assertEquals(path, last(B + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}
}
