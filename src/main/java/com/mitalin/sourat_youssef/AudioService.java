package com.mitalin.sourat_youssef;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The audio player: plays the tracks of a {@link Playlist} with a MediaPlayer, driven by
 * start intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT) and read by bound clients through
 * {@link LocalBinder}. Reports changes with local broadcasts and runs in the foreground while playing.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State {Stopped, Preparing, Playing, Paused}

	private static final String ACTION = "com.mitalin.sourat_youssef.audio.action.";
	private static final String BROADCAST = "com.mitalin.sourat_youssef.broadcast.";
	private static final String EXTRA = "com.mitalin.sourat_youssef.extra.";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The running service; set and cleared on the main thread. */
	private static AudioService instance;

	public int playerType;

	private Playlist playlist;
	private State state = State.Stopped;
	private MediaPlayer player;
	private boolean prepared;
	/** The item the player holds (null when stopped). */
	private AudioItem loadedItem;
	/** A PLAY waiting for the playlist with {@link #pendingPlaylistId}. */
	private boolean playWhenLoaded;
	private String pendingPlaylistId;
	private int pendingIndex = -1;

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		stopForeground(true);
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null ? intent.getAction() : null);
		if (getPlayAction().equals(action))
		{
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			if (intent.hasExtra(EXTRA + "PLAYLIST_ID") && loadIntent != null
					&& (playlist == null || !ObjectUtils.equal(playlistId, playlist.playlistId)))
			{
				// Load the playlist first; onPlaylistLoaded/onPlaylistExpanded start the track
				playWhenLoaded = true;
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					playWhenLoaded = false;
				}
			}
			else
				play(index);
		}
		else if (getPauseAction().equals(action))
			pause();
		else if (getStopAction().equals(action))
			stop();
		else if (getPreviousAction().equals(action))
		{
			if (playlist != null && playlist.previous())
				startTrack(playlist.getCurrentIndex());
		}
		else if (getNextAction().equals(action))
		{
			if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL))
				startTrack(playlist.getCurrentIndex());
		}
		// START: nothing to do but keep the service
		return START_NOT_STICKY;
	}

	/**
	 * Plays the track at index (-1 or invalid: the current track, else the first in play order);
	 * resumes it when it is the paused loaded track.
	 */
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
			return;
		if (!playlist.isValidIndex(index))
			index = playlist.getCurrentIndex();
		if (index == -1 && playlist.next(Playlist.AdvanceMode.MANUAL))	// no current track: the first in play order
			index = playlist.getCurrentIndex();
		if (state != State.Stopped && loadedItem != null && AudioItem.isSame(loadedItem, playlist.getItem(index)))
		{
			playlist.setCurrentIndex(index);
			if (state == State.Paused)
			{
				if (prepared)
				{
					player.start();
					setState(State.Playing);
				}
				else
					setState(State.Preparing);
			}
		}
		else
			startTrack(index);
	}

	/**
	 * Loads the track at index into a new player and prepares it asynchronously.
	 */
	private void startTrack(int index)
	{
		releasePlayer();
		AudioItem item = (playlist != null ? playlist.getItem(index) : null);
		if (item == null)
		{
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		loadedItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				String path = (playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.uri : item.uri);
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else
				player.setDataSource(item.uri);
			setState(State.Preparing);
			send(new Intent(BROADCAST + "TRACK_CHANGED"));
			send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
			player.prepareAsync();
		}
		catch (IOException e)
		{
			fail(item);
		}
	}

	private void pause()
	{
		if (state == State.Playing)
			player.pause();
		if (state == State.Playing || state == State.Preparing)
			setState(State.Paused);
	}

	private void stop()
	{
		releasePlayer();
		setState(State.Stopped);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
		loadedItem = null;
	}

	/** Stops and broadcasts an error naming the item. */
	private void fail(AudioItem item)
	{
		String name = (item.title != null && item.title.length() > 0 ? item.title : item.uri);
		stop();
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.audio_service_unable_to_play, name)));
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (mp != player)
			return;
		prepared = true;
		if (state == State.Preparing)
		{
			mp.start();
			setState(State.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp != player)
			return;
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC))
			startTrack(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp == player)
			fail(loadedItem);
		return true;
	}

	/** Sets the state, keeps the playlist and the foreground notification in step, and broadcasts it. */
	private void setState(State newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		if (newState == State.Playing || newState == State.Preparing)
			startForeground(NOTIFICATION_ID, buildNotification());
		else
			stopForeground(true);
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private Notification buildNotification()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true);
		if (playlist != null && playlist.id != null)
		{
			Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void send(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** Called by the playlist manager (worker thread) with a playlist it loaded. */
	static void onPlaylistLoaded(Playlist playlist)
	{
		deliver(playlist);
	}

	/** Called by the playlist manager (worker thread) with a playlist it expanded. */
	static void onPlaylistExpanded(Playlist playlist)
	{
		deliver(playlist);
	}

	private static void deliver(final Playlist newPlaylist)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null && newPlaylist != null)
					instance.takePlaylist(newPlaylist);
			}
		});
	}

	/**
	 * Takes a delivered playlist that is the held one or the one a PLAY waits for, keeping the
	 * current track, then starts the waiting play.
	 */
	private void takePlaylist(Playlist newPlaylist)
	{
		boolean waiting = playWhenLoaded && ObjectUtils.equal(pendingPlaylistId, newPlaylist.playlistId);
		if (!waiting && (playlist == null || !playlist.isSame(newPlaylist)))
			return;
		AudioItem current = getCurrentItem();
		if (current != null)
			for (int i = 0; i < newPlaylist.size(); i++)
				if (AudioItem.isSame(current, newPlaylist.getItem(i)))
				{
					newPlaylist.setCurrentIndex(i);
					break;
				}
		setPlaylist(newPlaylist);
		if (waiting)
		{
			playWhenLoaded = false;
			play(pendingIndex);
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
			playlist.playbackState = state;
	}

	public void setPlayWhenLoaded(boolean playWhenLoaded)
	{
		this.playWhenLoaded = playWhenLoaded;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	public State getState()
	{
		return state;
	}

	/** Whether sound is playing or about to (preparing). */
	public boolean isPlaying()
	{
		return state == State.Playing || state == State.Preparing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	public boolean isTrackLoaded()
	{
		return player != null && prepared;
	}

	/** Whether the current item is remote or a live stream. */
	public boolean isStreaming()
	{
		AudioItem item = getCurrentItem();
		return item != null && (item.isDownloadable() || (item.type != null && item.type.isLiveStream()));
	}

	public int getCurrentPosition()
	{
		return (isTrackLoaded() ? player.getCurrentPosition() : -1);
	}

	public int getDuration()
	{
		return (isTrackLoaded() ? player.getDuration() : -1);
	}

	public void seekTo(int position)
	{
		if (isTrackLoaded())
		{
			player.seekTo(position);
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	/** The loaded track, else the playlist's current item. */
	public AudioItem getCurrentItem()
	{
		return (loadedItem != null ? loadedItem : (playlist != null ? playlist.getCurrentItem() : null));
	}

	public String getNowPlayingText()
	{
		AudioItem item = getCurrentItem();
		return (item != null && item.title != null ? item.title : "");
	}
}
