package com.mitalin.sourat_youssef;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Background service that copies an audio item into the public Ringtones, Notifications or Alarms
 * folder, adds it to the MediaStore as that kind of sound and makes it the default one.
 * Broadcasts RINGTONE_SET when done, or ERROR (with ERROR_MESSAGE) on any failure.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mitalin.sourat_youssef.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		try
		{
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			if (item == null || item.uri == null || item.uri.length() == 0)
				throw new IOException("No audio item");
			if (item.type != null && item.type.isLiveStream())
				throw new IOException("A live stream can't be used as a sound");
			// From Android 10 the media store owns the public folders: the audio is added by name
			// and folder, and written through the store.
			Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					? writeToMediaStore(item, folder, type)
					: addToMediaStore(copyToPublicFolder(item, folder, type), item.title, type));
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast(new Intent(ACTION_RINGTONE_SET));
		}
		catch (Exception e) // IOException, SecurityException, bad type or extra
		{
			Intent error = new Intent(ACTION_ERROR);
			error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
			broadcast(error);
		}
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Copies the item's audio into the public folder for the sound type, keeping the file name.
	 */
	private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException
	{
		String name = getFileName(item);
		File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Could not create " + dir);
		File file = new File(dir, name);
		InputStream in = openSource(item, folder);
		try
		{
			OutputStream out = new FileOutputStream(file);
			copy(in, out);
		}
		catch (IOException e)
		{
			file.delete();
			throw e;
		}
		finally
		{
			in.close();
		}
		return file;
	}

	/**
	 * Android 10 and later: adds the item to MediaStore.Audio.Media as the given kind of sound in
	 * the public folder for it (reusing the row of the same name there) and writes its audio
	 * through the store. Returns the row's content uri; a row left without audio is removed.
	 */
	private Uri writeToMediaStore(AudioItem item, String folder, int type) throws IOException
	{
		String name = getFileName(item);
		String relativePath = getDirectoryName(type) + "/";
		ContentValues values = new ContentValues();
		values.put(getKindColumn(type), true);
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		InputStream in = openSource(item, folder);
		Uri row = null;
		try
		{
			row = findRow(table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
					+ MediaStore.MediaColumns.RELATIVE_PATH + "=?", name, relativePath);
			if (row != null)
				getContentResolver().update(row, values, null, null);
			else
			{
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
				row = insert(table, values, item.title, name);
			}
			OutputStream out = getContentResolver().openOutputStream(row, "wt");
			if (out == null)
				throw new IOException("Could not write " + name + " to the media store");
			copy(in, out);
		}
		catch (IOException | RuntimeException e)
		{
			if (row != null)
				getContentResolver().delete(row, null, null);
			throw e;
		}
		finally
		{
			in.close();
		}
		return row;
	}

	/**
	 * Copies all of in to out, then closes out.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		}
		finally
		{
			out.close();
		}
	}

	private static String getFileName(AudioItem item) throws IOException
	{
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0)
			throw new IOException("No file name in " + item.uri);
		return name;
	}

	/**
	 * Opens a file (file: uri or absolute path), an asset (relative to the folder) or an http(s) URL.
	 */
	private InputStream openSource(AudioItem item, String folder) throws IOException
	{
		Uri uri = Uri.parse(item.uri);
		if ("file".equals(uri.getScheme()))
			return new FileInputStream(uri.getPath());
		if (item.uri.startsWith("/"))
			return new FileInputStream(item.uri);
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		if (item.isDownloadable())
		{
			URLConnection connection = new URL(item.uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			return connection.getInputStream();
		}
		throw new IOException("Unsupported source " + item.uri);
	}

	/**
	 * Inserts the file into MediaStore.Audio.Media as the given kind of sound, or marks and reuses
	 * the row that already exists for its path. Returns the row's content uri.
	 */
	private Uri addToMediaStore(File file, String title, int type) throws IOException
	{
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(getKindColumn(type), true);
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri row = findRow(table, MediaStore.Audio.Media.DATA + "=?", path);
		if (row != null)
		{
			getContentResolver().update(row, values, null, null);
			return row;
		}
		values.put(MediaStore.Audio.Media.DATA, path);
		return insert(table, values, title, file.getName());
	}

	/**
	 * Returns the content uri of the first row of the table that matches the selection, or null.
	 */
	private Uri findRow(Uri table, String selection, String... args)
	{
		Cursor cursor = getContentResolver().query(table, new String[] { MediaStore.Audio.Media._ID },
				selection, args, null);
		if (cursor == null)
			return null;
		try
		{
			return (cursor.moveToFirst() ? ContentUris.withAppendedId(table, cursor.getLong(0)) : null);
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Inserts the values with the title (the file name when empty) and the mime type of the file
	 * name's extension. Returns the new row's content uri.
	 */
	private Uri insert(Uri table, ContentValues values, String title, String name) throws IOException
	{
		values.put(MediaStore.Audio.Media.TITLE, title != null && title.length() > 0 ? title : name);
		int dot = name.lastIndexOf('.');
		String mime = (dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(dot + 1).toLowerCase(Locale.US)) : null);
		if (mime != null)
			values.put(MediaStore.Audio.Media.MIME_TYPE, mime);
		Uri row = getContentResolver().insert(table, values);
		if (row == null)
			throw new IOException("Could not add " + name + " to the media store");
		return row;
	}

	private static String getDirectoryName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM: return Environment.DIRECTORY_ALARMS;
			default: throw new IllegalArgumentException("Unknown ringtone type " + type);
		}
	}

	private static String getKindColumn(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: return MediaStore.Audio.Media.IS_RINGTONE;
			case RingtoneManager.TYPE_NOTIFICATION: return MediaStore.Audio.Media.IS_NOTIFICATION;
			case RingtoneManager.TYPE_ALARM: return MediaStore.Audio.Media.IS_ALARM;
			default: throw new IllegalArgumentException("Unknown ringtone type " + type);
		}
	}
}
