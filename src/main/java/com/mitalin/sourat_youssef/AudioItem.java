package com.mitalin.sourat_youssef;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: a recorded file (an asset path or a URL) or a live stream.
 */
public class AudioItem implements Parcelable
{
	/** The kind of track. */
	public enum Type
	{
		RECORDED,
		LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	/** Builds an item from a uri, title, description and type (RECORDED unless set). */
	public static class Builder
	{
		public String uri;
		public String title;
		public String description;
		public Type type = Type.RECORDED;

		public AudioItem build()
		{
			return new AudioItem(title, null, null, null, uri, description, type);
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, Type.RECORDED);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public Type type;

	AudioItem(String title, String artist, String album, String year, String uri,
			String description, Type type)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.uri = uri;
		this.description = description;
		this.type = type;
	}

	/** The shared item that stands for "no track". */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/** True when the uri has no scheme: a path in the app's assets (under the playlist folder if set). */
	public boolean isAsset()
	{
		return uri != null && Uri.parse(uri).getScheme() == null;
	}

	/** True for an http or https uri. */
	public boolean isDownloadable()
	{
		if (uri == null)
			return false;
		String scheme = Uri.parse(uri).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/** True for an http or https uri, which others can open. */
	public boolean hasShareableUri()
	{
		return isDownloadable();
	}

	/** True when both items are non-null and name the same track (normalised uris equal, ignoring case). */
	public static boolean isSame(AudioItem a, AudioItem b)
	{
		return a != null && b != null && a.uri != null && b.uri != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	/**
	 * Normalises a uri for comparison: surrounding white space trimmed and one trailing "/" dropped.
	 * Null stays null.
	 */
	public static String normalizeUri(String uri)
	{
		if (uri == null)
			return null;
		String s = uri.trim();
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem)o;
		return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(artist, other.artist)
				&& ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
				&& ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(description, other.description)
				&& type == other.type;
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new Object[] {title, artist, album, year, uri, description, type});
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(uri);
		dest.writeString(description);
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String title = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			String uri = in.readString();
			String description = in.readString();
			String type = in.readString();
			return new AudioItem(title, artist, album, year, uri, description,
					type != null ? Type.valueOf(type) : null);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
