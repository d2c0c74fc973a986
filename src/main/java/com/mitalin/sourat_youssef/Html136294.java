/*
 * Hosts a WebView screen that shows HTML pages bundled in the app's assets. onCreate configures
 * JavaScript, storage, zoom and cookies, then loads a page named by the launching intent, the
 * saved WebView state, or a default URL from resources. An inner WebViewClient tracks the current
 * and last URLs, shows a retry dialog when the current page fails, and sends phone, SMS, mail,
 * map, store and video links to other apps through intents. An inner WebChromeClient answers
 * geolocation prompts. It stores the pending callback and origin in fields so that
 * onRequestPermissionsResult can answer under request code 1. Lifecycle methods pause and resume
 * the WebView and cookie syncing, and keep a resumed flag that decides whether error dialogs may
 * appear.
 */
package com.mitalin.sourat_youssef;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html136294 extends AndromoActivity {
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from ThemeUtils only while
     * it still holds -1.
     */
    int themeStyle = -1;
	
	private int unusedIndex = -1;
	/**
	 * When false, handleUrl sends SMS links to an SMS intent and lets the WebView load ordinary
	 * URLs. When true, every non-local URL is converted and opened in a browser instead.
	 */
	private boolean externalSchemesEnabled = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished, so that onCreateOptionsMenu can
	 * restart the refresh animation if the menu is built while a page is still loading.
	 */
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and the prompt handling; while
	 * false, every geolocation prompt is denied.
	 */
	private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate.
     */
    private boolean zoomEnabled = true;
	/**
	 * Non-null only while a location permission request or rationale dialog is outstanding;
	 * onRequestPermissionsResult answers it and resets both pending fields.
	 */
	private GeolocationPermissions.Callback pendingGeolocationCallback = null;
	private String pendingGeolocationOrigin = null;
    /**
     * Static, so one helper is shared by every instance of this activity; it is used here only for
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it, so
	 * onPause and onResume can forward lifecycle calls. A missing method or an exception thrown
	 * inside it is swallowed, and nothing happens while webView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			}
			catch (NoSuchMethodException e) {
				// Ignore
			} catch (IllegalAccessException e) {
				// Ignore
			} catch (InvocationTargetException e) {
				// Ignore
			}
		}
	}
	private final class HtmlChromeClient extends WebChromeClient {
		/**
		 * The quota is a long, so a request estimated at 1,000,000 bytes is granted 2,000,000.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

			// Grant twice the estimated database size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Passed to every callback, so the WebView never stores the answer and the page
				// can prompt again later.
				final boolean remember = false;
				// The prompt is granted at once only when both fine and coarse location are
				// already held.
				if ((ContextCompat.checkSelfPermission(Html136294.this, Manifest.permission.ACCESS_FINE_LOCATION)) == PackageManager.PERMISSION_GRANTED &&
					(ContextCompat.checkSelfPermission(Html136294.this, Manifest.permission.ACCESS_COARSE_LOCATION)) == PackageManager.PERMISSION_GRANTED) {

					callback.invoke(origin, true, remember);
					return;
				}

				// Saved before any request or dialog so the dialog buttons or
				// onRequestPermissionsResult can answer the same page later.
				pendingGeolocationCallback = callback;
				pendingGeolocationOrigin = origin;

				// If no rationale is needed for either permission, the system request is made
				// directly; otherwise an explanation dialog comes first.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Html136294.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(Html136294.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					
					// Request code 1 is the case that onRequestPermissionsResult handles for
					// geolocation.
					ActivityCompat.requestPermissions(Html136294.this, locationPermissions, 1);
					return;
				}

				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
										
					@Override
					public void onClick(DialogInterface dialogInterface, int buttonPressed) {
						switch (buttonPressed) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Html136294.this, locationPermissions, 1);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								// Negative denies without remembering; the positive button leaves
								// the answer to onRequestPermissionsResult.
								pendingGeolocationCallback.invoke(pendingGeolocationOrigin, false, remember);
							}
						}
					}
				};

				// Dismissing the dialog with back or outside touch also denies, so the page gets
				// an answer on every path.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
												
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingGeolocationCallback.invoke(pendingGeolocationOrigin, false, remember);
					}
				};
                AlertDialog.Builder builder = new AlertDialog.Builder(Html136294.this);
				builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
					.setNegativeButton(android.R.string.cancel, buttonListener)
					.setOnCancelListener(cancelListener)
					.create().show();
			}
			else {
				// Geolocation is turned off for this screen, so the origin is denied and the
				// decision is not stored.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * lastUrl holds the most recent URL that handleUrl processed or handed off, so an about:blank
	 * navigation can later re-handle or reload it.
	 */
	private final class HtmlWebViewClient extends WebViewClient {
		String lastUrl = "";
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state and collapses the refresh action view that
			// startRefreshAnimation expanded, then flushes cookies to storage.
			pageLoading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
			// showConnectionError loads about:blank. Clearing history once it finishes leaves
			// onKeyDown with no WebView history to go back through.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is never recorded, so Retry and the refresh menu item reload the real
			// page rather than the blank one.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}
		
		/**
		 * Acts only when the failing URL is the current page, so errors for other URLs, such as
		 * subresources, leave the page alone. The alert appears only while the activity is resumed
		 * and not finishing.
		 */
		private void showConnectionError(final WebView view, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				
				if (resumed && !isFinishing()) {
	                AlertDialog.Builder builder = new AlertDialog.Builder(Html136294.this);
				    builder.setTitle("No Internet connection");
	                builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// currentUrl still holds the page that failed, because the
								// about:blank load did not overwrite it.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// On newer platforms the request-based callback is used; both error callbacks go
			// through showConnectionError.
			showConnectionError(view, request.getUrl().toString());
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is consumed without loading anything
			if (urlString == null || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}

			Uri uri = Uri.parse(urlString);
			// handleUrl returns true when it consumed the URL itself and false when the WebView
			// should load it.
			return handleUrl(view, uri);
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}
		
		@SuppressWarnings("deprecation")
		private boolean handleUrl(WebView view, Uri uri) {
			// Handle custom shouldOverrideUrlLoading() logic
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// App links are checked before any scheme. lastUrl is recorded even if opening fails
			// and only a toast is shown.
			if (UriUtils.isAppLink(uri)) {
				if (!LinkLauncher.openAppLink(Html136294.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// Tel URLs are opened in the dialer activity rather than in the WebView
				startActivityForUri(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Reached only while externalSchemesEnabled is false; otherwise SMS URLs fall
				// through to the external-browser branch.
				launchExternalIntent(UriRewriter.rewrite(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				// Each scheme branch returns true even when no activity could be started, so the
				// WebView never tries to load these schemes itself.
				startActivityForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (!externalSchemesEnabled) {
				if ("file:///android_asset/webkit/".equals(urlString)) {
					// Let the WebView load the webkit asset URL itself
					return false;
				}
				else if ("about:blank".equalsIgnoreCase(urlString)) {
					// Re-handle the last URL if it has an externally handled scheme
					Uri lastUri = Uri.parse(lastUrl);
					// For example, if lastUrl was a tel: URL and the page then navigates to
					// about:blank, the dialer branch above runs again for that URL.
					boolean shouldFollowLastLink = false;
					if (lastUri != null) {
						String s = lastUri.getScheme();
						shouldFollowLastLink = "andromo".equals(s) || "tel".equals(s) || "mailto".equals(s) || "geo".equals(s) || "market".equals(s) ||
							"vnd.youtube".equals(s) || "sms".equals(s) || "smsto".equals(s);
					}
					
					if (shouldFollowLastLink) {
						// The recursive call reaches the scheme-specific branches above, because
						// lastUri's scheme is one of those listed.
						handleUrl(view, lastUri);
					}
					else {
						// Otherwise load the last URL in the WebView
						view.loadUrl(lastUrl);
					}
					return true;
				}

				// Ordinary URLs are recorded and left for the WebView to load.
				lastUrl = urlString;
				return false;
			}
			else {
				// Local URIs stay in the WebView; any other URI is converted with
				// UriRewriter.toExternalUri and handed to a browser.
				Uri newUri = null;
				String newUriString = null;
				try {
					if (UriUtils.isLocalUri(uri)) {
						lastUrl = urlString;
						return false;
					}

					newUri = UriRewriter.toExternalUri(uri);
					
					newUriString = newUri.toString();
					try {
						// ActivityNotFoundException is caught here so lastUrl is still updated;
						// other failures go to the outer catch.
						LinkLauncher.openInBrowser(view.getContext(), newUriString);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUriString;
					return true;
				}
				catch (Exception e) {
					if (UriUtils.isLocalUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatLocalPath(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(newUri)), Toast.LENGTH_SHORT).show();
						lastUrl = newUriString;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlString;
					return true;
				}
			}
		}
		
        @SuppressWarnings("deprecation")
		private boolean startActivityForUri(String action, Uri uri, int noAppMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			}
			catch (Exception e) {
				if (noAppMessage != 0) {
					Toast.makeText(getApplicationContext(), noAppMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}
        
		@SuppressWarnings("deprecation")
		private boolean launchExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = LinkLauncher.createSmsIntent(uri, scheme);
				startActivity(intent);
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
	}

	/**
	 * Grants only when the results array is non-empty and every entry is granted. For example,
	 * [GRANTED, DENIED] gives false, and an empty array also gives false. The pending fields are
	 * cleared afterwards so the same callback is not answered twice. With nothing pending, the
	 * result goes to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
		        if (pendingGeolocationCallback != null && pendingGeolocationOrigin != null) {
					boolean granted = false;
					if (grantResults.length > 0) {
						granted = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					}
		            pendingGeolocationCallback.invoke(pendingGeolocationOrigin, granted, false);
		            pendingGeolocationCallback = null;
		            pendingGeolocationOrigin = null;
					
		        }
		        else {
		            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		        }
			    break;
			}
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html136294_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Reads the parent class names from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the fixed "material" argument.
        return helper.isParentReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}
	
    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it directly.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which is why every use checks it first.
     */
    MenuItem refreshMenuItem;
    private String currentUrl;
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * True between onResume and onPause; showConnectionError shows its dialog only while this is
     * set.
     */
    private boolean resumed;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        if (themeStyle == -1) {
			this.themeStyle = ThemeUtils.getThemeStyle(this);
        }
        
        
        
        setToolbarTitle(R.string.Html136294_activity_title);

        // Creates the sync manager instance that onPageFinished, onPause and onResume later fetch
        // with getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

		// Both clients are installed before the first loadUrl below, so the initial navigation
		// already goes through them.
		webView.setWebChromeClient(new HtmlChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
			
		}

		webView.setWebViewClient(new HtmlWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name under the app's data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie acceptance exist only from Lollipop onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available but the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are offered to an app registered for the URL and MIME type; if none exists,
		// the URL opens in a browser.
		webView.setDownloadListener(new DownloadListener() {

		    @Override
            public void onDownloadStart(String url, String userAgent,
		            String contentDisposition, String mimetype,
		            long contentLength) {
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    LinkLauncher.openInBrowser(webView.getContext(), url);
                }
		    }
		});
		
		String page = "";
        Intent intent = getIntent();
        if (intent != null) {
        	page = intent.getStringExtra("com.mitalin.sourat_youssef.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html136294" + page;
    		webView.loadUrl(url);
        }
        else {
    		if (savedInstanceState != null) {
    			webView.restoreState(savedInstanceState);
    		}
    		else {
    			webView.loadUrl(getString(R.string.Html136294_webview_content));
    		}
        }

		// Loads the content ad into its layout slot; onDelayedAdLoad repeats the same call.
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdLocation.CONTENT);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // If a page began loading before the menu existed, the animation skipped in onPageStarted
        // is started now.
        if (pageLoading) {
        	startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    
    /**
     * Expands the refresh item's action view to show loading; onPageFinished collapses it again.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
        	MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                	// Prefers currentUrl, so after an error has replaced the page with
                	// about:blank, refresh reloads the page that failed.
                	if (currentUrl != null) {
                		webView.loadUrl(currentUrl);
                	}
                	else {
                		webView.reload();
                	}
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Pairs with restoreState in onCreate, used when no page extra is given.
        webView.saveState(savedInstanceState);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	invokeWebViewMethod("onPause");
    	
    	// Cookie syncing stops while paused and restarts in onResume.
    	CookieSyncManager.getInstance().stopSync();
    	
    	resumed = false;
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key first walks the WebView's own history and leaves the activity only when
	    // none is left.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();

    	invokeWebViewMethod("onResume");
    	
    	CookieSyncManager.getInstance().startSync();
    	
    	resumed = true;
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		
	}

    @Override
    public void onDelayedAdLoad() {
    	// Repeats the content ad load from onCreate once the superclass signals a delayed load.
    	super.onDelayedAdLoad();
    	
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdLocation.CONTENT);
    }
}
