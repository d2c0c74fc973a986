package com.mitalin.sourat_youssef;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A list of tracks with its current track, play order (sequential or shuffled), repeat mode and
 * playback state; saved and loaded through {@link PlaylistFile}, built through {@link PlaylistExpander}.
 */
public class Playlist
{
	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}
	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}
	public enum ExpandTrigger {AUTOMATIC}
	public enum AdvanceMode {MANUAL, AUTOMATIC}

	public String id;
	public String name;
	public String title;
	public String author;
	public String description;
	public String imageUrl;
	public String playlistId;
	public String folder;
	public String sortOrder;
	public String sourceTag;
	public ExpandTrigger expandTrigger;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ArrayList<AudioItem> items = new ArrayList<>();
	public ArrayList<Integer> shuffleOrder;
	public AudioService.State playbackState = AudioService.State.Stopped;
	private int currentIndex = -1;

	private Playlist()
	{
	}

	/**
	 * The playlist that a loaded file holds.
	 *
	 * @param	file		A file whose load finished (or one made from a playlist).
	 * @param	context		The caller's context.
	 */
	public Playlist(PlaylistFile file, Context context)
	{
		Playlist p = file.playlist;
		if (p == null)
			throw new IllegalStateException("The playlist file holds no playlist");
		id = p.id;
		name = p.name;
		title = p.title;
		author = p.author;
		description = p.description;
		imageUrl = p.imageUrl;
		playlistId = p.playlistId;
		folder = p.folder;
		sortOrder = p.sortOrder;
		sourceTag = p.sourceTag;
		expandTrigger = p.expandTrigger;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		items = (p.items != null ? new ArrayList<>(p.items) : null);
		shuffleOrder = (p.shuffleOrder != null ? new ArrayList<>(p.shuffleOrder) : null);
		playbackState = p.playbackState;
		currentIndex = p.currentIndex;
	}

	public int size()
	{
		return (items != null ? items.size() : 0);
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	/** The item at the index, null when out of range. */
	public AudioItem getItem(int index)
	{
		return (isValidIndex(index) ? items.get(index) : null);
	}

	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null ? item.uri : null);
	}

	/** The current track's index, -1 when there is none. */
	public int getCurrentIndex()
	{
		return (isValidIndex(currentIndex) ? currentIndex : -1);
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && getCurrentIndex() == index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(getCurrentIndex());
	}

	/** Makes a new random play order over all items (followed while shuffleMode is SHUFFLE). */
	public void shuffle()
	{
		int count = size();
		ArrayList<Integer> order = new ArrayList<>(count);
		for (int i = 0; i < count; i++)
			order.add(i);
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/** With SHUFFLE, makes a shuffle order when there is none that fits the items. */
	private void fitShuffleOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size()))
			shuffle();
	}

	/** Whether play order is the shuffle order (SHUFFLE and an order that fits the items). */
	private boolean isShuffled()
	{
		return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
	}

	/** The item index at a place in play order. */
	private int indexAt(int place)
	{
		return (isShuffled() ? shuffleOrder.get(place) : place);
	}

	/** The place of an item index in play order, -1 when absent. */
	private int placeOf(int index)
	{
		return (isShuffled() ? shuffleOrder.indexOf(index) : index);
	}

	/**
	 * Moves to the next track in play order. With no current track, goes to the first one. MANUAL
	 * wraps after the last track; AUTOMATIC (a track finished) keeps the track for ONE_TRACK, wraps
	 * for ALL_TRACKS and otherwise stops at the last track.
	 *
	 * @return	false when the list is empty or an AUTOMATIC advance passes the last track (the
	 * 			current index is then unchanged).
	 */
	public boolean next(AdvanceMode mode)
	{
		int count = size();
		if (count == 0)
			return false;
		fitShuffleOrder();
		int current = getCurrentIndex();
		if (current == -1)
		{
			currentIndex = indexAt(0);
			return true;
		}
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		int place = placeOf(current) + 1;
		if (place >= count)
		{
			if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			place = 0;
		}
		currentIndex = indexAt(place);
		return true;
	}

	/**
	 * Moves to the previous track in play order, wrapping from the first to the last (also the
	 * target when there is no current track).
	 *
	 * @return	false when the list is empty.
	 */
	public boolean previous()
	{
		int count = size();
		if (count == 0)
			return false;
		fitShuffleOrder();
		int current = getCurrentIndex();
		int place = (current == -1 ? count : placeOf(current)) - 1;
		if (place < 0)
			place = count - 1;
		currentIndex = indexAt(place);
		return true;
	}

	/** True when other is the same playlist: both have the same non-null id. */
	public boolean isSame(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/** Throws IllegalStateException when not called on the main thread. */
	public static void checkState()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlist used off the main thread");
	}

	/** Whether the playlist is built by the manager in the background (R.bool.playlist_expandable). */
	public static boolean isExpandable(Context context)
	{
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * A playlist's private file: {@link #write} saves every field, the items, the shuffle order and
	 * the current index with the save time; {@link #load} reads them back.
	 */
	public static class PlaylistFile
	{
		public enum State {IDLE, RUNNING, CANCELLED, DONE, FAILED}

		private static final int MAGIC = 0x504c5331;	// "PLS1"

		public volatile State state = State.IDLE;
		/** When the playlist was saved (ms since the epoch). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/** Writes the playlist, stamping {@link #timestamp} with the current time. */
		public void write(DataOutputStream out) throws IOException
		{
			Playlist p = playlist;
			timestamp = System.currentTimeMillis();
			out.writeInt(MAGIC);
			out.writeLong(timestamp);
			for (String s : new String[] {p.id, p.name, p.title, p.author, p.description, p.imageUrl,
					p.playlistId, p.folder, p.sortOrder, p.sourceTag})
				writeString(out, s);
			writeEnum(out, p.expandTrigger);
			writeEnum(out, p.shuffleMode);
			writeEnum(out, p.repeatMode);
			writeEnum(out, p.playbackState);
			out.writeInt(p.currentIndex);
			out.writeInt(p.items != null ? p.items.size() : -1);
			if (p.items != null)
				for (AudioItem item : p.items)
				{
					out.writeBoolean(item != null);
					if (item != null)
					{
						for (String s : new String[] {item.title, item.artist, item.album, item.year,
								item.uri, item.description})
							writeString(out, s);
						writeEnum(out, item.type);
					}
				}
			out.writeInt(p.shuffleOrder != null ? p.shuffleOrder.size() : -1);
			if (p.shuffleOrder != null)
				for (Integer index : p.shuffleOrder)
					out.writeInt(index);
		}

		/**
		 * Reads the private file. The state goes RUNNING, then DONE; FAILED on an IOException (a
		 * missing file is a FileNotFoundException, a truncated or corrupt one an IOException); a
		 * state set to CANCELLED meanwhile stops the load between items and stays.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (isCancelled())
				return;
			state = State.RUNNING;
			DataInputStream in = null;
			try
			{
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				if (in.readInt() != MAGIC)
					throw new IOException("Not a playlist file: " + filename);
				long time = in.readLong();
				Playlist p = new Playlist();
				p.id = readString(in);
				p.name = readString(in);
				p.title = readString(in);
				p.author = readString(in);
				p.description = readString(in);
				p.imageUrl = readString(in);
				p.playlistId = readString(in);
				p.folder = readString(in);
				p.sortOrder = readString(in);
				p.sourceTag = readString(in);
				p.expandTrigger = readEnum(in, ExpandTrigger.class);
				p.shuffleMode = readEnum(in, ShuffleMode.class);
				p.repeatMode = readEnum(in, RepeatMode.class);
				AudioService.State playbackState = readEnum(in, AudioService.State.class);
				p.playbackState = (playbackState != null ? playbackState : AudioService.State.Stopped);
				p.currentIndex = in.readInt();
				int count = readCount(in);
				p.items = (count >= 0 ? new ArrayList<AudioItem>() : null);
				for (int i = 0; i < count; i++)
				{
					if (isCancelled())
						return;
					if (in.readBoolean())
						p.items.add(new AudioItem(readString(in), readString(in), readString(in),
								readString(in), readString(in), readString(in), readEnum(in, AudioItem.Type.class)));
					else
						p.items.add(null);
				}
				count = readCount(in);
				p.shuffleOrder = (count >= 0 ? new ArrayList<Integer>() : null);
				for (int i = 0; i < count; i++)
					p.shuffleOrder.add(in.readInt());
				if (isCancelled())
					return;
				playlist = p;
				timestamp = time;
				state = State.DONE;
			}
			catch (IOException e)
			{
				state = State.FAILED;
				throw e;
			}
			finally
			{
				if (in != null)
					in.close();
			}
		}

		private static void writeString(DataOutputStream out, String s) throws IOException
		{
			if (s == null)
				out.writeInt(-1);
			else
			{
				byte[] bytes = s.getBytes("UTF-8");
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}

		private static String readString(DataInputStream in) throws IOException
		{
			int length = readCount(in);
			if (length < 0)
				return null;
			// Read in chunks, so a corrupt length ends in EOFException rather than a huge allocation.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, 8192));
			byte[] buffer = new byte[8192];
			while (length > 0)
			{
				int n = Math.min(length, buffer.length);
				in.readFully(buffer, 0, n);
				bytes.write(buffer, 0, n);
				length -= n;
			}
			return new String(bytes.toByteArray(), "UTF-8");
		}

		/** Reads a count or length: -1 stands for null; any other negative value is corrupt. */
		private static int readCount(DataInputStream in) throws IOException
		{
			int count = in.readInt();
			if (count < -1)
				throw new IOException("Corrupt playlist file");
			return count;
		}

		private static void writeEnum(DataOutputStream out, Enum<?> value) throws IOException
		{
			writeString(out, value != null ? value.name() : null);
		}

		private static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> type) throws IOException
		{
			String name = readString(in);
			if (name == null)
				return null;
			try
			{
				return Enum.valueOf(type, name);
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("Corrupt playlist file: unknown " + type.getSimpleName() + " " + name);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Builds a playlist: {@link #expand} makes the items from the parallel resource arrays, then
	 * {@link #build} makes the Playlist from them and the fields set here.
	 */
	public static class PlaylistExpander
	{
		public enum State {IDLE, RUNNING, CANCELLED, DONE}
		public enum BuildState {BUILDING, CANCELLED, COMPLETE}

		public volatile State state = State.IDLE;
		public volatile BuildState buildState = BuildState.BUILDING;
		public String id;
		public String name;
		public String title;
		public String author;
		public String description;
		public String imageUrl;
		public String playlistId;
		public ExpandTrigger expandTrigger;
		public ShuffleMode shuffleModePref;
		public RepeatMode repeatMode;
		public ArrayList<AudioItem> items;
		/** When the items were built (ms since the epoch). */
		public long timestamp;
		private volatile boolean cancelRequested;
		/** Set by {@link #expand} when a track type names no {@link AudioItem.Type}. */
		private volatile boolean failed;

		/** An expander for a screen's playlist: its id is the context's class name. */
		public PlaylistExpander(Context context)
		{
			this.id = context.getClass().getName();
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/** Stops a running {@link #expand} before its next item. */
		public void cancel()
		{
			cancelRequested = true;
			state = State.CANCELLED;
			buildState = BuildState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return cancelRequested || state == State.CANCELLED || buildState == BuildState.CANCELLED;
		}

		/**
		 * Builds the items from parallel arrays of equal length (otherwise items stays null);
		 * each type must name an {@link AudioItem.Type}: one that does not fails the expansion
		 * (items null, {@link #build} null), so the manager reports ERROR_EXPANDING instead of
		 * dying on its worker with its status left at EXPANDING.
		 *
		 * @return	this.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (isCancelled())
				return markCancelled();
			state = State.RUNNING;
			buildState = BuildState.BUILDING;
			items = null;
			failed = false;
			if (files != null && titles != null && descriptions != null && types != null
					&& files.length == titles.length && files.length == descriptions.length
					&& files.length == types.length)
			{
				items = new ArrayList<>(files.length);
				for (int i = 0; i < files.length; i++)
				{
					if (isCancelled())
						return markCancelled();
					AudioItem.Type type;
					try
					{
						type = AudioItem.Type.valueOf(types[i]);
					}
					catch (IllegalArgumentException | NullPointerException e)
					{
						items = null;
						failed = true;
						state = State.DONE;
						return this;
					}
					AudioItem.Builder itemBuilder = new AudioItem.Builder();
					itemBuilder.uri = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					itemBuilder.type = type;
					items.add(itemBuilder.build());
				}
			}
			if (isCancelled())
				return markCancelled();
			timestamp = System.currentTimeMillis();
			buildState = BuildState.COMPLETE;
			state = State.DONE;
			return this;
		}

		private PlaylistExpander markCancelled()
		{
			state = State.CANCELLED;
			buildState = BuildState.CANCELLED;
			return this;
		}

		/**
		 * The playlist of the fields and items (shuffled when shuffleModePref is SHUFFLE); null
		 * when {@link #expand} failed.
		 */
		public Playlist build()
		{
			if (failed)
				return null;
			Playlist p = new Playlist();
			p.id = id;
			p.name = name;
			p.title = title;
			p.author = author;
			p.description = description;
			p.imageUrl = imageUrl;
			p.playlistId = playlistId;
			p.expandTrigger = expandTrigger;
			p.shuffleMode = shuffleModePref;
			p.repeatMode = repeatMode;
			p.items = (items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>());
			if (shuffleModePref == ShuffleMode.SHUFFLE)
				p.shuffle();
			return p;
		}
	}
}
