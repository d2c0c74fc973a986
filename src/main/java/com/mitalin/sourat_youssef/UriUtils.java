package com.mitalin.sourat_youssef;

import android.net.Uri;

/**
 * Small checks and conversions of link uris, used by the web screen.
 */
final class UriUtils
{
	private static final String ASSET_PREFIX = "file:///android_asset/";
	private static final String FILE_PREFIX = "file://";

	private UriUtils()
	{
	}

	/** True for links to a screen of this app (scheme "andromo"). */
	static boolean isAppLink(Uri uri)
	{
		return uri != null && "andromo".equalsIgnoreCase(uri.getScheme());
	}

	/** True for file: and content: uris. */
	static boolean isLocalUri(Uri uri)
	{
		String scheme = (uri != null ? uri.getScheme() : null);
		return "file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme);
	}

	/** The decoded uri, for messages. */
	static String getDisplayString(Uri uri)
	{
		return (uri != null ? Uri.decode(uri.toString()) : "");
	}

	/** The path without the "file:///android_asset/" (or "file://") prefix. */
	static String formatLocalPath(String path)
	{
		if (path == null)
			return "";
		if (path.startsWith(ASSET_PREFIX))
			return path.substring(ASSET_PREFIX.length());
		if (path.startsWith(FILE_PREFIX))
			return path.substring(FILE_PREFIX.length());
		return path;
	}

	/** The tel: uri with spaces, dashes, dots and brackets taken out of the number. */
	static Uri normalizeTelUri(Uri uri)
	{
		String number = uri.getSchemeSpecificPart();
		if (number == null)
			return uri;
		return Uri.fromParts("tel", number.replaceAll("[\\s\\-.()\\[\\]]", ""), uri.getFragment());
	}
}
