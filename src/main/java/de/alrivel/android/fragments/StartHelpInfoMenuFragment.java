/*
 * Lists the help and info sections and routes the user's choice. onCreateView fills an
 * InfoListAdapter with every InfoSectionItem in declaration order and shows the app and core
 * versions. Each row view carries its item as a tag, which onItemClick reads back: CONTACT opens a
 * dialog offering mail and three social networks, and any other item pushes a navigation state for
 * the web view screen. The contact actions share getSpecialApps, which returns a chooser only when
 * some activity handles the intent. When it returns null they fall back from an app address to a
 * web address or, for mail, to the in-app contact form.
 */
package de.alrivel.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.android.utils.DeviceInformation;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.android.utils.NavigationState;
import de.alrivel.networking.NetworkManager;

import java.util.Arrays;
import java.util.List;

public class StartHelpInfoMenuFragment extends ArgumentFragment implements AdapterView.OnItemClickListener
{
	private static final String TAG = "APP_CHOOSER";
	private static final int SELECT_APP_REQUEST_CODE = 1;
	/**
	 * Inflated in onCreateView and returned as this fragment's view.
	 */
	private View rootView;
	private TextView version;
	private ListView infolist;
	private InfoListAdapter infoListAdapter;
	
	/**
	 * The declaration order of the constants is the order of the list rows. CONTACT and LICENSE
	 * have a null url: CONTACT is handled by a dialog here, and LICENSE is built locally by the
	 * web view fragment.
	 */
	public enum InfoSectionItem {
		//Title , Description, Image, URL
		INTRODUCTION(R.string.introduction, R.string.introduction_description, R.drawable.icon_info_pizza_de, "http://order.example/mobile/info/introduction"),
		TRACKING	(R.string.livetracking, R.string.livetracking_description, R.drawable.icon_info_livetracking, "http://order.example/mobile/info/livetracking-android"),
		FAQ			(R.string.faq, R.string.faq_description, R.drawable.icon_info_faq, "http://order.example/mobile/info/faq"),
		TERMS		(R.string.terms, R.string.terms_description, R.drawable.icon_info_terms, "http://order.example/mobile/info/nutzungsbedingungen"),
		ONLINE_PAYMENT (R.string.online_payment, R.string.helptext_detail, R.drawable.icon_info_onlinepay, "http://order.example/mobile/info/online-zahlung"),
		CONTACT		(R.string.contact, R.string.contact_description, R.drawable.icon_info_contact, null),
		LICENSE		(R.string.license, R.string.license_detail, R.drawable.icon_info_lizenz, null);
		
		/**
		 * Android string and drawable resource ids, passed straight to setText and
		 * setImageResource.
		 */
		public final int titleId;
		public final int descriptionId;
		public final int imageId;
		public final String url;
				
		InfoSectionItem(int titleId, int descriptionId, int imageId, String url){
			this.titleId = titleId;
			this.descriptionId = descriptionId;
			this.imageId = imageId;
			this.url = url;
		}
		
	}
	
	/**
	 * Returns the same holder type for every view type, so all rows share one layout.
	 */
	public static class InfoListAdapter extends BaseListAdapter<InfoSectionItem> {
		public InfoListAdapter(Context context) {
			super(context);
		}
		
		@Override
		public ViewHolder<InfoSectionItem> getViewHolderForViewType(int viewType) {
			return new InfoSectionItemViewHolder();
		}
		
		public static class InfoSectionItemViewHolder implements ViewHolder<InfoSectionItem> {

			private TextView titleTextView;
			private TextView descriptionTextView;
			private ImageView imageView;

			private View rootView;

			@Override
			public View initLayout(LayoutInflater inflater) {
				// Inflating with a null parent means the layout_* attributes of the row's root are
				// not applied from a parent.
				rootView = inflater.inflate(R.layout.infosection_row, null, false);
				titleTextView = (TextView) rootView.findViewById(R.id.infosection_row_title);
				descriptionTextView = (TextView) rootView.findViewById(R.id.infosection_row_description);
				imageView = (ImageView) rootView.findViewById(R.id.infosection_row_image);
				
				return rootView;
			}

