/*
 * Drives an audio playlist screen. It gets the playlist in one of two ways: by building it from
 * four resource arrays, or through a playlist manager service that loads, expands and saves it. It
 * then hands the playlist to a bound player service and mirrors that service in the transport
 * controls, seek bar, time labels and track title. Results come back as local broadcasts: manager
 * broadcasts replace the playlist field, and player broadcasts update the controls only while the
 * service plays a playlist that isSame as this one. Shuffle and repeat modes live in shared
 * preferences and are re-applied to every loaded list, while onStart binds the player and
 * registers the receivers and onStop saves, unbinds and unregisters them. Ringtone requests pass
 * through a settings screen and a permission prompt using a stored pending request and track, and
 * track info goes from progress dialog 3 to info dialog 2.
 */
package com.mitalin.sourat_youssef;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as its own click listener for the transport buttons and as the item-click and
 * context-menu listener given to PlaylistAdapter, so button taps and row actions arrive in
 * onClick, onItemClick and onCreateItemContextMenu below.
 */
public class Audio55354
		extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener
{
	private static boolean debug = true;

	/**
	 * Static, so one helper instance serves every instance of this activity; here only
	 * isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// Broadcast manager (for easy local broadcasts)
	private LocalBroadcastManager broadcastManager;

	// Responder for service broadcasts
	private AudioServiceReceiver audioServiceReceiver;

	// Responder for playlist manager broadcasts
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Responder for set ringtone service broadcasts
	private SetRingtoneReceiver setRingtoneReceiver;

	// Task that syncs the playlist with the cache
	private CacheSyncTask syncTask;

	// Player service connection
	private AudioService audioService;

	// Cache manager connection
	private AudioCacheService audioCacheService;
	/**
	 * Set and cleared by cacheConnection's callbacks; audioCacheService itself is kept after a
	 * disconnect, so this flag is what records whether the binding is live.
	 */
	private boolean cacheServiceBound;
	private TrackInfoTask trackInfoFetcher;

	/**
	 * Root of the inflated track info layout, created in onCreateDialog for dialog 2;
	 * updateTrackInfoPanel fills it and onSaveInstanceState reads the position of its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Restored in onCreate and applied by a posted scrollTo in updateTrackInfoPanel; showTrackInfo
	 * and prepareTrackInfoView reset it to 0 so new info opens at the top.
	 */
	int trackInfoScrollY;			// track info dialog scroll Y position
	/**
	 * Texts for dialog 2. showTrackInfo fills them, onSaveInstanceState writes them to the bundle
	 * and onCreate reads them back, so a recreated activity can rebuild the dialog without
	 * fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoGenre;
	String trackInfoComment;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved only when
	 * non-null, and onCreate treats a restored value as track info in progress, which changes the
	 * playlist age tolerance used at startup.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch. It is cancelled with interruption when dialog 3 is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared by isNewTrackInfoHtml; onPrepareDialog skips the status page fetch for a live
	 * stream whose URI matches it. It is volatile, so a value written on any thread is seen by
	 * later reads on the UI thread.
	 */
	volatile String lastBadTrackInfoHtml;
	/**
	 * True from showTrackInfo until dialog 2 is closed with OK or cancelled. It is saved across
	 * recreation, and onCreate also uses it to pick the playlist age tolerance.
	 */
	boolean showingTrackInfo;

	// Activity data
	private int toolbarColor;
	/**
	 * Both colors are replaced by applyToolbarColors before the controls are painted; the shuffle
	 * and repeat icons use activeIconColor for an enabled mode and inactiveIconColor otherwise.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	private String statusText;

	// Image button and other On-screen button images
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	// State
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * -1 means not yet resolved; onCreate replaces it with the app's default label resource, which
	 * the share text falls back to when no track can be described.
	 */
	int appNameResId = -1;

	// Toasts
	private Toast toast = null;

	// Status
	private boolean serviceBound = false;
	/**
	 * True while a bindService call waits for onServiceConnected, so onStart does not bind a
	 * second time. It is reset only in onStop, and only when the binding had completed.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Phase flag of the blink runnable rather than a progress indicator: each tick shows the label
	 * when it is true, hides it when false, then flips it.
	 */
	private boolean progressRunning = false;
	/**
	 * Whether the playlist comes from the playlist manager's load and expand cycle; when false,
	 * the list is built directly from resource arrays in onCreate and onStop never saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a refresh animation was requested before the menu item existed; onCreateOptionsMenu
	 * starts the animation once the item is inflated, and the flag is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set in onCreate from
	 * Playlist.isExpandable or restored from the saved bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True only on a fresh launch not opened from the notification; whichever of
	 * refreshPlaylistAdapter or playerConnection can first start track 0 consumes it.
	 */
	private boolean autoPlayOnLoad;
	private boolean retainingInstance;
	/**
	 * Display rotation captured near the end of onCreate; stays -1 if no display was returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is played
	 * once, by whichever of refreshPlaylistAdapter or onServiceConnected first has both a playlist
	 * and a service, and is then reset to -1.
	 */
	private int pendingAutoPlayTrack = -1;
	/**
	 * Ringtone request carried across the settings screen and the permission prompt: 1 ringtone, 2
	 * notification, 3 alarm, with the track index beside it. Both are -1 when nothing is pending,
	 * and every refusal path clears them.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	// Handler for timing events on the UI thread
	private final Handler handler = new Handler();

	// Toggles the current time label on and off while paused
	private DelayedRunner blinkHelper = new DelayedRunner(new Runnable()
	{
		@Override
		public final void run()
		{
			// The label is null until setCurrentTime or updateServiceState has looked it up; until
			// then ticks change nothing and leave the phase flag as it is.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(progressRunning ? View.VISIBLE : View.INVISIBLE);
				progressRunning = !progressRunning;
			}
		}
	});

	/**
	 * Describes the audio track referenced by the specified AudioItem.
	 *
	 * @param	item			The AudioItem.
	 *
	 * @return					A string in the form:  "Listening to <song title> (<artist>, <album>, <year>) <uri>".
	 */
	private String describeTrack(AudioItem item)
	{
		// Builds the share text by appending only the parts that are present. Example: title Song,
		// artist A, no album, year 1999 and a shareable URI u give Song (A, 1999) u, which is then
		// wrapped in the listening_to format string.
		String songTitle = "";

		if (item != null)
		{
			songTitle = item.title;

			if (songTitle != null && songTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String songYear = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasSongYear = (songYear != null && songYear.length() > 0);

				// The parenthesis is added only when at least one of artist, album and year is
				// non-empty, so a bare title gains no empty brackets.
				if (hasArtist || hasAlbum || hasSongYear)
				{
					songTitle += " (";
					if (hasArtist)
					{
						songTitle += artist;
						if (hasAlbum)
							songTitle += ", " + album;
						if (hasSongYear)
							songTitle += ", " + songYear;
					}
					else
					{
						if (hasAlbum)
						{
							songTitle += album;
							if (hasSongYear)
								songTitle += ", " + songYear;
						}
						else if (hasSongYear)
							songTitle += songYear;
					}
					songTitle += ")";
				}

				// The URI is appended only for items that report a shareable URI, and only on this
				// titled path.
				if (item.hasShareableUri())
				{
					if (songTitle.length() > 0)
						songTitle += " ";
					songTitle += item.uri;
				}
			}
			else
			{
				// Without a title the URI stands alone, with no metadata and no shareable check; a
				// null or empty URI leaves an empty string.
				songTitle = item.uri;
				if (songTitle == null || songTitle.length() <= 0)
					songTitle = "";
			}
		}

		// A null item also reaches here, producing the format string filled with an empty title.
		return getString(R.string.listening_to, songTitle);
	}

	/**
	 * Check if we have permission to write to external storage.
	 *
	 * @param	requestId		Which sound to set (1 ringtone, 2 notification, 3 alarm).
	 * @param	trackNumber		Track to set when permission granted.
	 */
	private void requestStoragePermission(int requestId, int trackNumber)
	{
		// Stored before the check because onRequestPermissionsResult receives only the request
		// code; it reads the track from this field once the user answers.
		pendingPermissionRequest = requestId;
		pendingPermissionTrack = trackNumber;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Already granted: the request id is mapped to its RingtoneManager type and applied at
		// once, then the pending pair is cleared because no callback will follow.
		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestId)
			{
				case 1:
					setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
		else
		{
			// When the platform asks for a rationale, an OK/cancel dialog explains first. OK
			// passes pendingPermissionRequest as the request code so the answer lands in the
			// matching case of onRequestPermissionsResult; Cancel, any other button or dismissal
			// clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio55354.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						});
			}
			else
				ActivityCompat.requestPermissions(this,
						new String[]{  Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestId);
		}
	}

	/**
	 * Load the saved playlist.
	 *
	 * @param	timeStampTolerance	Only load saved playlist if it was saved within the specified tolerance, in milliseconds.
	 */
	private void loadPlaylistFile(long timeStampTolerance)
	{
		// Asks the playlist manager service to read the saved JSON file. The answer arrives later
		// as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
		// the second one leads to expandPlaylist. The file name is the one savePlaylist and
		// expandPlaylist also use.
		Intent playlistServiceIntent = new Intent("com.mitalin.sourat_youssef.Audio55354.PlaylistManager.action.LOAD", null,
				this, Audio55354_PlaylistManager.class);
		playlistServiceIntent.putExtra("com.mitalin.sourat_youssef.PlaylistManager.extra.FILENAME", "Audio55354_playlist.json");
		playlistServiceIntent.putExtra("com.mitalin.sourat_youssef.PlaylistManager.extra.MAX_AGE_MILLISECS", timeStampTolerance);
		startService(playlistServiceIntent);
	}

	/**
	 * Posts a runnable to the handler to show the track info.
	 *
	 * @param	item				The {@link AudioItem}.
	 * @param	trackData			The {@link TrackData} for the item.
	 */
	void showTrackInfo(final AudioItem item, final TrackData trackData)
	{
		// Clearing these first means the progress dialog's cancel listener finds no task to cancel
		// and onSaveInstanceState no longer records a fetch in progress.
		trackInfoTask = null;
		trackInfoItem = null;

		// The dialog work is posted to the handler, which was created with the activity on the UI
		// thread, so it runs there whatever thread delivered the result.
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// Progress dialog 3 is removed rather than dismissed, so the next
					// showDialog(3) builds a fresh one.
					removeDialog(3);

					String status = "";
					// Listener figures appear only for non-empty track data. Example: with name
					// Live Mix, the title becomes the item title, two line separators, then Live
					// Mix; the status lines give online state, current and unique listeners, peak,
					// maximum and bitrate.
					if (trackData != null && trackData != TrackData.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (trackData.getName().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + trackData.getName();
						else
							trackInfoTitle = item.title;

						status = getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						status += lineSeparator + getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners);
						status += lineSeparator + getString(R.string.metadata_peak_listeners, trackData.peakListeners);
						status += lineSeparator + getString(R.string.metadata_max_listeners, trackData.maxListeners);
						status += lineSeparator + getString(R.string.metadata_bitrate, trackData.bitrate);
					}
					else
						trackInfoTitle = item.title;

					trackInfoShoutcast = status;
					// Artist, album and year are blanked because this path knows only the item's
					// own title and description; otherwise values from an earlier track would
					// reappear in the panel.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog with id 2, which fills the panel from
					// the fields set above.
					showDialog(2);

					// The analytics label depends only on whether the item's URI differs from
					// lastBadTrackInfoHtml.
					Analytics.logInfoEvent("Audio", "Show Track Info",
							isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
	}

	/**
	 * Updates the shuffle state icon to reflect the specified shuffle mode.
	 *
	 * @param	mode	One of the
	 * {@link Playlist.ShuffleMode} values.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		// SHUFFLE only recolors whatever drawable is present; the other modes also reset the
		// drawable to the plain shuffle icon.
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			switch (mode)
			{
				case SHUFFLE:
					shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * Updates the playlist shuffle mode.
	 *
	 * @param	mode	One of the
	 * {@link Playlist.ShuffleMode}
	 * values.
	 * @param	message	If not <code>null</code>, this message is briefly
	 * 					displayed to notify the user that the shuffle mode
	 * 					changed.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The activity's playlist and the service's playlist may be two objects, so both get the
		// mode. Shuffling the activity list first gives it a fresh order that the service list can
		// reuse below.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffle = true;

				// Reuse our shuffle order if it fits the service's list
				if (playlist != null && playlist.shuffleOrder != null && !(serviceList.items != null && serviceList.items.size() > 0 && playlist.shuffleOrder.size() != serviceList.items.size()))
				{
					// The order is copied into a new list so a later shuffle of one playlist does
					// not reorder the other. Example: an order of 5 entries and a service list of
					// 5 items is copied; a service list of 6 items fails the size test and is
					// reshuffled instead.
					serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					shuffle = false;
				}

				if (shuffle)
					serviceList.shuffle();
			}
		}

		// Update the indicator to reflect the new state
		updateShuffleIcon(mode);

		// Save the state for later retrieval
		SharedPreferences prefs = getPrefs();
		// Saved under PLAYLIST_MODE, which getShuffleMode reads back; commit writes synchronously,
		// so a read straight after sees the new value.
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Display a toast to notify the user that the setting changed
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Updates the repeat state icon to reflect the specified repeat mode.
	 *
	 * @param	mode	One of the
	 * {@link Playlist.RepeatMode} values.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// Only ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
		// icon and differ only in color.
		ImageView repeatState = findViewById(R.id.indicator_repeat);
		if (repeatState != null)
			switch (mode)
			{
				case OFF:
					repeatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatState.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatState.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatState.setColorFilter(ColorUtils.resolveColor(this, R.attr.colorPrimary));
					repeatState.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatState.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * Sets the looping mode of the audio player and also updates the on-screen
	 * "repeat" indicator image.
	 *
	 * @param	mode	One of the
	 *          		{@link Playlist.RepeatMode} values.
	 * @param	message	If non-null, a Toast with this message is displayed
	 *          		briefly.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Update the audio service
		if (audioService != null)
			audioService.setRepeatMode(mode);
		// Both the service and the activity's playlist get the mode, since they may hold different
		// playlist objects.
		if (playlist != null)
			playlist.repeatMode = mode;

		// Update the indicator to reflect the new state
		updateRepeatIcon(mode);

		// Save the current repeat mode for later retrieval
		SharedPreferences prefs = getPrefs();
		// Saved under REPEAT_MODE, the key that getRepeatMode, and through it onPrepareOptionsMenu
		// and the repeat button, read.
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Display a toast to notify the user that the setting changed
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shows an OK/cancel dialog for a confirm operation.
	 *
	 * @param	message				Message.
	 * @param	yesNoListener		OK/cancel click listener.
	 * @param	cancelListener		Cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener yesNoListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons, so callers tell OK from Cancel by the which argument.
		// The cancel listener covers back presses and taps outside, which trigger neither button.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, yesNoListener)
			.setNegativeButton(android.R.string.cancel, yesNoListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows or hides the appropriate Play/Pause buttons,
	 * depending on the specified <code>isPlaying</code>
	 * flag.
	 * 
	 * @param	isPlaying		The playback status, which
	 * is used to determine which button to show.	This
	 * value is ignored if the player is not playing the
	 * current playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A playing service counts only when it plays this activity's playlist; otherwise the play
		// button stays visible. Both buttons are looked up once and cached in the fields.
		isPlaying = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks if the specified track info source differs from the last bad one.
	 *
	 * @param	html				The source location.
	 *
	 * @return	true				If it is different from the last bad source.
	 */
	private boolean isNewTrackInfoHtml(String html)
	{
		// A null URI is never new, so such items skip the stream fetch; a null
		// lastBadTrackInfoHtml makes every non-null URI new.
		return (html != null && !html.equals(lastBadTrackInfoHtml));
	}

	/**
	 * Shows a Toast with the specified message; recycles the Toast instance.
	 *
	 * @param	message				Message to show.
	 */
	private void showToast(String message)
	{
		// One Toast is reused, so a quick series of messages replaces the text on screen instead
		// of queueing several toasts.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Check if we have permission to modify system settings,
	 * such as ringtone, notification, and alarm sounds.
	 *
	 * @param	settingsRequestId	Value to store as pending request.
	 * @param	trackNumber			Track to set when permission granted.
	 */
	private void requestWriteSettingsPermission(int settingsRequestId, int trackNumber)
	{
		// OK opens the system screen for this package's write-settings permission with request
		// code 50; onActivityResult continues from there using the pending pair stored here.
		// Cancel, other buttons and dismissal clear the pair.
		pendingPermissionRequest = settingsRequestId;
		pendingPermissionTrack = trackNumber;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mitalin.sourat_youssef"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * UI handler for receiving ringtone application broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mitalin.sourat_youssef.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mitalin.sourat_youssef.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Sets the total time label.
	 *
	 * @param	totalTime		The time, as a string (i.e. "4:26").
	 */
	private void setTotalTime(String totalTime)
	{
		// Looked up once and cached; the call does nothing if the layout lacks the view.
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Adjust control colors based on the specified toolbar color.
	 *
	 * @param	color				Color for the controls, or -1 to use the toolbar theme.
	 */
	private void applyToolbarColors(int color)
	{
		// -1 asks for the toolbar theme's foreground color; if the theme attribute does not
		// resolve, activeIconColor keeps its previous value.
		if (color == -1)
		{
			int themeId = ColorUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ColorUtils.getForegroundColor(ColorUtils.getThemeColors(this, themeId));
				activeIconColor = color;
			}
		}
		else
			activeIconColor = color;

		// The inactive color falls back to the active one and is derived from the theme only when
		// the toolbar theme resolves.
		inactiveIconColor = activeIconColor;
		int themeId = ColorUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveIconColor = ColorUtils.getInactiveColor(ColorUtils.getThemeColors(this, themeId), activeIconColor);

		// Controls
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		// Current track title bar
		TextView text;
		text = findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(activeIconColor);
		text = findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(activeIconColor);

		ImageView aButton;
		aButton = findViewById(R.id.prev);
		if (aButton != null)
			aButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		aButton = findViewById(R.id.next);
		if (aButton != null)
			aButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		// The shuffle and repeat indicators get the inactive color here; updateShuffleIcon and
		// updateRepeatIcon switch an enabled mode to the active color.
		aButton = findViewById(R.id.indicator_shuffle);
		if (aButton != null)
			aButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		aButton = findViewById(R.id.indicator_repeat);
		if (aButton != null)
			aButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

		// Total time bar
		TextView timeTxt = findViewById(R.id.time_total);
		if (timeTxt != null)
			timeTxt.setTextColor(activeIconColor);
	}

	/**
	 * Sets the default ringtone, notification, or alarm sound.
	 *
	 * @param	itemIndex			Index of item in the current playlist.
	 * @param	ringtoneManagerType		The type of sound to set.
	 * One of the following {@link RingtoneManager} types:
	 * <ul>
	 *     <li>TYPE_RINGTONE</li>
	 *     <li>TYPE_NOTIFICATION</li>
	 *     <li>TYPE_ALARM</li>
	 * </ul>
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneManagerType)
	{
		// The checks run in order: storage mounted, a playlist, a valid index, not a live stream,
		// and for the ringtone type a phone radio. SetRingtoneService receives the item, the
		// playlist folder and the type only when all pass; each failure shows its own toast
		// instead.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			boolean ok = true;
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Live streams can't be used as a sound
						String typeString = getRingtoneTypeName(ringtoneManagerType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString),
								Toast.LENGTH_LONG).show();
						ok = false;
					}
					else
					{
						// A ringtone can only be set on a device with a phone radio
						if (!isPhone())
						{
							// Notification and alarm sounds are still allowed on devices without a
							// phone radio; only the ringtone type is refused.
							if (ringtoneManagerType == RingtoneManager.TYPE_RINGTONE)
							{
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								ok = false;
							}
						}

						// Set ringtone service
						if (ok)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mitalin.sourat_youssef.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mitalin.sourat_youssef.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mitalin.sourat_youssef.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					ok = false;
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				ok = false;
			}
		}
		else
			Toast.makeText(Audio55354.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneManagerType)),
					Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Sets the current time label.
	 *
	 * @param	currentTime			The time, as a string (i.e. "4:26").
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * Updates the seek bar and current time while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself on the seek bar every 1000 ms while the service is playing. It stops
		// once playback stops, the service is gone, or onStop has set seekBar to null.
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				// A position of -1 is shown as 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// Repeat once per second
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Plays the specified track.
	 *
	 * @param	trackNumber			Index of track in current playlist.
	 */
	private void playTrack(int trackNumber)
	{
		// The index is set on the activity's playlist before the hand-over, so the service
		// receives a playlist that already points at the track.
		if (playlist != null)
			playlist.setCurrentIndex(trackNumber);

		// The item is read from the adapter's playlist, and recyclerView must already exist, which
		// onCreate ensures. Without a service nothing plays and only the index changes.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackNumber) : null) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setPlayWhenLoaded(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			serviceIntent.putExtra("com.mitalin.sourat_youssef.extra.TRACK_INDEX", trackNumber);
			startService(serviceIntent);

			// Dropping the cached title view makes updateServiceState treat the title as stale and
			// rewrite it from the service's now-playing text.
			trackTitleView = null;
			// If not yet bound, the same play intent is used to bind, and onServiceConnected later
			// calls updateServiceState; otherwise the controls are refreshed now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateServiceState();
		}
	}

	/**
	 * Returns a user-readable name for the specified
	 * {@link RingtoneManager} ringtone type.
	 *
	 * @param	type				The {@link RingtoneManager} type; must be one of the following:
	 * <ul>
	 *     <li>TYPE_RINGTONE</li>
	 *     <li>TYPE_NOTIFICATION</li>
	 *     <li>TYPE_ALARM</li>
	 * </ul>
	 *
	 * @return	The user-readable string.
	 */
	private String getRingtoneTypeName(int type)
	{
		// Any type other than the three RingtoneManager constants throws IllegalArgumentException;
		// the callers here pass only those three.
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Sets the currently playing track label.
	 *
	 * @param	trackTitle			The track label, as a string.
	 */
	private void setTrackTitle(String trackTitle)
	{
		// statusText is kept even when the view is missing, because it is saved in the bundle and
		// the state handlers compare it with the no_track string.
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Expands the playlist.
	 */
	private void expandPlaylist()
	{
		// Before the expansion starts, the manager's static current playlist is set to one
		// carrying this screen's name, id, trigger and saved modes. The track resource arrays are
		// passed by id, and SAVE_AFTER_EXPANDING makes the manager save the result, which is why
		// the EXPANDED handler does not save again.
		Intent playlistServiceIntent = new Intent("com.mitalin.sourat_youssef.Audio55354.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio55354_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio55354/playlist_437414_437239_55354";
		expander.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
		expander.shuffleModePref = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio55354_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistServiceIntent.putExtra("com.mitalin.sourat_youssef.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55354_track_files);
		playlistServiceIntent.putExtra("com.mitalin.sourat_youssef.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55354_track_titles);
		playlistServiceIntent.putExtra("com.mitalin.sourat_youssef.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55354_track_descriptions);
		playlistServiceIntent.putExtra("com.mitalin.sourat_youssef.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55354_track_types);
		playlistServiceIntent.putExtra("com.mitalin.sourat_youssef.PlaylistManager.extra.FILENAME", "Audio55354_playlist.json");
		playlistServiceIntent.putExtra("com.mitalin.sourat_youssef.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistServiceIntent);

		// The animation ends when PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives, or
		// in onStop.
		startRefreshAnimation();
	}

	/**
	 * Updates the data binding for the list adapter.
	 */
	private void refreshPlaylistAdapter()
	{
		// Without a list view there is nothing to bind, and any pending auto-play is left for
		// onServiceConnected.
		if (recyclerView == null)
			return;

		// Create or update the adapter
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to remembered position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// The scroll position comes from getPreferences, the activity-private file written by
		// savePlaybackState, not from getPrefs.
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Start playing any pending track
		if (playlist != null && audioService != null)
		{
			// A pending track takes precedence over auto-play. Either one starts only when the
			// service is stopped, or paused on a different playlist. A service paused on this same
			// playlist keeps its track, and the request is still dropped.
			if (pendingAutoPlayTrack >= 0)
			{
				boolean matchingPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !matchingPlaylist))
					playTrack(pendingAutoPlayTrack);
				pendingAutoPlayTrack = -1;
			}
			else if (autoPlayOnLoad)
			{
				boolean matchingPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !matchingPlaylist))
					playTrack(0);
			}
			else
				return;
			// Reached after either branch, so auto-play is tried at most once here; with neither
			// request the method has already returned and the flag stays as it was.
			autoPlayOnLoad = false;
		}
	}

	/**
	 * Gets the shared preferences for this activity.
	 *
	 * @return	null if unsuccessful.
	 */
	private SharedPreferences getPrefs()
	{
		// Uses a fixed file name, unlike getPreferences, which names its file after the activity
		// class; the shuffle and repeat modes stored here therefore do not depend on this class's
		// name.
		return getSharedPreferences("com.mitalin.sourat_youssef.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Gets the saved repeat mode from the preferences,
	 * or from the playlist or audio service if none found.
	 *
	 * @return	The repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		// A missing key gives OFF, and a stored name that matches no constant makes valueOf throw.
		// The fallbacks below run only when getPrefs returns null, since valueOf either returns a
		// constant or throws.
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Gets the saved shuffle mode from the preferences,
	 * or from the playlist or audio service if none found.
	 *
	 * @return	The shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		// Same rules as getRepeatMode, with SEQUENTIAL as the default when the key is missing.
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Saves the current playback state to the preferences file so
	 * that it can be restored later.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is remembered; -1, returned when no row is fully
			// visible, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// Playback state and current index are written beside the scroll position
						// whenever a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Gets whether the audio service is playing this activity's playlist.
	 *
	 * @return	true if it is.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean equal = false;
		// Uses Playlist.isSame rather than identity, so a reloaded copy of the same playlist still
		// counts; with no service or no playlist the answer is false.
		if (audioService != null && playlist != null)
			equal = playlist.isSame(audioService.getPlaylist());
		return equal;
	}

	/**
	 * Determines whether the app may modify system settings.
	 *
	 * @return	true			Settings may be modified.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Below API 23 apps need no runtime grant to write system settings, so the check is
		// skipped and true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(Audio55354.this);
		return canWrite;
	}

	/**
	 * Determines whether the device has a phone radio.
	 *
	 * @return	true			Device is a phone (or the type is unknown).
	 */
	private boolean isPhone()
	{
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so only a device that reports
		// PHONE_TYPE_NONE is refused a ringtone.
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * If the action bar has a refresh button, starts an animation on it;
	 * otherwise remembers to start it once the button exists.
	 */
	private void startRefreshAnimation()
	{
		// With no refresh item yet, the request is remembered in refreshAnimating; expanding the
		// item's action view is what shows the animation.
		refreshAnimating = (refreshMenuItem == null);
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
	}

	/**
	 * If the action bar has a refresh button, stops the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshAnimating = false;
	}

	/**
	 * Updates the seek bar, time labels, track title and buttons to
	 * reflect the current playback state.
	 */
	private void updateServiceState()
	{
		// The seek bar is looked up on every call because onStop sets the field to null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The controls are live only when the service plays this playlist; otherwise the lower
			// branch resets the bar, times, title and buttons and stops blinking.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is missing or reads no_track, so an error
					// message or a title set by a broadcast stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

					// Starts the once-per-second progress updater, which keeps running only while
					// the service plays.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// A new listener replaces the previous one on each call. Dragging seeks the
				// service only while it still plays this playlist, but the time label follows the
				// thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			// The list is redrawn so that no row still shows a playing track.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Saves the current playlist.
	 */
	private void savePlaylist()
	{
		// The playlist is placed in the manager's static slot before the SAVE action starts, with
		// the same file name that load and expand use; the PLAYLIST_SAVED answer needs no
		// handling.
		Intent playlistServiceIntent = new Intent("com.mitalin.sourat_youssef.Audio55354.PlaylistManager.action.SAVE", null,
				this, Audio55354_PlaylistManager.class);
		playlistServiceIntent.putExtra("com.mitalin.sourat_youssef.PlaylistManager.extra.FILENAME", "Audio55354_playlist.json");
		Audio55354_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistServiceIntent);
	}

	/**
	 * Starts blinking the current time, unless it is already blinking.
	 */
	private void startBlinking()
	{
		if (blinkHelper != null)
		{
			// The running flag stops a second runnable from being posted, which would otherwise
			// give two toggle sequences at once.
			if (!blinkHelper.running)
			{
				blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.delay);
				blinkHelper.running = true;
			}
		}
	}

	/**
	 * If currently blinking, stops blinking and restores its visibility.
	 */
	private void stopBlinking()
	{
		// Does nothing until the label has been looked up. Otherwise it removes pending ticks and
		// forces the label visible, since the last tick may have hidden it.
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.handler.removeCallbacks(blinkHelper.runnable);
			blinkHelper.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the shuffle and repeat indicators from the saved modes.
	 */
	private void updateModeIcons()
	{
		// Both icons follow the saved preferences, and the load handlers write the playlist fields
		// from those same preferences.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Hands the specified playlist to the audio service, keeping the
	 * current track and playback state if the service was playing an
	 * equivalent playlist.
	 *
	 * @param	newPlaylist			The playlist.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist. If the service has no playlist, it
		// simply receives the new one at the end.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.checkState();

				// identical compares the activity's playlist field, not newPlaylist, with the
				// service list; the callers pass that field, so this asks whether the service
				// already holds the same content. The same object, or all ten listed fields equal,
				// counts as identical.
				boolean identical = true;
				if (playlist != serviceList)
				{
					// The instanceof test is false only when the playlist field is null.
					if (playlist instanceof Playlist)
					{
						if (!ObjectUtils.equal(serviceList.name, playlist.name)
								|| !ObjectUtils.equal(serviceList.playlistId, playlist.playlistId)
								|| !ObjectUtils.equal(serviceList.expandTrigger, playlist.expandTrigger)
								|| !ObjectUtils.equal(serviceList.folder, playlist.folder)
								|| !ObjectUtils.equal(serviceList.shuffleMode, playlist.shuffleMode)
								|| !ObjectUtils.equal(serviceList.sortOrder, playlist.sortOrder)
								|| !ObjectUtils.equal(serviceList.repeatMode, playlist.repeatMode)
								|| !ObjectUtils.equal(serviceList.sourceTag, playlist.sourceTag)
								|| !ObjectUtils.equal(serviceList.items, playlist.items)
								|| !ObjectUtils.equal(serviceList.shuffleOrder, playlist.shuffleOrder))
							identical = false;
					}
					else
						identical = false;
				}

				if (!identical)
				{
					// A service playing an unrelated playlist keeps it; the method returns without
					// handing anything over or copying state.
					if (!serviceList.isSame(newPlaylist))
						return;

					// Try to get the index of the playing track in the new list
					int currentTrackIndex = serviceList.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service
					// reports as current. Otherwise the playing item is searched for in the new
					// list, first by equals and then by case-insensitive URI. Example: the playing
					// item with URI a.mp3 sits at index 4 of the new list with a changed title;
					// equals fails and the URI search returns 4.
					if (currentTrackIndex == -1 || !AudioItem.isSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							currentTrackIndex = -1;
							if (newPlaylist.items != null && playingItem != null)
								for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
									if (playingItem.equals(newPlaylist.items.get(i)))
									{
										currentTrackIndex = i;
										break;
									}
							if (currentTrackIndex == -1)
							{
								String uri = playingItem.uri;
								if (newPlaylist.items != null && uri != null)
									for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
										{
											currentTrackIndex = i;
											break;
										}
							}
						}
						else
							currentTrackIndex = -1;
					}

					// If the same item was found, set that item as the current track
					if (newPlaylist.isValidIndex(currentTrackIndex))
						newPlaylist.setCurrentIndex(currentTrackIndex);
				}

				// The new list takes the service's current playback state, whether or not the
				// contents matched.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Gets the event name used for analytics.
	 */
	private static String getAnalyticsEventName()
	{
		// Lower-cases the fixed word before appending, giving audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * UI handler for playlist manager events.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// changePlaylist is computed before the playlist field is replaced. It is true when a
			// service is bound and either holds no playlist or plays one that isSame as the old
			// list.
			if ("com.mitalin.sourat_youssef.Audio55354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only switch the service over if it was playing this playlist or none
				boolean changePlaylist = !(audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)));

				// Save the repeat mode and shuffle mode for re-applying to the loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes are read from preferences before the swap and written onto the loaded
				// list, because the loaded file may carry modes other than the ones the user last
				// chose.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Reload playlist
				Playlist updatedPlaylist = Audio55354_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;

					// Re-apply settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// Saving straight after a load writes the re-applied modes back into the file.
					savePlaylist();

					// Even when updateServicePlaylist kept the service's own list, a service that
					// was on the old list or on none is handed the new object here.
					if (changePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					// Blinking resumes when the service is paused on this playlist, as it does on
					// connection.
					updateServiceState();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.State.Paused)
						startBlinking();
				}
			}
			else if ("com.mitalin.sourat_youssef.Audio55354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist
				expandPlaylist();
			}
			else if ("com.mitalin.sourat_youssef.Audio55354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as PLAYLIST_LOADED, but without saving, since the expansion
				// already saved, and without refreshing the controls; the refresh animation stops
				// even if no playlist arrived.
				boolean changePlaylist = !(audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)));

				// Save the repeat mode and shuffle mode for re-applying to the expanded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Reload playlist
				Playlist updatedPlaylist = Audio55354_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;

					// Re-apply settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();

					if (changePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mitalin.sourat_youssef.Audio55354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.mitalin.sourat_youssef.Audio55354.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status is parsed with PlaylistStatus.valueOf. Only an expanding error needs
				// UI work, ending the refresh animation; load and save errors change nothing here.
				String statusString = intent.getStringExtra("com.mitalin.sourat_youssef.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					switch (PlaylistStatus.valueOf(statusString))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * UI handler for receiving audio player broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every player broadcast is dropped while the service plays another playlist, so this
			// screen keeps its reset controls instead of showing another list's progress.
			String action = intent.getAction();

			// Ignore updates for other playlists
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mitalin.sourat_youssef.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mitalin.sourat_youssef.extra.STATE");
				intent.getIntExtra("com.mitalin.sourat_youssef.extra.PLAYER_TYPE", 0);
				// Playing does a full refresh, which also restarts the progress updater. Paused
				// blinks the time. Preparing shows the new title and a zero time with the pause
				// button. Stopped clears everything and blanks the title unless it already reads
				// no_track.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state)
				{
					case Playing:
						updateServiceState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}

				// Rows are redrawn after every state change so the list reflects the current track
				// and state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mitalin.sourat_youssef.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position changes apply only once updateServiceState has found the seek bar.
					int position = intent.getIntExtra("com.mitalin.sourat_youssef.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.mitalin.sourat_youssef.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String songTitle = intent.getStringExtra("com.mitalin.sourat_youssef.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track, while a real text arriving while the service is
				// stopped blanks the title unless it already reads no_track. Example: stopped with
				// title Song, an incoming text Next gives an empty title.
				if (songTitle == null || songTitle.length() == 0)
					songTitle = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					songTitle = "";

				setTrackTitle(songTitle);
			}
			else if ("com.mitalin.sourat_youssef.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.mitalin.sourat_youssef.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text; a missing message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.mitalin.sourat_youssef.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * UI handler for receiving cache service events.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
		}
	}

	/**
	 * Asynchronous task to sync a playlist with the cache storage.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Object, Object>
	{
		/**
		 * The {@link Audio55354} activity.
		 */
		Audio55354 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Synchronizes the playlist with the cache manager.
		 *
		 * @return		<code>true</code> if any cache status changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs off the UI thread and reads activity fields directly, so activity must be set
			// before execute. Each loop checks isCancelled, which lets onStop's cancel(true) end
			// the walk early. The result is true when any cache status changed.
			boolean playlistChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Get storage and connectivity state
				String sdCardState = Environment.getExternalStorageState();
				// A read-only mount still counts as available, since existing files only need to
				// be found.
				boolean sdCardAvailable = (Environment.MEDIA_MOUNTED.equals(sdCardState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdCardState));
				boolean networkAllowed = ConnectivityChecker.isNetworkAllowed();

				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// playing item, and playingThisPlaylist also gates every status change for the
					// current track below.
					AudioItem playingItem = (playingThisPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty());
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String fromUri = trackItem.uri;
							// Tracks are matched by normalized URI, ignoring case, so two
							// spellings of one address count as the same track.
							boolean sameTrack = (playingItem != null
								&& trackItem.uri != null
								&& playingItem.uri != null
								&& AudioItem.normalizeUri(trackItem.uri).equalsIgnoreCase(
									AudioItem.normalizeUri(playingItem.uri)));
							// Update the stored download status, if necessary
							if (activity.audioCacheService.isDownloaded(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								boolean fileMissing = true;
								// A track marked downloaded is marked uncached when its file
								// cannot be found: storage unavailable, file name empty, or file
								// gone.
								if (cacheItem.downloaded)
								{
									fileMissing =
										!(sdCardAvailable
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(fromUri)).exists());
									if (fileMissing)
									{
										activity.audioCacheService.setCached(fromUri, false);
										playlistChanged = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// Check if the file is present or missing
									fileMissing =
										!(sdCardAvailable
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(fromUri)).exists());
									// A DOWNLOADED status without the downloaded flag is
									// reconciled either way: reset to NONE when the file is
									// missing, or marked cached when it exists.
									if (fileMissing)
										activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
									else
										activity.audioCacheService.setCached(fromUri, true);
									playlistChanged = true;
								}

								// Start queued downloads when the network allows it;
								// mark tracks that are no longer playing as stopped
								CacheItem.Status status = cacheItem.status;
								// Queued tracks go to the download queue only when the network is
								// allowed and the item is downloadable and not a live stream.
								if (networkAllowed && status == CacheItem.Status.QUEUED)
								{
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
										activity.audioCacheService.queueDownload(trackItem.uri);
								}
								else if (status == CacheItem.Status.PLAYING
									|| status == CacheItem.Status.STREAMING)
								{
									// A PLAYING or STREAMING mark on any track other than the one
									// now playing from this list becomes STOPPED.
									if (!playingThisPlaylist || !sameTrack)
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
										playlistChanged = true;
									}
								}
							}

							// Update the status of the playing track
							if (playingThisPlaylist && sameTrack)
							{
								// The current track's mark follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused; a stopped service
								// leaves the mark unchanged.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
									else
										activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
									playlistChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player service only the downloaded-file checks run; no playback
					// marks are touched.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String fromUri = trackItem.uri;
							// Update the stored download status, if necessary
							if (activity.audioCacheService.isDownloaded(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								boolean fileMissing = true;
								boolean statusChanged = false;
								if (cacheItem.downloaded)
								{
									fileMissing =
											!(sdCardAvailable
													&& activity.audioCacheService != null
													&& cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0
													&& new File(activity.audioCacheService.getFilePath(fromUri)).exists());
									if (fileMissing)
									{
										activity.audioCacheService.setCached(fromUri, false);
										playlistChanged = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// Check if the file is present or missing
									fileMissing =
											!(sdCardAvailable
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(fromUri)).exists());
									if (fileMissing)
										activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
									else
										activity.audioCacheService.setCached(fromUri, true);
									statusChanged = true;
								}

								// Update the status display, if changed
								if (statusChanged)
									playlistChanged = true;
							}
						}
					}
				}
			}

			return playlistChanged;
		}

		/**
		 * Refreshes the list if the sync made changes.
		 */
		@Override
		protected final void onPostExecute(Object playlistChanged)
		{
			// The Object result is the boxed boolean from doInBackground; the list is redrawn only
			// when something changed and the task was not cancelled.
			if (!isCancelled() && (Boolean)playlistChanged)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Gets whether the parent activity is reachable.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	/**
	 * Loads the main content view for the Audio Activity.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio55354_activity_title);
	}

	@Override
	public void onClick(View view)
	{
		// Play hands this playlist to the service even if it was playing another list, then asks
		// it to play the playlist's current index.
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					// Ask the service to play the current item
					Intent serviceIntent =
							new Intent(audioService.getPlayAction(), null,
									Audio55354.this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mitalin.sourat_youssef.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mitalin.sourat_youssef.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio55354");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent =
							new Intent(audioService.getPauseAction(), null,
									Audio55354.this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent =
							new Intent(audioService.getStopAction(), null,
									Audio55354.this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and Next go through the service only while it plays this playlist.
				// Otherwise the playlist's current index moves locally and the list is redrawn,
				// without starting playback.
				if (isPlayingThisPlaylist())
				{
					Intent serviceIntent =
							new Intent(audioService.getPreviousAction(), null,
									Audio55354.this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent serviceIntent =
							new Intent(audioService.getNextAction(), null,
									Audio55354.this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The toggle reads the saved mode, not the playlist field, so it stays consistent
				// with the icon and the menu.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// own toast.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu aMenu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, aMenu);

		// Update the share button
		if (shareMenuEnabled)
		{
			// When sharing is enabled the share item is forced onto the toolbar with its icon;
			// otherwise it is removed.
			MenuItem shareButton = aMenu.findItem(R.id.share);
			if (shareButton != null)
			{
				shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareButton.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			aMenu.removeItem(R.id.share);
		}

		// Update the refresh menu item
		if (needRefreshAction)
		{
			// The refresh item reference is kept for the animation helpers, and a request made
			// before this point is replayed now.
			refreshMenuItem = aMenu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			aMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, aMenu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check shuffle state
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		// Each time the menu opens, the submenu items matching the saved shuffle and repeat modes
		// are checked.
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
	            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
				menuItem.setChecked(true);
			}
		}

		// Check repeat state
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						repeatItemId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(repeatItemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int mainMenuId = item.getItemId();
		switch (mainMenuId)
		{
			case R.id.goto_current_track:
				// This entry only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat choices apply only when a playlist exists; otherwise they fall through to
				// the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.share:
				String description = "";
				// Share prefers the service's now-playing text and shareable URI while a track is
				// loaded, even one from another playlist. Otherwise it describes this playlist's
				// current item, and as a last resort names the app.
				if (audioService != null && audioService.isTrackLoaded())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						description = getString(R.string.listening_to, trackTitle);
					AudioItem trackInfo = audioService.getCurrentItem();
					if (trackInfo != null && trackInfo.hasShareableUri())
					{
						if (description.length() > 0)
							description += " ";
						description += trackInfo.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					description = describeTrack(playlist.getCurrentItem());
				if (description.length() == 0)
					description = getString(R.string.listening_to, AppInfo.getLabel(this, appNameResId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// The shuffle entries leave handled false, so the superclass also receives them.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshPlaylistAdapter can restore it when
				// the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio55354");
				Analytics.logInfoEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent serviceIntent =
							new Intent(audioService.getStopAction(), null,
									Audio55354.this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
		}

		if (!handled && super.onOptionsItemSelected(item))
			handled = true;

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// The result code is not used; the permission is checked again. If it is granted, the
		// stored request continues to the storage permission step; if not, the request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
					requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ids requestStoragePermission passes, and an empty result array, as
		// after an interrupted request, applies nothing. The pending pair is cleared after every
		// code, including ones passed to the superclass.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;
		playTrack(position);

		// Log event in analytics
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio55354");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the track position as its item id and the action as its group id: 6
		// track info, 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes
		// that pair. Track info is offered only when the item exists, and the ringtone only on
		// phones.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && isPhone())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 carries no track and goes to the superclass.
		if (itemId != -1)
		{
			int groupId = item.getGroupId();
			// Group 6 is the track info entry handled at the bottom; all other groups go through
			// the labelled switch. There, break menuGroups skips the analytics log and returns
			// true, while a plain break inside the inner switch logs a Play event first.
			if (groupId != 6)
			{
				menuGroups:
				switch (groupId)
				{
					case 1:
						if (ringtoneEnabled)
						{
							// When settings are writable, the storage step runs next; otherwise
							// the settings screen comes first and onActivityResult resumes the
							// chain.
							if (canWriteSettings())
								requestStoragePermission(1, itemId);
							else
								requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;
					case 2:
						if (notificationEnabled)
						{
							if (canWriteSettings())
								requestStoragePermission(2, itemId);
							else
								requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;
					case 3:
						if (alarmEnabled)
						{
							if (canWriteSettings())
								requestStoragePermission(3, itemId);
							else
								requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;
					case 4:
						if (shareEnabled)
						{
							// A share starts only for an existing item, and the app label is used
							// when the description comes out empty.
							Intent shareIntent = null;
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null)
								{
									String description = describeTrack(audioItem);
									if (description.length() == 0)
										description = getString(R.string.listening_to, AppInfo.getLabel(this, appNameResId));
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, description);
								}
								else
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

							if (shareIntent != null)
							{
								startActivity(shareIntent);
								return true;
							}
						}
						break;
					default:
						switch (groupId)
						{
							case 11:
								// Download the track, then play it
								if (playlist != null)
								{
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										// Two request codes from RequestCodeGenerator keep the
										// play and load pending intents apart, since pending
										// intents that differ only in extras would otherwise be
										// treated as the same one.
										int requestCode = RequestCodeGenerator.next();
										String title = audioItem.title;
										// The play intent carries the track index, the playlist
										// id, the manager's action prefix, the title when
										// non-empty, and a pending intent that reloads this
										// playlist file.
										Intent playIntent = new Intent("com.mitalin.sourat_youssef.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("com.mitalin.sourat_youssef.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.mitalin.sourat_youssef.extra.PLAYER_TYPE", 0);
										if (playlist != null)
											playIntent.putExtra("com.mitalin.sourat_youssef.extra.PLAYLIST_ID", playlist.playlistId);
										playIntent.putExtra("com.mitalin.sourat_youssef.extra.PLAYLIST_MANAGER_PREFIX",
												Audio55354_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty())
											playIntent.putExtra("com.mitalin.sourat_youssef.extra.TITLE", title);
										Intent loadIntent = Audio55354_PlaylistManager.createLoadIntent(this,
												"Audio55354_playlist.json");
										playIntent.putExtra("com.mitalin.sourat_youssef.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
										PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (playPendingIntent != null)
										{
											// A bound cache service takes the download directly;
											// otherwise the DOWNLOAD action goes to
											// AudioCacheService with the autoplay extras. Both
											// paths break only the inner switch, so a Play event
											// is logged.
											if (audioCacheService != null)
											{
												audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
												break;
											}
											Intent downloadIntent = new Intent("com.mitalin.sourat_youssef.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.mitalin.sourat_youssef.extra.FROM_URI", audioItem.uri);
											downloadIntent.putExtra("com.mitalin.sourat_youssef.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.mitalin.sourat_youssef.extra.AUTOPLAY_INTENT",
													playPendingIntent);
											startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break menuGroups;
							case 12:
								// Download the track
								if (playlist != null)
								{
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										// Same split as group 11 but without autoplay: a bound
										// cache service queues the download, otherwise the
										// DOWNLOAD action is started.
										if (audioCacheService != null)
										{
											audioCacheService.queueDownload(audioItem.uri);
											return true;
										}
										Intent downloadIntent = new Intent("com.mitalin.sourat_youssef.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mitalin.sourat_youssef.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mitalin.sourat_youssef.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								break menuGroups;
							case 13:
								// Cancel a queued or running download
								if (playlist != null && audioCacheService != null)
								{
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null)
									{
										String uri = audioItem.uri;
										if (audioCacheService.cache != null && uri != null && uri.length() > 0)
										{
											// Cancelling applies only to QUEUED or DOWNLOADING
											// items; the cancel request carries the URI, the
											// current time and the cache file name.
											CacheItem.Status status = audioCacheService.cache.getStatus(uri);
											if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
											{
												Intent cancelIntent = new Intent("com.mitalin.sourat_youssef.FileDownloader.action.CANCEL",
														null, audioCacheService.getApplicationContext(), FileDownloader.class);
												cancelIntent.putExtra("com.mitalin.sourat_youssef.extra.FROM_URI", uri);
												cancelIntent.putExtra("com.mitalin.sourat_youssef.extra.TIMESTAMP",
														System.currentTimeMillis());
												cancelIntent.putExtra("com.mitalin.sourat_youssef.extra.AUDIO_CACHE_FILENAME",
														audioCacheService.currentFilename);
												audioCacheService.startService(cancelIntent);
												return true;
											}
										}
									}
								}
								break menuGroups;
							case 14:
							case 15:
								// Groups 14 and 15 both play the track and log a Play event.
								playTrack(itemId);
								break;
							case 16:
								// Pause the track
								if (audioService != null && playlist != null
										&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
								{
									// Pause here, and stop in group 17, act only when the row is
									// the current track of the service's playlist; the service is
									// told not to play when loaded before the action is sent.
									audioService.playerType = 0;
									audioService.setPlayWhenLoaded(false);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
									return true;
								}
								break menuGroups;
							case 17:
								// Stop the track
								if (audioService != null && playlist != null
										&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
								{
									audioService.playerType = 0;
									audioService.setPlayWhenLoaded(false);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
									return true;
								}
								break menuGroups;
							case 18:
								// Rewind the track to the start
								if (audioService != null && playlist != null)
								{
									boolean reset = false;
									// The current track is sought to 0 in the player, while any
									// other track only has its stored cache position reset; either
									// way the row is redrawn.
									if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
									{
										audioService.playerType = 0;
										audioService.setPlayWhenLoaded(false);
										audioService.seekTo(0);
										if (audioCacheService != null)
											audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
										reset = true;
									}
									else if (audioCacheService != null)
									{
										audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
										reset = true;
									}
									if (reset)
									{
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break menuGroups;
							case 19:
								// Delete the downloaded track
								if (playlist != null)
								{
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null)
									{
										// With a bound cache service the file is deleted directly;
										// otherwise the DELETE action is sent to
										// AudioCacheService.
										if (audioCacheService != null)
										{
											audioCacheService.deleteCachedFile(audioItem.uri);
											return true;
										}
										Intent deleteIntent = new Intent("com.mitalin.sourat_youssef.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.mitalin.sourat_youssef.extra.FROM_URI", audioItem.uri);
										startService(deleteIntent);
										return true;
									}
								}
								break menuGroups;
							default:
								return super.onContextItemSelected(item);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio55354");
						return true;
				}
			}
			else if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					// Storing the item and calling showDialog(3) makes onPrepareDialog start the
					// fetch.
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called on first creation and when restoring state.
	 *
	 * @param	savedInstanceState contains the most recent data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Setup runs in order: the controls are inflated and wired, the list view is created,
		// saved state is restored, the playlist is loaded or built, and toolbar colors are applied
		// last, once every control they paint exists.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio55354_activity_title);

		// Show and initialize the media controls
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Inflate the playback control group
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root's own id in place instead of assigning a new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton aButton;
		aButton = findViewById(R.id.prev);
		if (aButton != null)
			aButton.setOnClickListener(this);
		aButton = findViewById(R.id.next);
		if (aButton != null)
			aButton.setOnClickListener(this);
		aButton = findViewById(R.id.indicator_shuffle);
		if (aButton != null)
			aButton.setOnClickListener(this);
		aButton = findViewById(R.id.indicator_repeat);
		if (aButton != null)
			aButton.setOnClickListener(this);

		// The layout must contain the recycler view; it is used without a null check here and in
		// later handlers.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getDefaultLabelResId(this);

		// Restore saved state
		boolean savedShowingTrackInfo = false;
		// A restored trackInfoItem means a fetch was running, so the screen counts as showing
		// track info even if the flag was false.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			savedShowingTrackInfo = showingTrackInfo;
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				savedShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoGenre = savedInstanceState.getString("TrackInfoGenre");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check if we need to auto-start
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of track 0 applies only to a fresh launch not opened from the notification; a
		// pending AutoPlayTrack is kept either way.
		autoPlayOnLoad = (savedInstanceState == null && !fromNotification);

		// Initialize the playlist
		if (!Audio55354_PlaylistManager.isLoading(this))
		{
			// The playlist is loaded or built here only when the manager is idle; otherwise the
			// manager's broadcast delivers it.
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Accept a saved playlist up to a day old, or of any age while
				// track info is showing
				long maxAgeMilliSecs = (!showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L);
				loadPlaylistFile(maxAgeMilliSecs);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio55354/playlist_437414_437239_55354";
				builder.buildState = Playlist.PlaylistExpander.BuildState.BUILDING;

				Resources res = getResources();
				// Four parallel arrays describe the tracks; item i takes files[i], titles[i],
				// descriptions[i] and types[i].
				String files[] = res.getStringArray(R.array.Audio55354_track_files);
				String titles[] = res.getStringArray(R.array.Audio55354_track_titles);
				String descriptions[] = res.getStringArray(R.array.Audio55354_track_descriptions);
				String types[] = res.getStringArray(R.array.Audio55354_track_types);
				builder.items = null;
				builder.buildState = Playlist.PlaylistExpander.BuildState.BUILDING;
				buildItems:
				{
					// Items are built only when all four arrays exist and have equal length.
					// Example: 3 files, 3 titles, 3 descriptions and 2 types leave items null, yet
					// the timestamp and the COMPLETE state are still set.
					if (files != null
							&& titles != null && descriptions != null && types != null
							&& files.length == titles.length
							&& files.length == descriptions.length && files.length == types.length)
					{
						builder.items = new ArrayList<>(files.length);
						int numItems = files.length;
						for (int i = 0; i < numItems; i++)
						{
							if (builder.buildState == Playlist.PlaylistExpander.BuildState.CANCELLED)
								break buildItems;
							// Each type string must be the name of an AudioItem.Type constant, or
							// valueOf throws.
							AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = files[i];
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.type = type;
							AudioItem item = itemBuilder.build();
							builder.items.add(item);
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.buildState = Playlist.PlaylistExpander.BuildState.COMPLETE;
				}

				builder.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
				builder.shuffleModePref = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				// The built list goes straight to the adapter; with no service yet, auto-play
				// waits for onServiceConnected.
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Whether this playlist uses the refresh action only needs to be set on startup
			if (savedInstanceState == null)
			{
				// The refresh action is decided only on first start; after recreation the saved
				// values are used.
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			// Until the running load or expansion reports, the manager's last playlist is shown.
			playlist = Audio55354_PlaylistManager.getCurrentPlaylist();
			// Shows the manager's current playlist until its running load or expansion reports.
			refreshPlaylistAdapter();
			if (Audio55354_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Allow the user to adjust media stream volume,
		// using the volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

		// Get starting rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is read once, here.
		if (display != null)
			rotation = display.getRotation();

		// Apply the colors from the toolbar theme
		applyToolbarColors(-1);
	}

	/**
	 * Creates the track info dialog and the progress dialog shown while
	 * the track info is fetched.
	 *
	 * @param	id					Identifier of the dialog.
	 *
	 * @return	Dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows the track info, and dialog 3 is the progress dialog shown while it is
		// fetched; other ids go to the superclass.
		Dialog dialog;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Closing with OK or by cancel clears showingTrackInfo, so a
									// later recreation will not reopen the panel.
									showingTrackInfo = false;
								}
							})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialogInterface)
								{
									showingTrackInfo = false;
								}
							})
						.create();
				break;
			case 3:
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling acts only while a fetch task exists: it interrupts the task,
						// forgets the item and removes the dialog so the next request builds a new
						// one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Repaints the transport controls with the toolbar colors.
	 *
	 * @param	painted				The color painted on the toolbar.
	 * @param	desired				The color for the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(final int painted, final int desired)
	{
		// Repaint the transport controls
		if (painted != -1)
		{
			// A painted value of -1 means nothing was painted, so the control background is left
			// alone; desired is passed on, and -1 there selects the theme color.
			toolbarColor = painted;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(desired);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Called after onCreate() or onRestart() and before onResume().
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player mode is read again on every start.
		playerMode = PodcastPreferences.getPlayerMode(this);

		// Bind to player service; this will automatically start the service
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding is set before bindService so a second start before connection does
			// not bind again; BIND_AUTO_CREATE creates the service if needed.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mitalin.sourat_youssef.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.mitalin.sourat_youssef.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only when its field is null and is unregistered and
			// nulled in onStop, so registrations stay paired across start and stop.
			IntentFilter filter = new IntentFilter("com.mitalin.sourat_youssef.broadcast.STATE_CHANGED");
			filter.addAction("com.mitalin.sourat_youssef.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mitalin.sourat_youssef.broadcast.POSITION_CHANGED");
			filter.addAction("com.mitalin.sourat_youssef.broadcast.TRACK_CHANGED");
			filter.addAction("com.mitalin.sourat_youssef.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mitalin.sourat_youssef.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mitalin.sourat_youssef.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mitalin.sourat_youssef.Audio55354.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mitalin.sourat_youssef.Audio55354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mitalin.sourat_youssef.Audio55354.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mitalin.sourat_youssef.Audio55354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mitalin.sourat_youssef.Audio55354.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// audioService is not cleared in onStop, so after a restart this refresh uses the previous
		// reference until onServiceConnected replaces it.
		updateServiceState();
	}

	/**
	 * Saves the playlist, unbinds from the player service and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		// Only a manager-backed playlist is saved, and not while the manager is already saving.
		super.onStop();

		// Save items from the playlist
		if (playlistExpandable && !Audio55354_PlaylistManager.isSaving(this))
			savePlaylist();

		// Cancel temporary tasks
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbind from player service
		if (serviceBound)
		{
			// Only the flags are reset; the service reference stays until onDestroy.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Shut down the receivers
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next updateServiceState and setTrackTitle look them up
		// again; a progress updater tick finding seekBar null also stops rescheduling.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// A running fetch is cancelled with interruption, and the item and service references are
		// dropped.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is saved on every pause, so it survives even if the activity is killed
		// afterwards.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called when activity being restarted after having been stopped previously.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed playlists are refreshed on restart. An EXPANDED status starts
		// another expansion, and a SAVED status reloads the file with the same tolerance onCreate
		// uses when no track info is showing.
		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio55354_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(86400000L);
		}
	}

	/**
	 * Called to save activity state before killing.
	 *
	 * @param savedInstanceState See onCreate() for details.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The fetch item is saved only while a fetch is running; its presence tells onCreate that
		// track info was in progress.
		super.onSaveInstanceState(savedInstanceState);

		// Save the current track info data
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the panel shows; otherwise no
		// scroll value is written.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Store the current scroll Y in case the dialog needs to be restored
			View itemView = trackInfoView.findViewById(R.id.scrollview);
			if (itemView != null)
			{
				trackInfoScrollY = itemView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoGenre", trackInfoGenre);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the "refreshAnimating" flag so the refresh keeps spinning after a restart
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the track title string
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Fills the track info panel from the track info fields, whenever the
	 * track info is showing and its view exists.
	 */
	void updateTrackInfoPanel()
	{
		// Each section (artist, album, year, genre, status, description) is shown with its heading
		// and divider only when its text is non-empty; otherwise all three views are hidden. The
		// title falls back to the track_has_no_title string.
		if (showingTrackInfo && trackInfoView != null)
		{
			TextView lineView;

			// Set the dialog title
			lineView = trackInfoView.findViewById(R.id.title_text);
			if (lineView != null)
				lineView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));

			// Initialize the artist section of the dialog
			View iconView;
			iconView = trackInfoView.findViewById(R.id.artist_heading);
			View lineSeparator = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (iconView != null)
					iconView.setVisibility(View.VISIBLE);
				if (lineSeparator != null)
					lineSeparator.setVisibility(View.VISIBLE);

				// Show artist
				if (artistView != null)
				{
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
				}
				else
				{
					if (iconView != null)
						iconView.setVisibility(View.GONE);
					if (lineSeparator != null)
						lineSeparator.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

			// Initialize the Album section
			iconView = trackInfoView.findViewById(R.id.album_heading);
			lineSeparator = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (iconView != null)
					iconView.setVisibility(View.VISIBLE);
				if (lineSeparator != null)
					lineSeparator.setVisibility(View.VISIBLE);
				if (albumView != null)
				{
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (iconView != null)
					iconView.setVisibility(View.GONE);
				if (lineSeparator != null)
					lineSeparator.setVisibility(View.GONE);
				if (albumView != null)
					albumView.setVisibility(View.GONE);
			}

			// Initialize the Year section
			iconView = trackInfoView.findViewById(R.id.year_heading);
			lineSeparator = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (iconView != null)
					iconView.setVisibility(View.VISIBLE);
				if (lineSeparator != null)
					lineSeparator.setVisibility(View.VISIBLE);
				if (yearView != null)
				{
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (iconView != null)
					iconView.setVisibility(View.GONE);
				if (lineSeparator != null)
					lineSeparator.setVisibility(View.GONE);
				if (yearView != null)
					yearView.setVisibility(View.GONE);
			}

			// Initialize the Genre section
			iconView = trackInfoView.findViewById(R.id.genre_heading);
			lineSeparator = trackInfoView.findViewById(R.id.genre_line);
			TextView genreView = trackInfoView.findViewById(R.id.genre_text);
			if (trackInfoGenre != null && trackInfoGenre.length() > 0)
			{
				if (iconView != null)
					iconView.setVisibility(View.VISIBLE);
				if (lineSeparator != null)
					lineSeparator.setVisibility(View.VISIBLE);
				if (genreView != null)
				{
					genreView.setText(trackInfoGenre);
					genreView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (iconView != null)
					iconView.setVisibility(View.GONE);
				if (lineSeparator != null)
					lineSeparator.setVisibility(View.GONE);
				if (genreView != null)
					genreView.setVisibility(View.GONE);
			}

			// Initialize the Shoutcast section
			iconView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (iconView != null)
					iconView.setVisibility(View.VISIBLE);
				if (lineSeparator != null)
					lineSeparator.setVisibility(View.VISIBLE);
				if (shoutcastView != null)
				{
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
				}
				else
				{
					if (iconView != null)
						iconView.setVisibility(View.GONE);
					if (lineSeparator != null)
						lineSeparator.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

			// Initialize the Description section
			iconView = trackInfoView.findViewById(R.id.description_heading);
			lineSeparator = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (iconView != null)
					iconView.setVisibility(View.VISIBLE);
				if (lineSeparator != null)
					lineSeparator.setVisibility(View.VISIBLE);
				if (descriptionView != null)
				{
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					// The scroll restore is posted so it runs after the scroll view has laid out
					// the new text.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
						scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
				}
			}
			else
			{
				if (iconView != null)
					iconView.setVisibility(View.GONE);
				if (lineSeparator != null)
					lineSeparator.setVisibility(View.GONE);
				if (descriptionView != null)
					descriptionView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Clears the running track info fetch, as showTrackInfo does first.
	 */
	void resetTrackInfoState()
	{
		// Performs the same reset that showTrackInfo does before posting its dialog.
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Readies the track info view for showing: it starts at the top.
	 */
	void prepareTrackInfoView()
	{
		// Resets the stored scroll so the panel opens at the top.
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the track info dialog, or starts fetching the track info
	 * while the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// onPrepareDialog runs on every showDialog call, so each showDialog(3) starts a new fetch
		// for trackInfoItem.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				updateTrackInfoPanel();
				break;
			case 3:
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					// A live stream's status page is fetched only when its URI differs from
					// lastBadTrackInfoHtml. Otherwise the info shows at once with empty track
					// data, which leaves the status section blank.
					if (item.type.isLiveStream())
					{
						if (isNewTrackInfoHtml(item.uri))
						{
							// Fetch the stream's status page
							trackInfoItem = item;
							TrackInfoTask.Callback streamCallback = new TrackInfoTask.Callback()
							{
								@Override
								public void onTrackInfoLoaded(TrackData trackData)
								{
									showTrackInfo(item, trackData);
								}
							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio55354_StreamInfoCallback(this, item));
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, TrackData.empty());
						return;
					}

					trackInfoItem = item;
					TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
					{
						@Override
						public void onTrackInfoLoaded(TrackData trackData)
						{
							showTrackInfo(item, trackData);
						}
					};
					// Asset tracks are opened from the app's assets under the playlist folder, so
					// playlist must be non-null here. Example: folder music and URI a.mp3 open
					// music/a.mp3, while an empty or null folder opens a.mp3. An IOException
					// clears the fetch state and posts a fallback instead.
					if (item.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio55354_MetadataCallback(this, item));
						trackInfoTask = task;
						try
						{
							String fname = item.uri;
							String folder = playlist.folder;
							String path = (folder != null && !"".equals(folder) ? folder + "/" + fname : fname);
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Audio55354_TrackInfoFallback(this, item));
							return;
						}
					}

					// Any other track is fetched from its URI by the remote task.
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio55354_MetadataCallback(this, item));
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				// A null item leaves nothing to fetch, so an unavailable notice is posted and the
				// error is logged.
				if (handler != null)
					handler.post(new Audio55354_TrackInfoUnavailable(this));
				Analytics.logInfoEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				break;
		}
	}

	/**
	 * The service connection for the audio cache service.
	 */
	@SuppressWarnings("unused")
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Switches the bound cache service to the audio_cache.dat database. A service with no
		// current file switches with true. One using another file first registers and saves that
		// cache, then switches with false. A service without a cache switches with false.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
			cacheServiceBound = true;

			// Switch to the shared cache database, saving the previous one
			final String CURRENT_CACHE_FILENAME = "audio_cache.dat";
			if (CURRENT_CACHE_FILENAME.length() > 0)
			{
				if (audioCacheService.cache != null)
				{
					if (!CURRENT_CACHE_FILENAME.equals(audioCacheService.currentFilename))
					{
						if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0)
							audioCacheService.setCurrentFile(CURRENT_CACHE_FILENAME, true);
						else
						{
							AudioCacheService.registerCache(audioCacheService.currentFilename,
									audioCacheService.cache);
							audioCacheService.saveFile(audioCacheService.currentFilename);
							audioCacheService.setCurrentFile(CURRENT_CACHE_FILENAME, false);
						}
					}
				}
				else
					audioCacheService.setCurrentFile(CURRENT_CACHE_FILENAME, false);
			}

			// Merge this activity's own cache database into the shared one
			final String DATABASE_FILENAME = "Audio55354_cache.dat";
			// The per-activity database is merged only when it exists and is not the current file;
			// the loader is told to merge it and then delete it.
			if (DATABASE_FILENAME.length() > 0
					&& !AudioCacheService.isNotFound(audioCacheService, DATABASE_FILENAME)
					&& !DATABASE_FILENAME.equals(audioCacheService.currentFilename))
			{
				Intent serviceIntent = new Intent(
						audioCacheService,
						AudioCacheLoader.class);
				serviceIntent.putExtra("com.mitalin.sourat_youssef.extra.FILENAME", DATABASE_FILENAME);
				serviceIntent.putExtra("com.mitalin.sourat_youssef.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(serviceIntent);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only flags are cleared; audioCacheService keeps its last reference.
			cacheServiceBound = false;
			trackInfoFetcher = null;
		}
	};

	/**
	 * The service connection for the audio service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service; updateServiceState runs first so the
			// controls match the service before the playlist is reconciled.
			LocalBinder mediaBinder = (LocalBinder)binder;
			audioService = (AudioService)mediaBinder.serviceReference.get();
			serviceBound = true;

			updateServiceState();

			// The service might be paused on this playlist, so start blinking now
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.State.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service list that isSame as ours is adopted, so the activity and the
				// service share one object and its current index. An empty or missing list
				// receives ours. A different non-empty list is left playing.
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSame(serviceList))
					{
						// Adopt the service playlist, since it is the one being played.
						playlist = serviceList;
						audioService.playerType = 0;
						audioService.setPlayWhenLoaded(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setPlayWhenLoaded(false);
				}

				// Unlike refreshPlaylistAdapter, these auto-play paths do not check whether the
				// service is stopped, and both clear autoPlayOnLoad.
				if (pendingAutoPlayTrack >= 0)
				{
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayOnLoad = false;
				}
				else if (autoPlayOnLoad)
				{
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}

			// Show the shuffle and repeat modes
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// audioService is kept; only the bound flag is cleared, and serviceBinding stays as it
			// was.
			serviceBound = false;
		}
	};
}
