package com.mitalin.sourat_youssef;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Starts what a link points at: a screen of this app, the browser, or the messaging app.
 */
final class LinkLauncher
{
	private static final String APP_PACKAGE = "com.mitalin.sourat_youssef";
	static final String EXTRA_NAVIGATION_PAGE = APP_PACKAGE + ".NAVIGATION_PAGE";

	private LinkLauncher()
	{
	}

	/**
	 * Opens {@code andromo://ClassName/page}: starts the activity {@code ClassName} of this package,
	 * declared in the manifest, with the path as NAVIGATION_PAGE. False when there is no such screen.
	 */
	static boolean openAppLink(Context context, Uri uri)
	{
		String className = uri.getHost();
		if (className == null || className.length() == 0)
			return false;
		ActivityInfo target = null;
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (info.activities != null)
				for (ActivityInfo activity : info.activities)
					if ((APP_PACKAGE + "." + className).equalsIgnoreCase(activity.name))
						target = activity;
			if (target == null)
				return false;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
		Intent intent = new Intent();
		intent.setClassName(context, target.name);
		String page = uri.getPath();
		if (page != null && page.length() > 0)
			intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
		return true;
	}

	/** Opens the url in another app (the browser). Throws ActivityNotFoundException when none can. */
	static void openInBrowser(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * An ACTION_SENDTO intent to {@code smsto:<number>} for an sms: or smsto: link (scheme is the
	 * link's own scheme; both are sent as smsto), with "sms_body" from its body parameter.
	 */
	static Intent createSmsIntent(Uri uri, String scheme)
	{
		String part = uri.getEncodedSchemeSpecificPart();
		if (part == null)
			part = "";
		if (part.startsWith("//"))
			part = part.substring(2);
		String query = null;
		int q = part.indexOf('?');
		if (q >= 0)
		{
			query = part.substring(q + 1);
			part = part.substring(0, q);
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", Uri.decode(part), null));
		if (query != null)
		{
			String body = new Uri.Builder().encodedQuery(query).build().getQueryParameter("body");
			if (body != null)
				intent.putExtra("sms_body", body);
		}
		return intent;
	}
}
