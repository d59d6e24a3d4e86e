/*
 * Shows one help section in a WebView, with a progress bar while it loads. onCreateView builds the
 * view and a WebViewClient. onNewArguments uses the webview field, so it must come after
 * onCreateView. It reads the section name from the arguments, hides the web view, and loads either
 * locally built license HTML or the section's URL. tel: and mailto: links go to the dialer and
 * mail apps instead of loading. A finished page reveals the web view, and a load error replaces
 * the content with a local error page.
 */
package de.alrivel.android.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.alrivel.R;
import de.alrivel.android.fragments.StartHelpInfoMenuFragment.InfoSectionItem;
import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.android.views.WebViewWithRenderingNotify;
import de.alrivel.networking.NetworkManager;

public class StartHelpInfoWebviewFragment extends ArgumentFragment
{
    private View rootView;
    private WebViewWithRenderingNotify webview;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final FragmentActivity activity = getActivity();
        final FakeActionBarManager fabm = FakeActionBarManager.getInstance();

        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.start_help_info_webview, null);
        NetworkManager.createInstance(activity);

        webview = (WebViewWithRenderingNotify) rootView.findViewById(R.id.infosection_webView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.infosection_progressBar);

        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // setInitialScale takes a percentage; with a scaledDensity of 2.0 this is 130 × 2.0 = 260
        // percent, so text scales with the user's font size setting.
        webview.setInitialScale((int) (130.0 * metrics.scaledDensity));

        webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true stops the WebView from loading the link itself; only tel: and
                // mailto: are taken over, and every other link loads normally.
                boolean ret = true;
                if (url.startsWith("tel:"))
                {
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ae) {
                        // No dialer app installed; the link is ignored.
                    }
                }
                else if (url.startsWith("mailto:"))
                {
                    // MailTo splits the link into recipient, cc, subject and body, each copied
                    // into the matching Intent extra below.
                    MailTo mt = MailTo.parse(url);

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]
                    { mt.getTo() });
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());

                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    // CC is only added when the link has one, so an absent cc does not put a null
                    // entry in the array.
                    if (mt.getCc() != null)
                    {
                        i.putExtra(Intent.EXTRA_CC, new String[]
                        { mt.getCc() });
                    }
                    // This MIME type asks for apps that handle mail messages; when none exists,
                    // the catch shows a toast instead.
                    i.setType("message/rfc822");
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException ae) {
                        Toast.makeText(getActivity(), getString(R.string.no_mail_app_found), Toast.LENGTH_SHORT).show();
                    }

                }
                else
                {
                    ret = false;
                }
                return ret;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // onNewArguments hides the web view before each load, so a page becomes visible
                // only once it has finished.
                webview.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // The page includes the WebView's own error description followed by a fixed German
                // hint to check the connection and retry.
                webview.loadData("<html><body><h2>Netzwerkfehler</h2><p>" + description
                        + " &Uuml;berpr&uuml;fen Sie, ob eine Internetverbindung hergestellt ist und versuchen Sie es erneut.</p></body></html>", "text/html", "utf-8");

                progressBar.setVisibility(View.GONE);
            }
        });

        // Also hides the progress bar when the custom WebView reports that it has rendered a page.
        webview.setOnRenderingNotifyListener(new WebViewWithRenderingNotify.RenderingNotifyListener()
        {
            @Override
            public void onPageRendered()
            {
                progressBar.setVisibility(View.GONE);
            }
        });
        // Pages without a declared charset are decoded as UTF-8.
        webview.getSettings().setDefaultTextEncodingName("utf-8");

        fabm.animateToMinimizedState();
        fabm.forceDisplay();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        ActionBar actionBar = this.getSherlockActivity().getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setTitle(R.string.help);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onNewArguments(Bundle args)
    {
        // The argument holds an InfoSectionItem constant's name; an unknown or missing name makes
        // valueOf throw.
        InfoSectionItem infoSectionItem = InfoSectionItem.valueOf(args.getString("KEY_INFO_SECTION_ITEM"));
        webview.setVisibility(View.GONE);
        if (infoSectionItem == InfoSectionItem.LICENSE)
        {
            // LICENSE has no URL, so its HTML is built locally and loaded without a base URL.
            webview.loadDataWithBaseURL(null, getLicenseHtmlData(), "text/html", "UTF-8", null);
        }
        else if (infoSectionItem.url != null)
        {
            webview.loadUrl(infoSectionItem.url);
        }
    }

    /**
     * Returns a html text from the resources that contains the license information as well as the used libraries AND the used Google API licenses if available.
     */
    private String getLicenseHtmlData()
    {
        // Stays empty when Google Play Services is unavailable, so only the app's own license text
        // is shown.
        String googlePlayLicenseInfo = "";
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS)
        {
            final String stars = "************************************************************************";
            // The star-line replacements run before the general replacement of blank lines with
            // <br/><br/>. In the reverse order, their "\n\n" patterns would no longer match, and
            // star-bordered blocks would not be wrapped in pre.
            googlePlayLicenseInfo = "<p>"
                    + "<h2>Lizenzen der Google Play Services:</h2>"
                    + "</p>"
                    + GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getActivity()).replace("\n---", "<br/>---").replace("\n\n" + stars, "\n\n<pre>" + stars)
                            .replace(stars + "\n\n", stars + "</pre>\n\n").replace("\n\n", "<br/><br/>").replace("*\n*", "*<br/>\n*");
        }
        // The app license resource comes first, followed by the Play Services licenses when there
        // are any.
        return "<html><body>" + getResources().getString(R.string.app_license) + "<br />" + googlePlayLicenseInfo + "</body></html>";
    }
}
