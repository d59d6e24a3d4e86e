/*
 * Shows a web page inside the app and finishes once the browsing reaches a target URL. The start
 * URL and an end-URL regex come from intent extras read in onCreate; onStart loads the start URL,
 * and the WebViewClient checks each finished page against the regex, finishing with RESULT_OK on a
 * match. Back steps through the web history first and returns RESULT_CANCELED only when there is
 * none left.
 */
package de.alrivel.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.alrivel.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewInterceptActivity extends PizzaBaseActivity {

	// ========================================================================
	// Public Static Values
	// ========================================================================

	public static final String INTENT_EXTRA_BEGINURL = "de.alrivel.WebViewIntercept.BeginUrl";
	public static final String INTENT_EXTRA_ENDURL_REGEX = "de.alrivel.WebViewIntercept.EndUrlRegex";

	// ========================================================================
	// Private Members
	// ========================================================================	

	private WebView webView;
	private String beginUrl;
	private String endUrlRegex;
	private MenuItem reloadMenuItem;

	// ========================================================================
	// Ovverridden Methods
	// ========================================================================

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.webviewintercept);
		this.webView = (WebView) this.findViewById(R.id.webview);
		// JavaScript is switched on because pages loaded here may depend on it.
		this.webView.getSettings().setJavaScriptEnabled(true);

		// setDisplayZoomControls exists only from API 11 on, so pinch zoom is enabled there
		// without showing the on-screen zoom buttons.
		if (Build.VERSION.SDK_INT >= 11) {
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
		}

		/*
		 * Finishes the activity as soon as a page matching the end URL pattern has loaded
		 */
		this.webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The pattern is compiled on each finished page and find() matches anywhere in the
				// URL, e.g. "success" matches ".../pay/success?id=1"; a missing regex extra makes
				// Pattern.compile throw.
				Matcher regexMatcher = Pattern.compile(WebViewInterceptActivity.this.endUrlRegex).matcher(url);

				if (regexMatcher.find()) {
					WebViewInterceptActivity.this.setResult(Activity.RESULT_OK);
					WebViewInterceptActivity.this.finish();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the URL itself keeps every link inside this WebView
				// instead of an external browser.
				view.loadUrl(url);

				Log.e("URLs", url);
				
				return true;
			}

		});

		// The extras are read before onStart, which uses beginUrl, and before any page can finish
		// and read endUrlRegex.
		this.beginUrl = this.getIntent().getStringExtra(INTENT_EXTRA_BEGINURL);
		this.endUrlRegex = this.getIntent().getStringExtra(INTENT_EXTRA_ENDURL_REGEX);
		
		this.getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	@Override
	public void onBackPressed() {
		if (this.webView.canGoBack()) {
			this.webView.goBack();
		} else {
			this.setResult(Activity.RESULT_CANCELED);
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is kept so onOptionsItemSelected can recognise it by identity.
		this.reloadMenuItem = menu.add(R.string.reload).setIcon(R.drawable.icon_reload);
		this.reloadMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		if (item == this.reloadMenuItem) {
			this.webView.reload();
			
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Because this runs in onStart, coming back from the background reloads the start URL
		// rather than keeping the current page.
		this.webView.loadUrl(this.beginUrl);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.webView.destroyDrawingCache();
	}
}
