/*
 * Tests the playlist manager service together with the audio screen that drives it. Setup binds
 * AudioService, decodes the assets and registers a local receiver that records each manager
 * broadcast in seen as "NAME:STATUS". Each test then compares seen after opening the screen (open)
 * or after sending intents straight to a manager (run). Actions and extras are built from the P
 * and X prefixes, so these must match the strings the manager reads. The manager's current
 * playlist is reached through static methods, so it is shared between manager instances within a
 * test.
 */
package com.mitalin.sourat_youssef;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.lang.reflect.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * P prefixes actions and broadcasts, X prefixes extras, and F is the playlist file the manager
	 * keeps in app storage.
	 */
	static final String P = "com.mitalin.sourat_youssef.Audio55354.PlaylistManager.", F = "Audio55354_playlist.json",
			X = "com.mitalin.sourat_youssef.PlaylistManager.extra.";
	final AppHost host = new AppHost();
	final List<String> seen = new ArrayList<>();
	SharedPreferences prefs;
	AudioService service;

	@Before
	public void setUp() throws Exception
	{
		service = host.bindable(AudioService.class);
		host.decodeAssets();
		prefs = host.app.getSharedPreferences("com.mitalin.sourat_youssef.AudioActivity", 0);
		IntentFilter filter = new IntentFilter();
		for (String a : "LOADED NOT_LOADED EXPANDED SAVED".split(" "))
			filter.addAction(P + "broadcast.PLAYLIST_" + a);
		filter.addAction(P + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent i)
			{
				// Cuts P and "broadcast." (10 characters) from the action. For example,
				// PLAYLIST_SAVED sent with no STATUS extra becomes "PLAYLIST_SAVED:null".
				seen.add(i.getAction().substring(P.length() + 10) + ":" + i.getStringExtra(X + "STATUS"));
			}
		}, filter);
	}

	private ActivityController<Audio55354> open() throws Exception
	{
		seen.clear();
		// setup() runs the screen up to resume, and runServices then runs the services it started,
		// so the list is filled before the titles are read.
		ActivityController<Audio55354> c = Robolectric.buildActivity(Audio55354.class).setup();
		host.runServices();
		RecyclerView list = c.get().findViewById(R.id.recycler);
		String titles = "";
		// Only rows laid out as children are read; all three fit, which gives "Track 1,Track
		// 2,Track 3,".
		for (int i = 0; i < list.getChildCount(); i++)
			titles += ((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText() + ",";
		assertEquals("Track 1,Track 2,Track 3,", titles);
		return c;
	}

	private static Menu menu(Audio55354 a)
	{
		// The screen's action bar is a Toolbar found under appcompat's action_bar id, and its menu
		// holds the items the tests select.
		return ((Toolbar)a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private Intent in(String action, String file)
	{
		return new Intent(P + "action." + action, null, host.app, Audio55354_PlaylistManager.class).putExtra(X + "FILENAME", file);
	}

	private Intent expand(int titles, int types)
	{
		// The titles and types arrays are parameters so that tests can pass wrong arrays and force
		// an expansion error.
		return in("EXPAND", null).putExtra(X + "FILES_RES_ID", R.array.Audio55354_track_files).putExtra(X + "TITLES_RES_ID", titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio55354_track_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", types);
	}

	/** Delivers the intents to one manager while its worker waits, as Android queues them. */
	private void run(Intent... intents) throws Exception
	{
		seen.clear();
		Audio55354_PlaylistManager m = Robolectric.buildService(Audio55354_PlaylistManager.class).create().get();
		// IntentService keeps its worker looper in a private field. Pausing that looper's shadow
		// lets every intent queue before any of them runs, so a CANCEL arrives while earlier work
		// is still waiting.
		Field f = IntentService.class.getDeclaredField("mServiceLooper");
		f.setAccessible(true);
		ShadowLooper worker = shadowOf((Looper)f.get(m));
		worker.pause();
		for (Intent i : intents)
			m.onStartCommand(i, 0, 1);
		// Draining the worker runs the queued intents in order, and AppHost.idle follows so their
		// broadcasts reach seen before the test reads it.
		worker.idle();
		AppHost.idle();
	}

	private static Playlist current()
	{
		return Audio55354_PlaylistManager.getCurrentPlaylist();
	}

	@Test
	public void openExpandsAndSavesThenLoadsWithinADayAndExpandsAnOlderFile() throws Exception
	{
		ActivityController<Audio55354> c = open();
		// On the first open there is no file, so the load reports NOT_FOUND and the screen expands
		// the arrays and saves.
		assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED:null, PLAYLIST_SAVED:null]", seen.toString());
		c.pause().stop().destroy();
		c = open();
		// The first SAVED comes from work queued by the destroyed screen, which runs with this
		// open's services; after it, the fresh file loads and is saved again.
		assertEquals("[PLAYLIST_SAVED:null, PLAYLIST_LOADED:null, PLAYLIST_SAVED:null]", seen.toString());
		c.pause().stop().destroy();
		// Runs the save queued by the destroyed screen now, so that it cannot overwrite the
		// back-dated time written next.
		host.runServices();
		try (RandomAccessFile file = new RandomAccessFile(host.app.getFileStreamPath(F), "rw"))
		{
			// A long at byte offset 4 is moved back one day and one minute (86,400,000 + 60,000
			// ms), so the next load reports STALE and expands again.
			file.seek(4);
			file.writeLong(System.currentTimeMillis() - 86400000L - 60000L);
		}
		c = open();
		assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED:null, PLAYLIST_SAVED:null]", seen.toString());

		// Recreated while the manager loads, the screen shows the manager's list at once
		host.app.getSharedPreferences(P.substring(0, P.length() - 1), 0).edit().putString("STATUS", "LOADING").commit();
		// The manager's preferences are named by P without its trailing dot. Three items must be
		// shown right after the recreate, without any services being run.
		c.recreate();
		assertEquals(3, ((RecyclerView)c.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void refreshExpandsAndStopsTheSpinnerOnExpandedOrError() throws Exception
	{
		Audio55354 a = open().get();
		MenuItem refresh = menu(a).findItem(R.id.refresh);
		seen.clear();
		// The refresh item's action view stays expanded as a spinner until the expansion's
		// broadcast arrives.
		assertTrue(a.onOptionsItemSelected(refresh));
		assertTrue(refresh.isActionViewExpanded());
		host.runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("[PLAYLIST_EXPANDED:null, PLAYLIST_SAVED:null]", seen.toString());
		a.onOptionsItemSelected(refresh);
		// Clearing the playlist before the queued expansion runs makes it fail, and the ERROR must
		// also collapse the spinner. It sits at index 2 because seen was not cleared after the
		// first refresh's two entries.
		Audio55354_PlaylistManager.setCurrentPlaylist(null);
		host.runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("ERROR:ERROR_EXPANDING", seen.get(2));
	}

	@Test
	public void shuffleAndRepeatSetIconsToastsPreferencesAndPlayOrder() throws Exception
	{
		Audio55354 a = open().get();
		ImageButton shuffle = a.findViewById(R.id.indicator_shuffle);
		ImageView repeat = a.findViewById(R.id.indicator_repeat);
		Object inactive = shuffle.getColorFilter();
		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertNotEquals(inactive, shuffle.getColorFilter());
		Playlist p = service.getPlaylist();
		assertEquals(3, p.shuffleOrder.size());
		// The shuffle order is fixed at 1,0,2, starting at index 0. Next goes to 2, next wraps to
		// 1, prev wraps back to 2, and prev reaches 0, so both ends wrap.
		p.shuffleOrder = new ArrayList<>(Arrays.asList(1, 0, 2));
		int[] order = {2, 1, 2, 0};
		for (int i = 0; i < 4; i++)
		{
			a.findViewById(i < 2 ? R.id.next : R.id.prev).performClick();
			host.runServices();
			assertEquals(order[i], p.getCurrentIndex());
		}
		shuffle.performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(inactive, shuffle.getColorFilter());
		a.findViewById(R.id.next).performClick();
		host.runServices();
		// With shuffle off, next follows list order, from 0 to 1.
		assertEquals(1, p.getCurrentIndex());

		// Pairs of stored mode name and toast text. Each click of the repeat indicator moves to
		// ONE_TRACK, then ALL_TRACKS, then OFF, and only ONE_TRACK uses the repeat-one icon.
		String[] modes = {"ONE_TRACK", "Repeating current track", "ALL_TRACKS", "Repeating all tracks", "OFF", "Repeat is off"};
		for (int i = 0; i < 6; i += 2)
		{
			repeat.performClick();
			assertEquals(modes[i + 1], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
			assertEquals(modes[i], service.getRepeatMode().name());
			assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
					shadowOf(repeat.getDrawable()).getCreatedFromResId());
		}

		Menu menu = menu(a);
		assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
		// The menu items must act like the indicators: onPrepareOptionsMenu checks the chosen
		// items, the preference is stored and the service's playlist changes its shuffle mode.
		a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked() && menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null) + "");
		assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
	}

	@Test
	public void shareFromTheMenuAndFromARowSendsTheListeningToText() throws Exception
	{
		Audio55354 a = open().get();
		a.onOptionsItemSelected(menu(a).findItem(R.id.share));
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Track 1", sent.getStringExtra(Intent.EXTRA_TEXT));
		((RecyclerView)a.findViewById(R.id.recycler)).getChildAt(2).performLongClick();
		AlertDialog d = (AlertDialog)ShadowDialog.getLatestDialog();
		int k = 0;
		while (((MenuItem)d.getListView().getAdapter().getItem(k)).getGroupId() != 4)
			k++;
		shadowOf(d).clickOnItem(k);
		sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Track 3", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void managerSavesEveryFieldAndLoadsItBack() throws Exception
	{
		// Sets a playlist for the expansion to fill from the track arrays.
		Audio55354_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", null).build());
		run(expand(R.array.Audio55354_track_titles, R.array.Audio55354_track_types));
		Playlist p = current();
		assertEquals("Track 3", p.getItem(2).title);
		// Each String field is set to its own name, so any field the save skips would come back
		// different; the other fields get values that are not defaults below.
		for (Field f : Playlist.class.getDeclaredFields())
			if (f.getType() == String.class)
				f.set(p, f.getName());
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
		p.playbackState = AudioService.State.Paused;
		// shuffle and setCurrentIndex give the shuffle order and the index values that must
		// survive the round trip.
		p.shuffle();
		p.setCurrentIndex(2);
		run(in("SAVE", F));
		Audio55354_PlaylistManager.setCurrentPlaylist(null);
		run(in("LOAD", F));
		assertEquals("[PLAYLIST_LOADED:null]", seen.toString());
		assertEquals(PlaylistStatus.FRESH, Audio55354_PlaylistManager.readStatus(host.app));
		// Every instance field is compared by reflection, so a newly added field must also be
		// saved and loaded.
		for (Field f : Playlist.class.getDeclaredFields())
			if (!Modifier.isStatic(f.getModifiers()))
			{
				f.setAccessible(true);
				assertEquals(f.getName(), f.get(p), f.get(current()));
			}
	}

	@Test
	public void managerReportsMissingCorruptAndUnusableInput() throws Exception
	{
		// All four are queued in one run: an empty name gives ERROR_LOADING, an absent file gives
		// NOT_FOUND, and this SAVE and an EXPAND without resource arrays both report errors.
		run(in("LOAD", ""), in("LOAD", "none"), in("SAVE", F), in("EXPAND", F));
		assertEquals("[ERROR:ERROR_LOADING, PLAYLIST_NOT_LOADED:NOT_FOUND, ERROR:ERROR_SAVING, ERROR:ERROR_EXPANDING]", seen.toString());
		try (OutputStream out = host.app.openFileOutput(F, 0))
		{
			// Bytes that are not a whole playlist file make the next load report NOT_LOADED with
			// ERROR_LOADING.
			out.write("PLS1...".getBytes());
		}
		Audio55354_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", null).build());
		// Passing the titles array as the types array must fail the expansion, and that failure is
		// also kept as the stored status.
		run(in("LOAD", F), expand(R.array.Audio55354_track_titles, R.array.Audio55354_track_titles));
		assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING, ERROR:ERROR_EXPANDING]", seen.toString());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio55354_PlaylistManager.readStatus(host.app));
		// A titles array from another resource still expands, but the resulting playlist has no
		// items.
		run(expand(R.array.activity_000_classes, R.array.Audio55354_track_types));
		assertEquals("[PLAYLIST_EXPANDED:null]", seen.toString());
		assertEquals(0, current().size());
	}

	@Test
	public void cancelStopsALoadAndAnExpansion() throws Exception
	{
		Playlist p = new Playlist.PlaylistExpander("id", null).build();
		Audio55354_PlaylistManager.setCurrentPlaylist(p);
		// A CANCEL queued behind SAVE and LOAD stops the load, which reports CANCELLED_LOADING and
		// never LOADED.
		run(in("SAVE", F), in("LOAD", F), in("CANCEL", null));
		assertEquals("[PLAYLIST_SAVED:null, ERROR:CANCELLED_LOADING]", seen.toString());
		// A cancelled expansion sends no EXPANDED and leaves the same playlist object current.
		run(expand(R.array.Audio55354_track_titles, R.array.Audio55354_track_types), in("CANCEL", null));
		assertEquals("ERROR:CANCELLED_EXPANDING", seen.get(0));
		assertFalse(seen.toString().contains("EXPANDED"));
		assertSame(p, current());
	}
}
