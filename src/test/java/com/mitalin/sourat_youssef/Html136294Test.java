/*
 * Drives the Html136294 web screen through its WebViewClient, WebChromeClient and DownloadListener
 * under Robolectric's WebView shadow, without rendering any page. The helpers fake a request,
 * report a failed load and follow a link. Following a link turns whatever the screen did into one
 * string: the started activity, or whether the URL was consumed and which toast appeared. Tests
 * cover page loading, refresh and back handling, link rules for the shipped page and for edge
 * cases, load errors, downloads and location prompts.
 */
package com.mitalin.sourat_youssef;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html136294Test
{
	/**
	 * Base URL of the screen's pages in the app's assets.
	 */
	private static final String PAGE = "file:///android_asset/Html136294/";
	private Html136294 html;
	private WebView web;
	private WebViewClient client;

	private ActivityController<Html136294> open(Intent intent)
	{
		ActivityController<Html136294> c = Robolectric.buildActivity(Html136294.class, intent).setup();
		AppHost.idle();
		html = c.get();
		web = html.findViewById(R.id.webView1);
		client = shadowOf(web).getWebViewClient();
		return c;
	}

	private String loaded()
	{
		return shadowOf(web).getLastLoadedUrl();
	}

	private static WebResourceRequest request(String url)
	{
		// The proxy answers every WebResourceRequest method with the parsed URL, so getUrl returns
		// the given address.
		return (WebResourceRequest)Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] { WebResourceRequest.class }, (p, m, a) -> Uri.parse(url));
	}

	private void error(String url)
	{
		// A host lookup failure with an empty description, for the given URL.
		client.onReceivedError(web, request(url), new WebResourceError()
		{
			public int getErrorCode()
			{
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			public CharSequence getDescription()
			{
				return "";
			}
		});
	}

	private String follow(String url)
	{
		// Takes the next started activity and the latest toast, then resets toasts so the next
		// call does not see this one.
		boolean consumed = client.shouldOverrideUrlLoading(web, request(url));
		Intent i = shadowOf(html).getNextStartedActivity();
		String toast = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		if (i == null)
			return consumed + " " + toast;
		if (i.getComponent() != null)
			return i.getComponent().getShortClassName() + " " + i.getStringExtra(LinkLauncher.EXTRA_NAVIGATION_PAGE);
		Uri u = i.getData();
		// substring(22) drops the "android.intent.action." prefix, leaving DIAL, SENDTO or VIEW;
		// the string ends with the sms_body extra, or null when there is none.
		return i.getAction().substring(22) + " " + u.getScheme() + ":" + u.getSchemeSpecificPart() + " " + i.getStringExtra("sms_body");
	}

	private void resolves(String name, IntentFilter filter) throws Exception
	{
		// Registers an activity in package app whose filter, with the default category and the
		// https scheme added, lets startActivity resolve https links.
		ComponentName app = new ComponentName("app", name);
		ShadowPackageManager pm = shadowOf(html.getPackageManager());
		pm.addActivityIfNotPresent(app);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		pm.addIntentFilterForActivity(app, filter);
	}

	@Test
	public void opensPageRefreshesAndStepsBack()
	{
		open(null);
		assertEquals(PAGE + "index.html", loaded());
		ShadowWebView shadow = shadowOf(web);
		shadow.pushEntryToHistory(PAGE + "index.html");
		shadow.pushEntryToHistory(PAGE + "page2.html");
		client.onPageStarted(web, PAGE + "page2.html", null);
		// Starting a page load expands the refresh item's action view, and finishing about:blank
		// collapses it again.
		assertTrue(html.refreshMenuItem.isActionViewExpanded());
		client.onPageStarted(web, "about:blank", null);
		client.onPageFinished(web, "about:blank");
		assertFalse(html.refreshMenuItem.isActionViewExpanded());
		// After about:blank the back history is no longer available, and refresh reloads page2
		// rather than the blank page.
		assertFalse(web.canGoBack());
		assertTrue(html.onOptionsItemSelected(html.refreshMenuItem));
		assertEquals(PAGE + "page2.html", loaded());

		shadow.pushEntryToHistory(PAGE + "index.html");
		shadow.pushEntryToHistory(PAGE + "page2.html");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		html.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		html.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// Two back presses go back once; the activity finishes only on the tracked key-up.
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(html.isFinishing());
		html.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_TRACKING));
		assertTrue(html.isFinishing());
	}

	@Test
	public void shippedPageLinksOpenTheirApps() throws Exception
	{
		open(null);
		String page = new String(html.getAssets().open("Html136294/index.html").readAllBytes(), "UTF-8");
		StringBuilder seen = new StringBuilder();
		for (Matcher m = Pattern.compile("href=\"([^\"]+)").matcher(page); m.find(); )
			seen.append(follow(m.group(1).contains(":") ? m.group(1) : PAGE + m.group(1))).append('\n');
		assertEquals(".Audio55354 null\nDIAL tel:+15550100 null\nSENDTO smsto:+15550100 Hello\n"
				+ "VIEW mailto:info@example.com null\nVIEW geo:0,0?q=Cairo null\n"
				+ "VIEW market://details?id=com.mitalin.sourat_youssef null\nVIEW vnd.youtube:dQw4w9WgXcQ null\n"
				+ "false null\n", seen.toString());
	}

	@Test
	public void linkRules()
	{
		open(null);
		// Characters other than digits are stripped from the number.
		assertEquals("DIAL tel:5550100 null", follow("tel:(555) 0.1-0[0]"));
		assertEquals("DIAL tel:5550100 null", follow("about:blank"));
		// The encoded recipient and body are decoded into the smsto address and the sms_body
		// extra.
		assertEquals("SENDTO smsto:+1 2 Hi there", follow("smsto://%2B1%202?body=Hi%20there"));
		// A plain https link is not overridden, and the WebView loads it itself.
		assertEquals("false null", follow("https://example.com/a"));
		assertEquals("true null", follow("about:blank"));
		assertEquals("https://example.com/a", loaded());
		// An andromo link names a screen and a page; the page travels in the navigation extra and
		// is loaded when that screen opens.
		assertEquals(".Html136294 /page2.html", follow("andromo://Html136294/page2.html"));
		open(new Intent().putExtra(LinkLauncher.EXTRA_NAVIGATION_PAGE, "/page2.html"));
		assertEquals(PAGE + "page2.html", loaded());
	}

	@Test
	public void linksWithoutAnAppShowTheirToast()
	{
		open(null);
		// With activity checks on, a start that no app resolves fails, so each link is consumed
		// and shows its own toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals("true No dialer is available", follow("tel:1"));
		assertEquals("true No app found to open the link", follow("sms:1"));
		assertEquals("true No e-mail app is set up", follow("mailto:a@b.c"));
		assertEquals("true No app found to open the map location", follow("geo:0,0"));
		assertEquals("true No app found to open the store link", follow("market://details?id=x"));
		assertEquals("true No app found to open the link", follow("vnd.youtube:x"));
		assertEquals("true Failed to open andromo://Nope", follow("andromo://Nope"));
		// A link to the app's own Audio55354 screen still opens.
		assertEquals(".Audio55354 null", follow("andromo://Audio55354"));
	}

	@Test
	public void connectionErrorShowsBlankPageAndRetryReloads()
	{
		ActivityController<Html136294> c = open(null);
		String url = PAGE + "index.html";
		client.onPageStarted(web, url, null);
		// An error on a sub-resource of the loading page leaves the page in place and shows no
		// dialog.
		error(PAGE + "a.png");
		assertEquals(url, loaded());
		assertNull(ShadowDialog.getLatestDialog());

		// An error on the page itself swaps in about:blank and offers a retry that reloads the
		// page.
		error(url);
		assertEquals("about:blank", loaded());
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(url, loaded());

		// While paused, the page still blanks but no new dialog appears.
		c.pause();
		error(url);
		assertEquals("about:blank", loaded());
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void downloadGoesToAnAppForItsTypeElseTheBrowser() throws Exception
	{
		open(null);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String url = "https://example.com/a.pdf";
		// Only a browser for https links is known, so the intent carries the URL without a type.
		resolves("browser", new IntentFilter(Intent.ACTION_VIEW));
		DownloadListener listener = shadowOf(web).getDownloadListener();
		listener.onDownloadStart(url, "", "", "application/pdf", 1);
		Intent started = shadowOf(html).getNextStartedActivity();
		assertEquals(url, started.getDataString());
		assertNull(started.getType());

		// Once an app handles application/pdf, the MIME type is included.
		resolves("reader", new IntentFilter(Intent.ACTION_VIEW, "application/pdf"));
		listener.onDownloadStart(url, "", "", "application/pdf", 1);
		assertEquals("application/pdf", shadowOf(html).getNextStartedActivity().getType());
	}

	@Test
	public void locationRequestIsRefused()
	{
		open(null);
		boolean[] allowed = { true };
		// The callback records what the screen passed: the screen must refuse the request and ask
		// for no runtime permission.
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", (o, allow, remember) -> allowed[0] = allow);
		assertFalse(allowed[0]);
		assertNull(shadowOf(html).getLastRequestedPermission());
	}
}
