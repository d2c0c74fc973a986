/*
 * Tests setting a track as ringtone, notification or alarm sound, both from the audio screen's
 * context menu and through SetRingtoneService directly. Setup mounts external storage, opens the
 * screen with its services and records in got the last part of each RINGTONE_SET or ERROR
 * broadcast. The screen sends a pick to the service only after two grants: writing system
 * settings, asked for through a dialog and the system settings screen, and WRITE_EXTERNAL_STORAGE,
 * asked for after an optional rationale dialog. Tests switch these grants through the shadows and
 * then check the default sound URIs and the media rows.
 */
package com.mitalin.sourat_youssef;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
	/**
	 * TYPES and KINDS share indexes: entry i holds the RingtoneManager type and the MediaStore
	 * flag column for menu group i + 1.
	 */
	private static final int[] TYPES = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
	private static final String[] KINDS = {Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};
	private final AppHost host = new AppHost();
	private final List<String> got = new ArrayList<>();
	private Audio55354 screen;

	@Before
	public void open() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.bindable(AudioService.class);
		host.decodeAssets();
		screen = Robolectric.buildActivity(Audio55354.class).setup().get();
		host.runServices();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Keeps only the text after the last dot, which the tests expect to be
				// RINGTONE_SET or ERROR.
				got.add(intent.getAction().replaceAll(".*\\.", ""));
			}
		}, filter);
	}

	/**
	 * Groups 1, 2 and 3 choose ringtone, notification and alarm, and the item id is the track
	 * position. The screen must handle the selection, and runServices lets any service it started
	 * finish.
	 */
	private void pick(int group, int track) throws Exception
	{
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
		host.runServices();
	}

	private void writeSettings(boolean allowed)
	{
		// Sets the WRITE_SETTINGS app op for this uid and package, and checks that canWrite
		// follows it.
		shadowOf((AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		assertEquals(allowed, Settings.System.canWrite(host.app));
	}

	private void answer(int button)
	{
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppHost.idle();
	}

	private ShadowActivity.IntentForResult settingsScreen()
	{
		// Confirming the dialog must open the system write-settings screen for this package with
		// request code 50; tests later send its result back.
		answer(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
		assertEquals(50, settings.requestCode);
		return settings;
	}

	private byte[] read(InputStream in) throws Exception
	{
		try (in)
		{
			return in.readAllBytes();
		}
	}

	private Uri sound(int type)
	{
		return getActualDefaultRingtoneUri(host.app, type);
	}

	@Test
	public void withTheGrantsEachKindBecomesTheDefault() throws Exception
	{
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		for (int i = 0; i < 3; i++)
		{
			pick(i + 1, i);
			Uri uri = sound(TYPES[i]);
			// Each inserted row must have its kind flag set to 1 and a relative path under the
			// matching standard folder, and its content must equal the asset's bytes.
			try (Cursor row = host.app.getContentResolver().query(uri, new String[] {KINDS[i], Media.RELATIVE_PATH}, null, null, null))
			{
				assertTrue(row.moveToFirst());
				assertEquals(1, row.getInt(0));
				assertTrue(row.getString(1).startsWith(new String[] {"Ringtones", "Notifications", "Alarms"}[i]));
			}
			assertArrayEquals(read(host.app.getAssets().open("Audio55354/track_" + (i + 1) + ".wav")),
					read(host.app.getContentResolver().openInputStream(uri)));
		}
		// Setting the same track as ringtone again still broadcasts RINGTONE_SET but leaves the
		// default URI as it was.
		Uri ringtone = sound(TYPE_RINGTONE);
		pick(1, 0);
		assertEquals(ringtone, sound(TYPE_RINGTONE));
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), got);
	}

	@Test
	public void withoutTheGrantsTheDialogsLeadToTheSystemGrantAndThePermission() throws Exception
	{
		writeSettings(false);
		// With write settings refused, the pick opens the explanation dialog. The storage
		// permission request that follows uses the group as its request code, here 2 for
		// notification.
		pick(2, 1);
		ShadowActivity.IntentForResult settings = settingsScreen();
		writeSettings(true);
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		// Result code 0 is RESULT_CANCELED, yet the screen goes on to the storage rationale
		// because canWrite is now true.
		shadowOf(screen).receiveResult(settings.intent, 0, null);
		answer(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		assertEquals(2, request.requestCode);
		assertNull(sound(TYPE_NOTIFICATION));
		screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {0});
		host.runServices();
		assertNotNull(sound(TYPE_NOTIFICATION));
		assertEquals(List.of("RINGTONE_SET"), got);
	}

	@Test
	public void aRefusalOrACancelledDialogSetsNothing() throws Exception
	{
		writeSettings(false);
		pick(1, 0);
		answer(DialogInterface.BUTTON_NEGATIVE);
		pick(1, 0);
		ShadowActivity.IntentForResult settings = settingsScreen();
		// This pick's dialog is cancelled, and the settings result delivered next with the grant
		// on must request nothing, as the check below shows.
		pick(2, 1);
		ShadowDialog.getLatestDialog().cancel();
		AppHost.idle();
		writeSettings(true);
		shadowOf(screen).receiveResult(settings.intent, -1, null);
		writeSettings(false);
		// With the grant off again, returning from settings with RESULT_OK (-1) must not ask for
		// the storage permission.
		pick(3, 2);
		settings = settingsScreen();
		shadowOf(screen).receiveResult(settings.intent, -1, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		writeSettings(true);
		pick(3, 2);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		// A denial (-1) and an empty result must both leave every sound unset.
		screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {-1});
		screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[0]);
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		pick(3, 2);
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Refusing the rationale makes no new request, so the last request is still the earlier
		// one.
		assertSame(request, shadowOf(screen).getLastRequestedPermission());
		for (int type : TYPES)
			assertNull(sound(type));
		// None of these paths may leave a service start waiting.
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void unusableItemsOrDevicesToastOrBroadcastAnError() throws Exception
	{
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		Playlist playlist = Audio55354_PlaylistManager.getCurrentPlaylist();
		// Removed and read-only storage are both refused with a toast that names the chosen kind.
		for (String state : new String[] {Environment.MEDIA_REMOVED, Environment.MEDIA_MOUNTED_READ_ONLY})
		{
			ShadowEnvironment.setExternalStorageState(state);
			pick(2, 0);
			assertEquals("No external storage: unable to set notification sound", ShadowToast.getTextOfLatestToast());
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Position 7 is past the playlist's three tracks, so the selected item cannot be found.
		pick(3, 7);
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		// The screen refuses a live stream with a toast that names the kind.
		playlist.getItem(1).type = AudioItem.Type.LIVE_STREAM;
		pick(3, 1);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		// Without a phone radio, the ringtone group 1 is left out of the context menu, and a
		// ringtone pick that still arrives is refused with a toast.
		shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateItemContextMenu(menu, 0);
		for (int i = 0; i < menu.size(); i++)
			assertNotEquals(1, menu.getItem(i).getGroupId());
		pick(1, 0);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// A working notification is set first, so that the failing pick with a missing file can be
		// shown to leave it unchanged while the service broadcasts ERROR.
		pick(2, 2);
		Uri notification = sound(TYPE_NOTIFICATION);
		playlist.getItem(0).uri = "missing.wav";
		pick(2, 0);
		assertEquals(List.of("RINGTONE_SET", "ERROR"), got);
		assertEquals(notification, sound(TYPE_NOTIFICATION));
	}

	@Test
	public void theServiceReadsUrlsAndRefusesWhatItCannotUse() throws Exception
	{
		// A local server on a free port serves a short body. For cut.wav it sends a zero length,
		// which means chunked, and then throws before ending the body; gone.wav answers 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] tone = {'R', 'I', 'F', 'F', 1, 2, 3};
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			boolean cut = path.equals("/cut.wav");
			exchange.sendResponseHeaders(path.equals("/gone.wav") ? 404 : 200, cut ? 0 : tone.length);
			exchange.getResponseBody().write(tone);
			exchange.getResponseBody().flush();
			if (cut)
				throw new IOException("cut");
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Only the first case may succeed. The cut and 404 downloads, the live stream and type 16,
		// which is none of the three kinds, must each give ERROR, as must the intent with no
		// extras.
		Object[][] cases = {{"tone.wav", TYPE_ALARM}, {"cut.wav", TYPE_NOTIFICATION}, {"gone.wav", TYPE_NOTIFICATION},
				{"live", TYPE_NOTIFICATION}, {"tone.wav", 16}};
		try
		{
			for (Object[] c : cases)
			{
				AudioItem.Builder item = new AudioItem.Builder();
				item.uri = url + c[0];
				if (c[0] == "live")
					item.type = AudioItem.Type.LIVE_STREAM;
				host.run(new Intent(host.app, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item.build())
						.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, (int)c[1]));
			}
			host.run(new Intent(host.app, SetRingtoneService.class));
		}
		finally
		{
			server.stop(0);
		}
		AppHost.idle();
		assertEquals(List.of("RINGTONE_SET", "ERROR", "ERROR", "ERROR", "ERROR", "ERROR"), got);
		assertArrayEquals(tone, read(host.app.getContentResolver().openInputStream(sound(TYPE_ALARM))));
		assertNull(sound(TYPE_NOTIFICATION));
		// Only the successful alarm download adds a row to external media, so no failed case
		// leaves one behind.
		try (Cursor rows = host.app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null))
		{
			assertEquals(1, rows.getCount());
		}
	}
}
