package com.mitalin.sourat_youssef;

import android.net.Uri;

/**
 * Prepares link uris before they are handed to other apps: the scheme is normalised (lower case).
 */
final class UriRewriter
{
	private UriRewriter()
	{
	}

	/**
	 * The uri with its scheme normalised. The code is an opaque value from the caller and does not
	 * change the result.
	 */
	static Uri rewrite(Uri uri, int code)
	{
		return uri.normalizeScheme();
	}

	/** The uri an outside app can open: the same uri with its scheme normalised. */
	static Uri toExternalUri(Uri uri)
	{
		return uri.normalizeScheme();
	}
}