			/**
			 * Both color setters ignore the adapter's colors, so rows keep the colors from
			 * infosection_row.
			 */
			@Override
			public void setForegroundColor(int color) {
				/* Let us keep static colors for this guy, no need for changes */
			}

			@Override
			public void setBackgroundColor(int color) {
				/* Let us keep static colors for this guy, no need for changes */
			}

			@Override
			public void setData(BaseListAdapter<InfoSectionItem> adapter, InfoSectionItem data) {
				imageView.setImageResource(data.imageId);
				titleTextView.setText(data.titleId);
				descriptionTextView.setText(data.descriptionId);
				
				// The tag is how onItemClick learns which item was tapped, without relying on the
				// list position.
				rootView.setTag(data);
			}
			
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		final FakeActionBarManager fabm = FakeActionBarManager.getInstance();

		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.start_help_info_menu, null);
		NetworkManager.createInstance(activity);
		this.version = (TextView) this.rootView.findViewById(R.id.infosection_version);
		// For example, app version 3.0 and core version 12 show as "Version: 3.0-12".
		this.version.setText("Version: "+DeviceInformation.getInstance().getAppVersion()+"-"+DeviceInformation.getInstance().getCoreVersion());
		this.infolist = (ListView) this.rootView.findViewById(R.id.infosection_listview);
		this.infoListAdapter = new InfoListAdapter(activity);
		this.infolist.setAdapter(infoListAdapter);
		this.infolist.setOnItemClickListener(this);
		
		// Arrays.asList over values() gives a fixed-size list in declaration order, so reordering
		// the enum reorders the screen.
		List<InfoSectionItem> items = Arrays.asList(InfoSectionItem.values());
		
		infoListAdapter.setData(items);
		
		fabm.animateToMinimizedState();
		fabm.forceDisplay();	
		return this.rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The action bar may be absent, in which case title and up navigation are left unchanged.
		ActionBar actionBar = this.getSherlockActivity().getSupportActionBar();
		
		if (actionBar != null) {
			actionBar.setTitle(R.string.help);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onNewArguments(Bundle args) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The item comes from the tag set in setData. The cast to StartActivity requires this
		// fragment to be hosted by StartActivity and throws ClassCastException otherwise.
		final InfoSectionItem selectedItem = (InfoSectionItem) v.getTag();
		final StartActivity activity = (StartActivity) getActivity();
		if(selectedItem == InfoSectionItem.CONTACT)
		{
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        // which is the index into the choices array built below, so both must keep the
			        // same order.
			        switch (which){
			        case 0: //E-Mail
			        	openEmailChooser();
			            break;

			        case 1: //Facebook
			        	final String webFbUriFallback = "https://facebook.com/orderapp";
		        		// Yields an app address when a suitable Facebook app is installed and
		        		// enabled, otherwise the web address itself; startSocialNetwApp then tries
		        		// that address first and the web address second.
		        		final String fbUri = checkFacebookVersion(webFbUriFallback);
		        		startSocialNetwApp(fbUri, webFbUriFallback, "Facebook");
			            break;

			        case 2: //Twitter
			        	// This scheme only resolves when an installed app handles it; otherwise
			        	// startSocialNetwApp falls back to the web profile.
			        	String twitterUri = "twitter://user?screen_name=order_app";
			        	final String webTwitUriFallback = "https://twitter.com/order_app";
			        	startSocialNetwApp(twitterUri,webTwitUriFallback,"Twitter");
			            break;
			            
			        case 3: //Google+
			        	final String gPlusUri = "https://plus.google.com/+orderapp";
			        	checkGooglePlusApp(gPlusUri);
			        	break;
			        }
			    }
			};

