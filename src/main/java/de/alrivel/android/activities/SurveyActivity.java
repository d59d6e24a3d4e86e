/*
 * Shows an order's survey page in a WebView and closes itself about a second after a submit URL is
 * loaded. The URL carries the survey id and order id from the intent, the device id, and the order
 * origin taken from the application class's CoreAnnotation. While a page loads, the WebView is
 * hidden behind a progress bar.
 */
package de.alrivel.android.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.alrivel.R;
import de.alrivel.android.annotations.CoreAnnotation;
import de.alrivel.android.utils.DeviceInformation;

import java.util.Timer;
import java.util.TimerTask;

public class SurveyActivity extends PizzaOverlayActivity
{
	private final static String BASE_URL = "https://m.survey.example/info/app_survey";
	
	public final static String SURVEY_ID = "de.alrivel.android.activities.SurveyActivity.surveyId";
	public final static String ORDER_DID = "de.alrivel.android.activities.SurveyActivity.orderDid";
	
	private ProgressBar progressBar;
	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.survey);

		progressBar = (ProgressBar) findViewById(R.id.survey_progress);
		webView = (WebView) findViewById(R.id.survey_webview);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				// Every page start, including each link followed inside the survey, swaps the web
				// view for the progress bar until onPageFinished.
				webView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				webView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadResource(WebView view, String url)
			{
				super.onLoadResource(view, url);
				
				// close the survey shortly after it has been submitted
				if (url.matches(".*/submit"))
				{
					// matches needs the whole URL to fit the pattern, so ".../submit" qualifies
					// but ".../submit?x=1" does not. finish runs one second later on a Timer
					// thread.
					TimerTask task = new TimerTask()
					{
						@Override
						public void run()
						{
							finish();
						}
					};
					
					new Timer().schedule(task, 1000);
				}
			}
		});
		
		// The survey page runs with JavaScript enabled and the app's own user agent.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString(DeviceInformation.getInstance().getUserAgent());

		// If the extras are missing, the survey id is 0 and the order id is null, which is
		// appended to the URL as the text "null".
		int surveyId = getIntent().getIntExtra(SURVEY_ID, 0);
		String orderDid = getIntent().getStringExtra(ORDER_DID);

		CoreAnnotation config = getApplicationContext().getClass().getAnnotation(CoreAnnotation.class);
		String url = BASE_URL + "?survey_id=" + surveyId + "&device_id=" + DeviceInformation.getInstance().getDeviceId() + "&origin=" + config.orderOrigin() + "&order_did=" + orderDid;
		webView.loadUrl(url);
	}
}
