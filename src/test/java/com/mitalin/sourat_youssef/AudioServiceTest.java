/*
 * Plays a three-track asset playlist through AudioService and the Audio55354 screen under
 * Robolectric's media player shadow, advancing the main looper's clock to let tracks run and end.
 * open builds the screen, runs the services it started and idles 100 ms. Clicks and row taps are
 * followed by host.runServices, so the service handles the resulting intents before the checks.
 * The assertions read the service state and now-playing text, the screen's text views, and the
 * Playlist object shared with Audio55354_PlaylistManager; the last test works on Playlist alone.
 */
package com.mitalin.sourat_youssef;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * The playlist file that playWaitsForItsPlaylist loads through the manager.
	 */
	private static final String FILE = "Audio55354_playlist.json";
	private AppHost host;
	private AudioService service;
	private Map<String, DataSource> sources;
	private Audio55354 screen;

	@Before
	public void setUp() throws Exception
	{
		host = new AppHost();
		service = host.bindable(AudioService.class);
		// Asset paths mapped to the data sources the player shadow uses, so tests can attach
		// failures or durations to a single track.
		sources = host.decodeAssets();
	}

	private ActivityController<Audio55354> open(Intent intent) throws Exception
	{
		ActivityController<Audio55354> c = Robolectric.buildActivity(Audio55354.class, intent).setup();
		screen = c.get();
		host.runServices();
		idle(100);
		return c;
	}

	private static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void click(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		host.runServices();
	}

	private String text(int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private TextView row(int i)
	{
		return ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(i).findViewById(R.id.row_title);
	}

	private boolean bold(int i)
	{
		Typeface t = row(i).getTypeface();
		// A row counts as bold only when its typeface exists and has exactly the bold style.
		return t != null && t.getStyle() == Typeface.BOLD;
	}

	private void assertPlaying(String title)
	{
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(title, service.getNowPlayingText());
	}

	@Test
	public void tappedRowPlays() throws Exception
	{
		open(null);
		assertPlaying("Track 1");
		row(1).performClick();
		host.runServices();
		idle(100);
		assertPlaying("Track 2");
		assertEquals("Track 2", text(R.id.track_title));
		// Track 2 lasts 3000 ms, which is shown as 0:03 and used as the seek bar's maximum.
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(3000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
		assertTrue(bold(1));
		assertFalse(bold(0));
	}

	@Test
	public void controls() throws Exception
	{
		// Opened from a notification, the screen starts nothing, so playback is Stopped until play
		// is pressed.
		open(new Intent().putExtra("fromNotification", true));
		assertEquals(AudioService.State.Stopped, service.getState());
		click(R.id.play);
		idle(600);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		int position = service.getCurrentPosition();
		assertTrue(position >= 600);
		View time = screen.findViewById(R.id.time_current);
		// While paused, the current time blinks: it is hidden after 500 ms, shown again after
		// another 500 ms, and stays visible once playback resumes.
		idle(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		idle(500);
		click(R.id.play);
		assertPlaying("Track 1");
		assertTrue(service.getCurrentPosition() >= position);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		assertPlaying("Track 2");
		click(R.id.prev);
		// Two steps back from Track 2 wrap past Track 1 to Track 3.
		click(R.id.prev);
		assertPlaying("Track 3");
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.runServices();
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void seekBarDragMovesPlayback() throws Exception
	{
		open(null);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// The listener is called as for a user drag to 1500 ms; the time shows whole seconds, so
		// 1500 ms reads 0:01.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		idle(0);
		assertEquals(1500, service.getCurrentPosition());
		assertEquals(1500, bar.getProgress());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void trackEndAdvancesByRepeatModeAndShuffle() throws Exception
	{
		open(null);
		// Track 1 ends within 2010 ms, and playback moves on to Track 2.
		idle(2010);
		assertPlaying("Track 2");
		// Each click on the repeat indicator changes the mode: first Track 2 replays, then the end
		// of Track 3 wraps to Track 1, and finally the end of Track 3 stops playback.
		click(R.id.indicator_repeat);
		idle(3010);
		assertPlaying("Track 2");
		click(R.id.indicator_repeat);
		click(R.id.next);
		idle(4010);
		assertPlaying("Track 1");
		click(R.id.indicator_repeat);
		click(R.id.prev);
		idle(4010);
		assertEquals(AudioService.State.Stopped, service.getState());
		click(R.id.indicator_shuffle);
		ArrayList<Integer> order = service.getPlaylist().shuffleOrder;
		// After the first track of the shuffle order is tapped and one track end passes, playback
		// is on the second entry of that order.
		row(order.get(0)).performClick();
		host.runServices();
		idle(4010);
		assertEquals(order.get(1), (Integer)service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.State.Playing, service.getState());
	}

	@Test
	public void reopenWhilePlayingAndFromNotification() throws Exception
	{
		ActivityController<Audio55354> first = open(null);
		row(2).performClick();
		host.runServices();
		first.pause().stop().destroy();
		host.runServices();
		// After the screen is destroyed, the service keeps a foreground notification whose tap
		// intent reopens Audio55354 with fromNotification set.
		PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
		Intent intent = shadowOf(tap).getSavedIntent();
		assertTrue(intent.getBooleanExtra("fromNotification", false));
		assertEquals(Audio55354.class.getName(), intent.getComponent().getClassName());
		open(intent);
		assertPlaying("Track 3");
		assertEquals("Track 3", text(R.id.track_title));
		assertTrue(bold(2));
	}

	@Test
	public void unplayableTrackStopsWithError() throws Exception
	{
		// Track 2 fails when its source is set, while Track 3 reports 4000 ms and raises a player
		// error at 1000 ms, so both failures happen within the 1010 ms idle.
		ShadowMediaPlayer.addException(sources.get("Audio55354/track_2.wav"), new IOException("bad"));
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(4000, 0);
		broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(sources.get("Audio55354/track_3.wav"), broken);
		open(null);
		for (int i = 1; i <= 2; i++)
		{
			row(i).performClick();
			host.runServices();
			idle(1010);
			assertEquals(AudioService.State.Stopped, service.getState());
			assertEquals("Unable to play Track " + (i + 1), text(R.id.track_title));
			assertTrue(shadowOf(service).isForegroundStopped());
		}
		row(0).performClick();
		host.runServices();
		assertPlaying("Track 1");
	}

	@Test
	public void managerListReachesRunningService() throws Exception
	{
		ActivityController<Audio55354> c = open(null);
		row(2).performClick();
		host.runServices();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		c.pause().stop().destroy();
		host.runServices();
		// The refresh leaves the manager holding the expanded playlist, and the service plays from
		// that same object.
		Playlist expanded = Audio55354_PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, service.getPlaylist());
		assertEquals(2, expanded.getCurrentIndex());
		assertPlaying("Track 3");
	}

	@Test
	public void playWaitsForItsPlaylist() throws Exception
	{
		open(null).pause().stop().destroy();
		host.runServices();
		String id = service.getPlaylist().playlistId;
		// A freshly bound service has no playlist even after the load intent runs; it gets one
		// only when a PLAY intent names the playlist id.
		service = host.bindable(AudioService.class);
		host.run(Audio55354_PlaylistManager.createLoadIntent(host.app, FILE));
		idle(0);
		assertNull(service.getPlaylist());
		Intent play = new Intent("com.mitalin.sourat_youssef.audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra("com.mitalin.sourat_youssef.extra.TRACK_INDEX", 2)
				.putExtra("com.mitalin.sourat_youssef.extra.PLAYLIST_ID", id)
				.putExtra("com.mitalin.sourat_youssef.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
						Audio55354_PlaylistManager.createLoadIntent(host.app, FILE), 0));
		// Play is deferred: the service stays Stopped until the service behind the load pending
		// intent has run.
		host.run(play);
		assertEquals(AudioService.State.Stopped, service.getState());
		host.runServices();
		assertPlaying("Track 3");
		assertSame(Audio55354_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
	}

	@Test
	public void advancing()
	{
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "n");
		Playlist empty = e.build();
		// An empty playlist cannot move in either direction.
		assertFalse(empty.next(Playlist.AdvanceMode.MANUAL));
		assertFalse(empty.previous());
		String[] a = {"a", "b", "c"};
		Playlist p = e.expand(a, a, a, new String[] {"RECORDED", "RECORDED", "RECORDED"}).build();
		// From the first track, previous wraps to the last one, index 2.
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// A manual next ignores one-track repeat and wraps from 2 to 0.
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(7);
		// An index past the end still advances to 0.
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		// With shuffle on, previous from index 0 goes to the entry before it in the order [2, 0,
		// 1], which is 2.
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		p.shuffleOrder.remove(0);
		p.setCurrentIndex(-1);
		// After an entry is removed and the index is set to -1, next restores the order to all
		// three tracks and starts at its first entry.
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(3, p.shuffleOrder.size());
		assertEquals(p.shuffleOrder.get(0), (Integer)p.getCurrentIndex());
	}
}
