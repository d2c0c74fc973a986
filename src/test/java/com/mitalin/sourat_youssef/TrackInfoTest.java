/*
 * Tests the track info dialog that the audio screen opens from context menu group 6. A local
 * server answers /7.html, which the screen asks on a live stream's host, with the page field. It
 * counts requests in asked and waits on hold whenever a test needs the request kept open. Recorded
 * tracks get their tags from Robolectric's metadata retriever shadow, keyed by data source. info
 * selects an item and then polls until the progress dialog is gone, because the fetch runs on a
 * background task.
 */
package com.mitalin.sourat_youssef;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private final AppHost host = new AppHost();
	private final AtomicInteger asked = new AtomicInteger();
	private volatile String page;
	/**
	 * Starts at zero so that await returns at once; a test puts in a latch of one to keep the
	 * request waiting until it counts down.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(0);
	private HttpServer server;
	private String live;
	private Map<String, DataSource> assets;
	private ActivityController<Audio55354> controller;
	private Audio55354 screen;

	@Before
	public void open() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", ex -> {
			asked.incrementAndGet();
			try
			{
				hold.await();
			}
			catch (InterruptedException e)
			{
			}
			byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
			// A null page answers 404, and -1 tells HttpServer that no body follows.
			ex.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		live = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		host.bindable(AudioService.class);
		assets = host.decodeAssets();
		controller = Robolectric.buildActivity(Audio55354.class).setup();
		screen = controller.get();
		host.runServices();
	}

	@After
	public void close()
	{
		server.stop(0);
	}

	private int add(String uri, AudioItem.Type type)
	{
		AudioItem.Builder b = new AudioItem.Builder();
		b.uri = uri;
		b.title = "Item";
		b.description = "About";
		b.type = type;
		Playlist p = Audio55354_PlaylistManager.getCurrentPlaylist();
		p.items.add(b.build());
		// Returns the new item's position, which the tests then use as the menu item id.
		return p.size() - 1;
	}

	private Dialog info(int position) throws Exception
	{
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		assertTrue(screen.onContextItemSelected(item));
		// Polls for up to ten seconds while the latest dialog is a showing progress dialog, idling
		// every 10 ms so the task's result can reach the main thread.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); Thread.sleep(10))
			AppHost.idle();
		AppHost.idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int id)
	{
		TextView v = d.findViewById(id);
		// Hidden fields read as null, so assertPanel also checks which rows are shown.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	private static void assertPanel(Dialog d, String title, String artist, String album, String genre, String shoutcast)
	{
		assertTrue(d.isShowing());
		assertEquals(title, text(d, R.id.title_text));
		assertEquals(artist, text(d, R.id.artist_text));
		assertEquals(album, text(d, R.id.album_text));
		assertEquals(genre, text(d, R.id.genre_text));
		assertEquals(shoutcast, text(d, R.id.shoutcast_text));
	}

	@Test
	public void recordedTrackShowsItsTagsAlsoAfterRestart() throws Exception
	{
		DataSource first = assets.get("Audio55354/track_1.wav");
		ShadowMediaMetadataRetriever.addMetadata(first, METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(first, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(first, METADATA_KEY_GENRE, "Chant");
		Dialog d = info(0);
		assertPanel(d, "Track 1", "Singer", "Album", "Chant", null);
		assertEquals("A low tone", text(d, R.id.description_text));
		controller.recreate();
		screen = controller.get();
		host.runServices();
		// Robolectric keeps its own map of managed dialogs, so the reopening that the platform
		// does after a restart is done here.
		screen.showDialog(2);
		// After the restart the dialog must be a new object that shows the same tags.
		assertNotSame(d, ShadowDialog.getLatestDialog());
		assertPanel(ShadowDialog.getLatestDialog(), "Track 1", "Singer", "Album", "Chant", null);

		// Track 2 has no tags, so only its title and description appear.
		assertPanel(d = info(1), "Track 2", null, null, null, null);
		assertEquals("A middle tone", text(d, R.id.description_text));

		// A remote recorded URL also gets its tags from the retriever, keyed by the URL itself.
		String url = "http://127.0.0.1:1/remote.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Reciter");
		assertPanel(info(add(url, AudioItem.Type.RECORDED)), "Item", "Reciter", null, null, null);
	}

	@Test
	public void liveStreamShowsItsStatusPage() throws Exception
	{
		// The body's seven comma-separated fields fill the panel as the expected text shows: 3
		// listeners, 7 peak, 100 maximum, 5 unique and 128 kbps, with Sura 12 placed under the
		// item title.
		page = "<html><body>3,1,7,100,5,128,Sura 12</body></html>";
		String nl = System.getProperty("line.separator");
		assertPanel(info(add(live, AudioItem.Type.LIVE_STREAM)), "Item" + nl + nl + "Sura 12", null, null, null,
				"Stream is online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 7" + nl
				+ "Maximum listeners: 100" + nl + "Bitrate: 128 kbps");
		// A good page leaves no URL remembered as bad.
		assertNull(screen.lastBadTrackInfoHtml);
	}

	@Test
	public void badStatusPageIsRememberedAcrossRestart() throws Exception
	{
		// page is still null here, so the server answers 404; only the title shows, and the stream
		// URL is remembered as bad.
		assertPanel(info(add(live, AudioItem.Type.LIVE_STREAM)), "Item", null, null, null, null);
		assertEquals(live, screen.lastBadTrackInfoHtml);

		page = "<html><body>no status here</body></html>";
		String other = live + "2";
		assertPanel(info(add(other, AudioItem.Type.LIVE_STREAM)), "Item", null, null, null, null);
		assertEquals(other, screen.lastBadTrackInfoHtml);
		// Each of the two bad pages was fetched exactly once.
		assertEquals(2, asked.get());

		controller.recreate();
		screen = controller.get();
		host.runServices();
		assertEquals(other, screen.lastBadTrackInfoHtml);
		page = "<html><body>3,1,7,100,5,128,Sura 12</body></html>";
		// The bad URL survives the restart, so a page that is now good is not fetched: asked stays
		// 2 and no stream fields show.
		assertPanel(info(add(other, AudioItem.Type.LIVE_STREAM)), "Item", null, null, null, null);
		assertEquals(2, asked.get());
	}

	@Test
	public void unopenableAssetNoItemAndCancelledRead() throws Exception
	{
		// An asset that cannot be opened still shows its title and description, with no tags.
		Dialog d = info(add("Audio55354/missing.wav", AudioItem.Type.RECORDED));
		assertPanel(d, "Item", null, null, null, null);
		assertEquals("About", text(d, R.id.description_text));
		d.dismiss();

		// Asking for dialog 3 directly, with no item to show, creates no dialog and shows a toast
		// instead.
		screen.showDialog(3);
		AppHost.idle();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

		// Holding the request keeps the task running, so the progress dialog can be cancelled in
		// the middle of the fetch.
		hold = new CountDownLatch(1);
		page = "<html><body>3,1,7,100,5,128,Sura 12</body></html>";
		RoboMenuItem item = new RoboMenuItem(add(live, AudioItem.Type.LIVE_STREAM));
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		AppHost.idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		TrackInfoTask task = screen.trackInfoTask;
		progress.cancel();
		AppHost.idle();
		// Releasing the request after the cancel lets the task end, and the loop waits until it
		// reports FINISHED.
		hold.countDown();
		for (long end = System.currentTimeMillis() + 10000; task.getStatus() != AsyncTask.Status.FINISHED
				&& System.currentTimeMillis() < end; Thread.sleep(10))
			AppHost.idle();
		assertTrue(task.isCancelled());
		// The cancelled task must show no panel: the progress dialog stays the latest and is
		// closed, the chosen item is cleared, and the earlier panel stays dismissed.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
		assertNull(screen.trackInfoItem);
		assertFalse(d.isShowing());
	}
}