			// The order here defines the indices 0 to 3 that the switch above handles.
			CharSequence choices[] = new CharSequence[] {"E-Mail senden", "Facebook", "Twitter", "Google+"};	
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setItems(choices, dialogClickListener);
			builder.setTitle("order.example kontaktieren");
			DialogBuilderFactory.showCustomDialog(builder);
		}
		else {
			// Every item except CONTACT opens in the web view screen, including LICENSE, which has
			// no URL.
			activity.pushNavigationState(NavigationState.createHelpInfoWebview(selectedItem));
		}			
	}

	/**
	 * Offers a plain-text mail with a fixed recipient and subject. If no installed app handles
	 * ACTION_SEND, the contact form opens instead.
	 */
	public void openEmailChooser()
	{
		// EXTRA_EMAIL expects an array of addresses, so a single recipient is still wrapped in a
		// String array.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "service@order.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "order.example Android App - Support");
		
		final Intent emailsIntent = getSpecialApps(emailIntent, "E-Mail an order.example");
		if (emailsIntent != null)
		{
			startActivity(emailsIntent);
		}		
		else {
			((StartActivity) getActivity()).pushNavigationState(NavigationState.createFromType(NavigationState.UiType.CONTACT));
		}
	}
	
	/**
	 * Wraps the intent in a chooser with the given title, or returns null when no activity matches
	 * with MATCH_DEFAULT_ONLY. Callers treat null as no handler: with no mail app the contact form
	 * opens instead, and a social network's app address falls back to its web address.
	 */
	public Intent getSpecialApps(Intent intent, String title)
	{
		// MATCH_DEFAULT_ONLY restricts the query to activities that accept CATEGORY_DEFAULT, which
		// are the ones an implicit startActivity can reach.
		final SherlockFragmentActivity thisActivity = getSherlockActivity();				
		final PackageManager packageManager = thisActivity.getPackageManager();
		final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if (activities.size() > 0)
		{
			return Intent.createChooser(intent, title);
		}
		
		return null;
	}
	
	/**
	 * Starts from the web address and keeps it when the Facebook package is missing
	 * (NameNotFoundException) or disabled. An enabled app with version code 3002850 or higher gets
	 * the web address prefixed with the app's modal scheme, and a lower version gets a fixed app
	 * address; for example, version 3002849 enabled yields the fixed address.
	 */
	public String checkFacebookVersion(String webUriFallback)
	{
		String result = webUriFallback;
		try {
			final PackageInfo facebookInfo = getSherlockActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
			final int versionCode = facebookInfo.versionCode;
			final boolean isActiveUsed = facebookInfo.applicationInfo.enabled;
			if(versionCode >= 3002850 && isActiveUsed)
			{
				// App is installed and active user, new version
				final String facebookUri = "fb://facewebmodal/f?href="; 
				result =  facebookUri + webUriFallback;
			}
			else if(versionCode < 3002850 && isActiveUsed){
				// App is installed and active user, old version
				result = "facebook://order.example";				
			}

		} catch (PackageManager.NameNotFoundException e) {
			// App not installed
		}	
		return result;
	}
	
	/**
	 * If the Google+ package is installed, the address is opened in that package only; otherwise
	 * the same address is passed to startSocialNetwApp as both app and web address, so it gets one
	 * chooser attempt.
	 */
	public void checkGooglePlusApp(String uri)
	{		
		try {
			//get Packageinfo, if successful open G+ app
			final PackageInfo gPlusInfo = getSherlockActivity().getPackageManager().getPackageInfo("com.google.android.apps.plus", 0);
            Intent gPlusUriIntent = new Intent(Intent.ACTION_VIEW);
            gPlusUriIntent.setData(Uri.parse(uri));
            gPlusUriIntent.setPackage("com.google.android.apps.plus");
            startActivity(gPlusUriIntent);
			
		} catch (PackageManager.NameNotFoundException e) {
			startSocialNetwApp(uri, uri, "Google+");
		}
	}

	/**
	 * Tries the given address first and the web address second, each through getSpecialApps. If
	 * neither resolves to an activity, nothing happens and the user gets no message.
	 */
	public void startSocialNetwApp(String uri, String webUri, String netname)
	{
		Intent socialIntentUri = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		final Intent packagesIntent = getSpecialApps(socialIntentUri, "order.example auf "+netname);
		
		if (packagesIntent != null)
			startActivity(packagesIntent);
		else {
			socialIntentUri = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
			final Intent webpackageIntent = getSpecialApps(socialIntentUri, "order.example auf "+netname);
			if (webpackageIntent!= null)
				startActivity(webpackageIntent);
		}
	}
}
