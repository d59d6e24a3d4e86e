/*
 * Runs the start screen: a drawer-based shell that picks which content fragment to show, keeps a
 * back history of navigation states, and keeps a short most-recent-first list of delivery areas,
 * persisting both across restarts. Every navigation request funnels into pushNavigationState,
 * which stacks the previous state and calls displayNavigationState to swap the fragment and title.
 * That includes drawer choices, profile changes, geolocation results and incoming intents.
 * determineNavigationState picks a starting state in this order of preference: a deep link, the
 * current state, the newest stored area, then the profile's first address. State goes to the
 * instance bundle in onSaveInstanceState and to a private file in onPause, and restoreHistory
 * reads back whichever source applies during onCreate.
 */
package de.alrivel.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.LayoutParams;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.crashlytics.android.Crashlytics;

import de.alrivel.R;
import de.alrivel.android.CustomApplication;
import de.alrivel.android.activities.LoginRegisterActivity.LoginRegisterActivityState;
import de.alrivel.android.fragments.AddressEditFragment;
import de.alrivel.android.fragments.AddressFragment;
import de.alrivel.android.fragments.ArgumentFragment;
import de.alrivel.android.fragments.DeliveryAreaFragment;
import de.alrivel.android.fragments.RatingEditFragment;
import de.alrivel.android.fragments.StartHelpInfoMenuFragment.InfoSectionItem;
import de.alrivel.android.fragments.StartNavigationFragment;
import de.alrivel.android.fragments.StartSortFragment;
import de.alrivel.android.utils.CustomKeyboard;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.android.utils.NavigationState;
import de.alrivel.android.utils.NavigationState.UiType;
import de.alrivel.android.utils.Utils;
import de.alrivel.android.views.FakeActionBar;
import de.alrivel.android.views.FakeActionBar.FakeActionBarListener;
import de.alrivel.entity.Address;
import de.alrivel.entity.AddressManager;
import de.alrivel.entity.AddressManager.AddressDeleteFeedbackListener;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Profile;
import de.alrivel.entity.Profile.LoginFeedbackListener;
import de.alrivel.entity.Profile.ProfileState;
import de.alrivel.entity.Rating;
import de.alrivel.locate.InteractiveGeoLocator;
import de.alrivel.locate.InteractiveGeoLocator.InteractiveGeoLocatorResult;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity 
extends PizzaBaseActivity 
implements StartNavigationFragment.StartNavigationListener, AddressEditFragment.AddressEditDoneListener, Profile.ProfileStateListener, RatingEditFragment.EditRatingDoneListener, InteractiveGeoLocatorResult, FakeActionBarListener
{
	static final String							TAG					= "StartActivity";

	private static final String					KEY_DRAWER_OPEN		= "KEY_DRAWER_OPEN";
	private static final String					KEY_STATE_CURRENT	= "KEY_STATE_CURRENT";
	/**
	 * Prefix only: onSaveInstanceState appends 0, 1, 2 and so on per history entry, and
	 * restoreHistory reads until the first missing index, so the indices must stay contiguous from
	 * 0.
	 */
	private static final String					KEY_STATE_HISTORY	= "KEY_STATE_HISTORY_";
	/**
	 * Prefix for at most three area entries, suffixes 0 to 2, with index 0 holding the most recent
	 * area.
	 */
	private static final String					KEY_AREA_HISTORY	= "KEY_AREA_HISTORY_";
	/**
	 * Saved flag telling onResume that a location result dialog was showing at pause time, so it
	 * can start locating again.
	 */
	private static final String					KEY_GEO_RESULT_DIALOG	= "KEY_GEO_RESULT_DIALOG";
	/**
	 * Weak so a static reference never keeps a destroyed activity alive; onDestroy clears it only
	 * if it still names that activity.
	 */
	private static WeakReference<StartActivity>	instance;

	/**
	 * File layout written in onPause: the navigation state, then up to three area JSON strings via
	 * writeUTF, then an empty string that restoreHistory treats as the end marker.
	 */
	private static final String					FILENAME			= "last_delivery_area";
	public static final String					INTENT_EXTRA_DELIVERY_AREA	= "de.alrivel.android.activities.StartActivity.DeliveryArea";
	public static final String					INTENT_EXTRA_ADDRESS = "de.alrivel.android.activities.StartActivity.Address";

	/**
	 * Milliseconds within which a second back press on an empty history leaves the activity;
	 * compared against System.currentTimeMillis in onBackPressed.
	 */
	public static int							EXIT_INTERVAL		= 3000;

	/**
	 * Starts at 0, so the first back press on an empty history always shows the exit toast,
	 * because 0 + 3000 is far below the current time.
	 */
	private long								backPressedTs;
	/**
	 * Previous states, newest on top; pushNavigationState adds to it and onBackPressed pops it.
	 */
	private Stack<NavigationState>				stateStack			= new Stack<NavigationState>();
	/**
	 * Area history, newest first, deduplicated by area identifier and capped at three entries by
	 * pushArea.
	 */
	private LinkedList<DeliveryArea>			areaStack			= new LinkedList<DeliveryArea>();
	/**
	 * Whatever switchToFragment last returned; the drawer-close and address-delete callbacks
	 * inspect it.
	 */
	private Fragment							currentFragment;
	/**
	 * Null means no state has been chosen yet, which onCreate and onProfileStateChanged treat as
	 * being on the first screen.
	 */
	private NavigationState						currentState;
	private DrawerLayout						mDrawerLayout;
	private FakeActionBar						fakeActionBar;
	private StartNavigationFragment				fragmentNavigation;
	private StartSortFragment					fragmentSortStores;
	
	private AlertDialog							dialog;
	/**
	 * Recomputed in every onPause and saved in the bundle, so a dialog dismissed at pause can be
	 * rebuilt on resume.
	 */
	private boolean								displayDialog;
	
	/**
	 * True between a search click that closes a drawer and the drawer's onDrawerClosed; the slide
	 * callback passes its negation to the action bar manager.
	 */
	private boolean								closingDrawerForSearch;
	/**
	 * Restored from the bundle; makes isAnyDrawerOpen report true until the first drawer close
	 * resets it.
	 */
	private boolean								startedWithDrawerOpen;
	/**
	 * Wanted lock mode of the end drawer, kept so initDrawer can apply it once the layout exists.
	 */
	private boolean								sortDraweEnabeld;
	
	private CustomKeyboard						customKeyboard;
	
	private boolean								pushFirstGpsAddressNavigation	= false;						//Flag to only push the first result of a GPS search.

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Crash reporting is started before the layout is inflated.
		Crashlytics.start(this);
		// Published early; getInstance returns this activity from here until onDestroy.
		instance = new WeakReference<StartActivity>(this);
		setTheme(R.style.Theme_PizzaDe);
		setContentView(R.layout.start);
		// Only a recreation passes a bundle; a fresh start leaves both flags false and
		// restoreHistory reads the file instead.
		if(savedInstanceState != null)
		{
			startedWithDrawerOpen = savedInstanceState.getBoolean(KEY_DRAWER_OPEN);
			displayDialog = savedInstanceState.getBoolean(KEY_GEO_RESULT_DIALOG);
		}
		// The drawer layout must be set before displayNavigationState runs below, because that
		// method closes the start drawer on every state it shows.
		initDrawer();
		ActionBar actionBar = getSupportActionBar();
		// The library action bar is hidden and the layout's FakeActionBar takes its place; the
		// shared manager holds it until onDestroy unregisters it.
		actionBar.hide();
		this.fakeActionBar = (FakeActionBar) findViewById(R.id.fake_action_bar);
		fakeActionBar.setListener(this);
		FakeActionBarManager.getInstance().setFakeActionBar(fakeActionBar);
		fragmentNavigation = (StartNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.start_navigation);
		// Fills currentState, stateStack and areaStack before determineNavigationState, which uses
		// them as its fallbacks.
		restoreHistory(savedInstanceState);
		fragmentSortStores = (StartSortFragment) getSupportFragmentManager().findFragmentById(R.id.start_sort);
		FakeActionBarManager.getInstance().animateToStateMatchingDrawerStatus();
		
		if (System.getProperty("schain").equals(""))
			tryLoginFromDisk();
		
		try
		{
			// This may push a new state itself; displayNavigationState then renders whatever
			// currentState ended up as.
			determineNavigationState(getIntent());
			// Thrown on purpose to reach the catch. With no remembered area, and either a
			// logged-out profile or no chosen state, there is nothing to show here; any other
			// setup exception ends up in the same catch.
			if (areaStack.size() == 0 && (Profile.getState() == ProfileState.LOGGED_OUT || currentState == null))
				throw new Exception("Show Welcome Activity");
			displayNavigationState();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Ends this activity and opens the welcome screen in its place.
			setResult(RESULT_CANCELED);
			finish();
			Intent start = new Intent(this, WelcomeActivity.class);
			startActivity(start);
		}
		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Removes the result listener from the locator singleton once the activity stops being
		// visible.
		InteractiveGeoLocator.getInstance().removeResultListener();
	}
	
	@Override
	protected void onDestroy()
	{
		// The manager is a singleton, so it is told to drop this activity's view.
		FakeActionBarManager.getInstance().setFakeActionBar(null);
		// A newer instance may already have replaced the static reference; only a reference still
		// pointing here is cleared.
		if(this == getInstance())
		{
			instance = null;
		}
		
		try
		{
			super.onDestroy();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds history from the instance bundle when one exists, otherwise from the file written
	 * by onPause. The file path restores no back history, so stateStack keeps its initial empty
	 * value there.
	 */
	private void restoreHistory(Bundle savedInstanceState)
	{
		areaStack.clear();
		if(savedInstanceState != null)
		{
			// Mirrors the three keys written by onSaveInstanceState; an entry with bad JSON is
			// skipped and the others are kept.
			for(int i = 0; i < 3; i++)
			{
				String current = savedInstanceState.getString(KEY_AREA_HISTORY + i);
				if(current != null)
				{
					try
					{
						areaStack.add(new DeliveryArea(new JSONObject(current)));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			stateStack.clear();
			Bundle currentBundle = savedInstanceState.getBundle(KEY_STATE_CURRENT);
			if (currentBundle != null)
				currentState = NavigationState.createFromBundle(currentBundle);
			// Reads indexed bundles until one is missing. For example, saved keys _0 and _1 are
			// read in that order, reading stops at _2, and the stack holds two entries in their
			// saved bottom-to-top order.
			int i = 0;
			do
			{
				currentBundle = savedInstanceState.getBundle(KEY_STATE_HISTORY + i);
				if(currentBundle != null)
				{
					stateStack.add(NavigationState.createFromBundle(currentBundle));
				}
				i++;
			} while (currentBundle != null);
		}
		else
		{
			DataInputStream in = null;
			try
			{
				in = new DataInputStream(openFileInput(FILENAME));
				currentState = NavigationState.readFromInputStream(in);
				String result = in.readUTF();
				// Stops at the empty string that onPause writes after the areas.
				while(! TextUtils.isEmpty(result))
				{
					areaStack.add(new DeliveryArea(new JSONObject(result)));
					result = in.readUTF();
				}
				
				//We don't want to save some UI States
				if (currentState.uiType != UiType.ZIP_SEARCH && currentState.uiType != UiType.ADDRESS_SEARCH && currentState.uiType != UiType.LOCATION_SEARCH)
				{
					// Only zip, address and location searches survive a restart. Any other saved
					// type becomes a zip search for the head of areaStack, which pushArea keeps
					// newest, or null without areas. Example: a saved ORDERS state with areas [A,
					// B] becomes a zip search for A.
					if (!areaStack.isEmpty())
						currentState = NavigationState.createZipSearch(areaStack.peek());
					else
						currentState = null;
				}

				in.close();
			} catch (FileNotFoundException e2)
			{

			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					} catch (IOException e3)
					{
					}
				}
			}
		}
	}
	
	/**
	 * A nonzero error code while an address search is showing makes determineNavigationState
	 * re-check the shown address, which drops it when it is no longer in the address list.
	 */
	private void tryLoginFromDisk()
	{
		Profile.loginFromDisk(this, new Profile.LoginFeedbackListener() {

			@Override
			public void loginFeedback(int errorCode, String errorMessage)
			{
				if (errorCode == 0)
					return;
				if (currentState == null)
					return;
				if (currentState.uiType == UiType.ADDRESS_SEARCH)
				{
					determineNavigationState(null);
				}
			}
		});
	}


	@Override
	public void onStart()
	{
		super.onStart();
		// Hands the activity to the application's exception handler; if the application object is
		// another class, the cast fails and only an error is logged.
		try
		{
			((CustomApplication) getApplication()).getExceptionHandler().consumeStackTraces(this);
		} catch (ClassCastException e)
		{
			Log.e(TAG, "Application has to be an instance of CustomApplication.");
		}
	}


	/**
	 * Renders currentState and does nothing when it is null; it does not touch stateStack.
	 */
	private void displayNavigationState()
	{
		if(currentState != null)
		{
			Bundle bundle = new Bundle();
			Class<? extends Fragment> fragmentClass = currentState.uiType.getFragmentClass();
			// A type without a fragment class keeps the current fragment, but its title and drawer
			// are still updated.
			if(fragmentClass != null)
			{
				// Only ArgumentFragment subclasses receive the state in their arguments; other
				// fragments get an empty bundle.
				if (ArgumentFragment.class.isAssignableFrom(fragmentClass))
				{
					currentState.writeToBundle(bundle);
				}
				
				switchToFragment(currentState.uiType.getFragmentTag(), fragmentClass, bundle, false);
			}
			// Search-like types show the area's long display string as the title and as the fake
			// bar's search hint; without an area they fall back to the type title and clear the
			// hint.
			if (currentState.uiType != UiType.LOCATION_SEARCH && 
					currentState.uiType != UiType.ZIP_SEARCH && 
					currentState.uiType != UiType.DEALS_SEARCH && 
					currentState.uiType != UiType.ADDRESS_SEARCH &&
					currentState.uiType != UiType.RECOMMENDATIONS) {
				setTitle(currentState.uiType.getTitle(this));
			} else {
				DeliveryArea areaToDisplay = currentState.area;
				if (areaToDisplay != null) {
					this.setTitle(areaToDisplay.getLongDisplayString());
					FakeActionBarManager.getInstance().setSearchPseudoHint(areaToDisplay.getLongDisplayString());
				} else {
					setTitle(currentState.uiType.getTitle(this));
					FakeActionBarManager.getInstance().setSearchPseudoHint("");
				}
			}
			
			if(fragmentNavigation != null)
			{
				fragmentNavigation.updateUiState();
			}

			// Every shown state closes the start drawer, so picking an entry from the drawer
			// dismisses it.
			mDrawerLayout.closeDrawer(Gravity.START);
		}
	}

	/**
	 * Starts from a copy of the current state's fields, lets a VIEW intent override them, and
	 * clears tempUi for unusable choices so the two fallbacks can run. It pushes only when some
	 * type results; otherwise currentState stays as it was.
	 */
	private void determineNavigationState(Intent intent)
	{
		Address tempAa = null;
		DeliveryArea tempDa = null;
		UiType tempUi = null;
		Rating tempRa = null;
		InfoSectionItem tempIi = null;
		if(currentState != null)
		{
			tempUi = currentState.uiType;
			tempAa = currentState.address;
			tempDa = currentState.area;
			tempRa = currentState.rating;
			tempIi = currentState.infoSectionItem;
		}
		
		//Do we have a deep-linked intent?
		if(intent != null) {
			// Three deep-link forms are tried in order: a data string holding delivery area JSON,
			// a parcelable area extra, and a parcelable address extra.
			if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
				String query = intent.getDataString();
				if (query != null) {
					//URI Handling
					Log.d("StartActivity_DETERMINE", "Delivery area query: " + query);
					try {
						DeliveryArea da = new DeliveryArea(new JSONObject(query));
						tempDa = da;
						tempUi = UiType.ZIP_SEARCH;
						// Resetting the action marks the intent as consumed, so a later call with
						// the same intent no longer matches ACTION_VIEW.
						intent.setAction("");
					}
					catch(JSONException je) {
						// Unparseable data clears the area and type, leaving the choice to the
						// fallbacks below.
						tempDa = null;
						tempUi = null;
						je.printStackTrace();
					}
				}
				else if (intent.hasExtra(INTENT_EXTRA_DELIVERY_AREA)) {
					tempDa = intent.getParcelableExtra(INTENT_EXTRA_DELIVERY_AREA);
					tempUi = UiType.ZIP_SEARCH;
					intent.setAction("");
				} else if (intent.hasExtra(INTENT_EXTRA_ADDRESS)) {
					tempAa = intent.getParcelableExtra(INTENT_EXTRA_ADDRESS);
					tempDa = tempAa.getDeliveryArea();
					tempUi = UiType.ADDRESS_SEARCH;
					intent.setAction("");
				}
			}
		}
		
		//Invalid Area -> Set State to null so we can later fall back to the history
		if (tempUi == UiType.ZIP_SEARCH || tempUi == UiType.LOCATION_SEARCH) {
			if (tempDa == null) {
				tempUi = null;
				Log.d("StartActivity_DETERMINE", "Reset UiState because Zip or Location without area.");
			}
			else if (tempDa.getStringFromJson("dummy", "false").equals("true")) {
				tempUi = null;
				Log.d("StartActivity_DETERMINE", "Reset UiState because we got the default area, which is not the best choice.");
			}
		}

		//Invalid Address -> Set State to null so we can later fall back
		if (tempUi == UiType.ADDRESS_SEARCH) {
			ProfileState profileState = Profile.getState();
			// The address is checked against the stored list only when login is completed or the
			// profile is logged out; in every other profile state it is kept unchecked.
			if (profileState == ProfileState.LOGIN_COMPLETED || profileState == ProfileState.LOGGED_OUT) {
				boolean stillValid = false;
				List<Address> addressList = AddressManager.getInstance().getAddressList();
				for (Address a : addressList) {
					if(a.equals2(tempAa))
						stillValid = true;
				}
				if(!stillValid) {
					tempAa = null; 
					Log.d("StartActivity_DETERMINE", "Reset Address because User doesn't have it in his list.");
				}
				
			} else if (profileState == ProfileState.LOGIN_PENDING) {
				Log.d(TAG, "Login pending, can't check address.");
			}
			// An address dropped above, or one without a delivery area, resets the type so the
			// fallbacks decide.
			if (tempAa == null || tempAa.getDeliveryArea() == null) {
				tempUi = null; 
				Log.d("StartActivity_DETERMINE", "Reset UiState because Address without address or address without area.");
			}
		}

		//We went through all possibilities and still haven't chose a starting point -> Let's fall back to the stored area/address.
		if (tempUi == null) {
			if (!areaStack.isEmpty()) {
				tempUi = UiType.ZIP_SEARCH;
				tempDa = areaStack.peek();
			}
		}
		// Second fallback, reached only with no remembered area: the first address of a loaded
		// profile.
		if (tempUi == null && Profile.get() != null) {
			List<Address> addressList = Profile.get().getAddressList();
			if (addressList != null && addressList.size() > 0) {
				tempUi = UiType.ADDRESS_SEARCH;
				tempAa = addressList.get(0);
				tempDa = tempAa.getDeliveryArea();
			}
		}
		
		//Let's set the currentState
		if (tempUi != null)
			pushNavigationState(new NavigationState(tempAa, tempDa, tempUi, tempRa, tempIi));
	}
	
	/**
	 * A manual search also shows a short toast; an automatic one stays silent.
	 */
	private void startLocationSearch(boolean automatic)
	{
		InteractiveGeoLocator locator = InteractiveGeoLocator.getInstance();
		locator.startFindCurrentLocation(this, this, automatic); 
		if (! automatic)
			Toast.makeText(this, R.string.location_manual_start, Toast.LENGTH_SHORT).show();
	}

	public NavigationState getCurrentNavigationState() {
		return currentState;
	}
	
	private void initDrawer() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_new);
		// At onCreate the field still has its default false, so the end drawer starts locked
		// closed until enableSortDrawer(true) is called.
		enableSortDrawer(sortDraweEnabeld);
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// The sliding drawer's layout gravity tells the manager whether the start drawer
				// or the end drawer is moving.
				LayoutParams lp = (LayoutParams) drawerView.getLayoutParams();
				int drawerGravity = lp.gravity;
				FakeActionBarManager.getInstance().updateDrawerPosision(slideOffset, !closingDrawerForSearch, drawerGravity == Gravity.START);
			}

			@Override
			public void onDrawerOpened(View drawerView) {}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Once a drawer has fully closed, both flags are reset, and isAnyDrawerOpen then
				// reflects only the layout.
				closingDrawerForSearch = false;
				startedWithDrawerOpen = false;
				// An address fragment reloads its list after a drawer closes; failures are only
				// logged.
				if(currentFragment instanceof AddressFragment)
				{
					try
					{
						((AddressFragment)currentFragment).reloadList();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			
			
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Bundle bundle = new Bundle();
		if(currentState != null)
		{
			currentState.writeToBundle(bundle);
			outState.putBundle(KEY_STATE_CURRENT, bundle);
		}
		outState.putBoolean(KEY_DRAWER_OPEN, isAnyDrawerOpen());
		int i = 0;
		// At most the first three areas are saved, matching the three keys restoreHistory reads.
		for(i = 0; i < areaStack.size() && i < 3; i++)
		{
			outState.putString(KEY_AREA_HISTORY + i, areaStack.get(i).toJsonString());
		}
		// The whole state stack is saved bottom to top under contiguous indices, which the
		// do-while in restoreHistory depends on.
		for(i = 0; i < stateStack.size(); i++)
		{
			bundle = new Bundle();
			stateStack.get(i).writeToBundle(bundle);
			outState.putBundle(KEY_STATE_HISTORY + i, bundle);
		}
		outState.putBoolean(KEY_GEO_RESULT_DIALOG, displayDialog);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// True only if the dialog field holds a showing dialog; that dialog is dismissed here and
		// rebuilt in onResume.
		displayDialog = false;
		if(dialog != null && dialog.isShowing())
		{
			displayDialog = true;
			dialog.dismiss();
		}
		
		// The file is written only when a state exists; with a null currentState the previous file
		// stays as it was.
		if(currentState != null)
		try
		{
			DataOutputStream out = new DataOutputStream(openFileOutput(FILENAME, MODE_PRIVATE));
			currentState.writeToOutputStream(out);
			for(int i = 0; i < areaStack.size() && i < 3; i++)
			{
				DeliveryArea area = areaStack.get(i);
				out.writeUTF(area.toJsonString());
			}
			// End marker for the read loop in restoreHistory; it must follow the area strings.
			out.writeUTF("");
			out.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Paired with addProfileStateListener in onResume, so profile changes arrive only while
		// the activity is resumed.
		Profile.removeProfileStateListener(this);
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (System.getProperty("schain").equals(""))
			tryLoginFromDisk();
		
		Profile.addProfileStateListener(this);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		FakeActionBarManager.getInstance().updateButtonModes();
		
		// Instead of restoring the old dialog, a manual location search is started again, and its
		// result callback can show a new dialog.
		if(displayDialog)
		{
			InteractiveGeoLocator.getInstance().startFindCurrentLocation(this, this, false);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Deep links sent to a running instance go through the same selection;
		// determineNavigationState pushes the resulting state, and that push displays it when it
		// differs from the current one.
		determineNavigationState(intent);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
	}

	@Override
	public void onConfigurationChanged(Configuration config) 
	{
		super.onConfigurationChanged(config);
	}
	
	@Override
	public Fragment switchToFragment(String tag, Class<? extends Fragment> fragmentClass, Bundle extras, boolean resetBackStack)
	{
		// The returned fragment is remembered for the drawer-close and address-delete callbacks.
		currentFragment = super.switchToFragment(tag, fragmentClass, extras, resetBackStack);
		FakeActionBarManager fabm = FakeActionBarManager.getInstance();
		if(currentFragment instanceof DeliveryAreaFragment)
		{
			// For an area fragment, the fake bar follows the drawer status only when the fragment
			// is not yet resumed, and the navigation fragment's search is hidden; every other
			// fragment minimizes the bar and shows that search.
			if(!currentFragment.isResumed())
			{
				fabm.animateToStateMatchingDrawerStatus();
			}
			fragmentNavigation.setSearchVisibility(false);
		}
		else
		{
			fabm.animateToMinimizedState();
			fragmentNavigation.setSearchVisibility(true);
		}
		fabm.updateButtonModes();
		return currentFragment;
	}
	
	public void showLoadingScreen()
	{
		FrameLayout l = (FrameLayout) findViewById(R.id.loading);
		if(l != null)
		{
			// The overlay's background is a blurred snapshot of the fake bar's parent view; if the
			// blur returns null, the overlay is shown without an image.
			Bitmap blurred = Utils.createBlurredView((View) fakeActionBar.getParent());
			if(blurred != null)
			{
				((ImageView) l.findViewById(R.id.loading_img)).setImageBitmap(blurred);
			}
			l.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideLoadingScreen()
	{
		ViewGroup v = (ViewGroup) findViewById(R.id.loading);
		if(v != null)
			v.setVisibility(View.GONE);
		
	}
	
	
	//General Callbacks
	@Override
	public void onAddressChosen(Address address)
	{
		// Each chooser callback wraps its value in a NavigationState and goes through
		// pushNavigationState, so history and drawer handling stay in one place.
		pushNavigationState(NavigationState.createAddressSearch(address));
		
	}
	
	@Override
	public void onAreaChosen(DeliveryArea area)
	{
		Utils.hideSoftKeyboard(this);
		
		pushNavigationState(NavigationState.createZipSearch(area));
		
	}
	
	@Override
	public void onAddressEdit(Address address)
	{
		pushNavigationState(NavigationState.createAddressEdit(address));
		
	}
	
	/**
	 * The two overloads differ: this one shows a toast after a successful reload, while the
	 * sameRow one also clears the open address editor.
	 */
	@Override
	public void onAddressDelete(Address address)
	{
		//delete address
		deleteAddress(address);
		
	}
	
	@Override
	public void onAddressDelete(Address address, boolean sameRow) {
		//delete and close fragment if address is also shown
		deleteAddress(address, sameRow);
		
	}

	@Override
	public void onAddressEditDone(final Address address)
	{
		// When logged in, the profile is reloaded before the address search is pushed, whatever
		// error code the reload reports; when logged out, the list is refreshed and the push
		// happens at once.
		if(Profile.isLoggedIn())
		{
			Profile.get().reload(new LoginFeedbackListener() {
				
				@Override
				public void loginFeedback(int errorCode, String errorMessage) 
				{
					pushNavigationState(NavigationState.createAddressSearch(address));
				}
			});
		}
		else
		{
			fragmentNavigation.reloadList();
			pushNavigationState(NavigationState.createAddressSearch(address));
		}

		
	}
	
	@Override
	public void onEditRatingDone(Rating rating, boolean finished) 
	{
		// Unfinished edits change nothing; finished ones reload the profile and then switch to the
		// orders screen.
		if(finished)
		{
			//If we really sent/changed the Rating, we reload the profile and show the orders.
			Profile.get().reload(new LoginFeedbackListener() {
				
				@Override
				public void loginFeedback(int errorCode, String errorMessage) 
				{
					pushNavigationState(NavigationState.createFromType(UiType.ORDERS));
				}
			});
		}
	}

	
	@Override
	public void onProfileStateChanged(ProfileState oldState, ProfileState newState)
	{
		// The three checks below run in order, and each sees currentState as the earlier ones left
		// it.
		FakeActionBarManager.getInstance().updateButtonModes();
		
		// A login completed while nothing or the login screen is showing leads to an address
		// search on the first address, or to orders when there is none.
		if((currentState == null || currentState.uiType == UiType.LOGIN) && newState == ProfileState.LOGIN_COMPLETED)
		{
			List<Address> temp = Profile.get().getAddressList();
			if(! temp.isEmpty())
			{
				pushNavigationState(NavigationState.createAddressSearch(temp.get(0)));
			}
			else
			{
				pushNavigationState(NavigationState.createFromType(UiType.ORDERS));
			}
		}
		
		// Logging out with no state at all ends this activity in favour of the welcome screen.
		if (currentState == null && newState == ProfileState.LOGGED_OUT) {
			//We're at the first UI State and we've logged out -> Exit Application and go to Welcome Screen
			setResult(RESULT_CANCELED);
			finish();
			Intent start = new Intent(this, WelcomeActivity.class);
			startActivity(start);
		}

		// Logging out while an account screen is showing recomputes the state from the current one
		// and the fallbacks, then redraws.
		if(currentState != null && (currentState.uiType == UiType.ORDERS || currentState.uiType == UiType.ADDRESS_SEARCH || currentState.uiType == UiType.VOUCHERS || currentState.uiType == UiType.PROFILE_SETTINGS) && newState == ProfileState.LOGGED_OUT)
		{
			determineNavigationState(null);
			displayNavigationState();
		}

		
		Utils.hideSoftKeyboard(this);
	}
	
	@Override
	public void onChooseUiState(UiType state)
	{
		if(state == UiType.LOGOUT)
		{
			if(Profile.isLoggedIn())
			{
				// Logging out from an account screen first moves to a neutral screen: a zip search
				// on the last entry of areaStack, which is the oldest since pushArea adds at the
				// front; otherwise the first stored address; otherwise the help menu.
				if(currentState != null && (currentState.uiType == UiType.ADDRESS_EDIT || currentState.uiType == UiType.ORDERS || currentState.uiType == UiType.VOUCHERS || currentState.uiType == UiType.PROFILE_SETTINGS))
				{
					if(areaStack != null && areaStack.size() > 0)
						pushNavigationState(NavigationState.createZipSearch(areaStack.getLast()));
					else if(AddressManager.getInstance().getAddressList().size() > 0)
						pushNavigationState(NavigationState.createAddressSearch(AddressManager.getInstance().getAddressList().get(0)));
					else
						pushNavigationState(NavigationState.createFromType(UiType.HELP_INFO_MENU));
						
					// Clearing after the push also discards the account screen just stacked, so
					// back cannot return to it after logout.
					stateStack.clear();
					
				}
				Profile.get().logout();
			}
		}
		else if(state == UiType.LOGIN)
		{
			// Login is not pushed from here directly; onButtonLoginClicked sends it through
			// pushNavigationState, which opens the login activity.
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			onButtonLoginClicked();
		}
		else if (state == UiType.LOCATION_SEARCH) {
			// A location search is only started here; its state arrives later through
			// geoLocatorResult.
			startLocationSearch(false);
			if(fragmentNavigation != null)
				fragmentNavigation.clearSearchViewFocus();
		}
		else
		{			
			pushNavigationState(NavigationState.createFromType(state));
		}
	}

	@Override
	public void onBackPressed()
	{
		// Order of handling: the custom keyboard first, then child fragment back stacks, then the
		// state stack, and finally the double-press exit.
		if(customKeyboard != null && customKeyboard.isCustomKeyboardVisible())
		{
			customKeyboard.hideCustomKeyboard();
		}
		else
		{
			// If we have some fragments (which could have their own backstack):
			if(getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null)
			{
				// The first child manager that pops consumes the press; exceptions while iterating
				// are ignored and fall through to the state stack.
				try
				{
				// Iterate through them:
					for(Fragment f:getSupportFragmentManager().getFragments())
					{
						//If the fragment has a child manager and the fragments back stack contains at least one entry
						if(f.getChildFragmentManager() != null && f.getChildFragmentManager().getBackStackEntryCount() > 0)
						{
							// If we can pop the fragment from the stack, return.
							if (f.getChildFragmentManager().popBackStackImmediate())
								return;
						}
					}
				}
				catch(Exception e)
				{
				}
			}
			// If there were no further fragments to be popped, keep going further (otherwise we would pop the state twice -> directly return), pop state.
			if (!stateStack.empty())
			{
				// The popped state replaces the current one without being stacked itself, so the
				// left state is discarded.
				currentState = stateStack.pop();
				displayNavigationState();
			}
			else
			{
				long now = System.currentTimeMillis();
				// Example: a press at 10000 ms shows the toast and stores 10000; a press at 12000
				// leaves because 13000 > 12000; a press at 14000 would show the toast again and
				// store 14000.
				if (backPressedTs + EXIT_INTERVAL > now)
				{
					super.onBackPressed();
					return;
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.exit_app_text), Toast.LENGTH_LONG).show();
					backPressedTs = now;
				}
			}
			Log.d(TAG, "State stack after pop: " + Arrays.toString(stateStack.toArray()));			
		}
	}

	public void pushNavigationState(NavigationState state)
	{
		// Hides the keyboard, then closes the start drawer whenever any drawer reports open.
		Utils.hideSoftKeyboard(this);
		
		if(isAnyDrawerOpen())
		{
			mDrawerLayout.closeDrawer(Gravity.START);
		}
		
		//We came from a fallback area. Let's not push the state.
		if (currentState != null) {
			// A current state on a dummy area is dropped rather than stacked, so back never
			// returns to the fallback area.
			if (currentState.area != null && currentState.area.getStringFromJson("dummy", "false").equals("true"))
				currentState = null;
		}
		
		// Login and register open a separate activity and leave currentState and the stack as they
		// are, apart from the dummy reset above.
		if (state.uiType == UiType.LOGIN || state.uiType == UiType.REGISTER)
		{
			Intent login = new Intent(this, LoginRegisterActivity.class);
			if (state.uiType == UiType.REGISTER) {
				login.putExtra("KEY_STATE", LoginRegisterActivityState.REGISTER.toString());
			}
			startActivity(login);
		}
		else
		{
			// The area is recorded even when the state equals the current one, so repeating a
			// search still moves its area to the front.
			if (state.uiType == UiType.ZIP_SEARCH || state.uiType == UiType.LOCATION_SEARCH || state.uiType == UiType.DEALS_SEARCH) {
				pushArea(state.area);
			}
			// Relies on NavigationState.equals. Example: with current S1 and an empty stack,
			// pushing S2 gives stack [S1] and current S2; pushing S2 again changes nothing.
			if(! state.equals(currentState))
			{
				if(currentState != null)
				{
					stateStack.add(currentState);
				}
				currentState = state;
				displayNavigationState();
			}
			Log.d(TAG, "State stack after push: " + Arrays.toString(stateStack.toArray()));
		}
	}
	
	/**
	 * Removes every entry with the same identifier, adds the new area at the front and trims to
	 * three. Example: [A, B, C] plus B gives [B, A, C] with no reload; [A, B, C] plus D gives [D,
	 * A, B] and reloads the navigation list.
	 */
	private void pushArea(DeliveryArea newArea)
	{
		boolean areaAlreadyInList = false;
		if(! areaStack.isEmpty())
		{
			for(Iterator<DeliveryArea> it = areaStack.iterator();it.hasNext();)
			{
				DeliveryArea oldArea = it.next();
				if(oldArea.getAreaIdentifier().equals(newArea.getAreaIdentifier()))
				{
					it.remove();
					areaAlreadyInList = true;
				}
			}
		}
		areaStack.addFirst(newArea);
		while(areaStack.size() > 3)
		{
			areaStack.removeLast();
		}
		
		if (fragmentNavigation != null && ! areaAlreadyInList)
			fragmentNavigation.reloadList();
	}

	/**
	 * Returns the live list itself, so changes made by callers alter this activity's history.
	 */
	public LinkedList<DeliveryArea> getAreaStack()
	{
		return areaStack;
	}
	
	public StartSortFragment getFragmentSortStores()
	{
		return fragmentSortStores;
	}
	
	/**
	 * After a successful deletion with a logged-in profile, the profile is reloaded before the
	 * navigation list refreshes; otherwise the list refreshes at once. When sameRow is true and an
	 * address fragment is current, its editor is cleared with onAddressEdit(null).
	 */
	private void deleteAddress(final Address address, final Boolean sameRow)
	{
		// delete Address
		AddressManager.getInstance().deleteAddress(address, new AddressDeleteFeedbackListener() {
			@Override
			public void addressDeleteFeedback(int errorCode, String errorMessage) {
				if (errorCode == 0 && Profile.isLoggedIn()) {
					Profile.get().reload(new LoginFeedbackListener() {
						
						@Override
						public void loginFeedback(int errorCode, String errorMessage) {
							fragmentNavigation.reloadList();
							if (currentFragment instanceof AddressFragment && sameRow) {
								((AddressFragment) currentFragment).onAddressEdit(null);
							}
						}
					});
				} else {
					fragmentNavigation.reloadList();
					if (currentFragment instanceof AddressFragment && sameRow) {
						((AddressFragment) currentFragment).onAddressEdit(null);
					}
				}
			}
		});
	}
	
	/**
	 * The toast appears only on the success path, after the profile reload; failures only refresh
	 * the list.
	 */
	private void deleteAddress(final Address address)
	{
		// delete Address
		AddressManager.getInstance().deleteAddress(address, new AddressDeleteFeedbackListener() {
			@Override
			public void addressDeleteFeedback(int errorCode, String errorMessage) {
				if (errorCode == 0 && Profile.isLoggedIn()) {
					Profile.get().reload(new LoginFeedbackListener() {
						
						@Override
						public void loginFeedback(int errorCode, String errorMessage) {
							fragmentNavigation.reloadList();
							Toast.makeText(StartActivity.this, "Die ausgew\u00e4hlte Adresse wurde gel\u00f6scht", Toast.LENGTH_LONG).show();
							
						}
					});
				} else {
					fragmentNavigation.reloadList();
				}
			}
		});
	}

	/**
	 * Toggles the start drawer; opening it also closes the end drawer, so at most one is open
	 * after this call.
	 */
	@Override
	public void onNavigationDrawerIndicatorClicked()
	{
		if(mDrawerLayout != null)
		{
			if(mDrawerLayout.isDrawerOpen(Gravity.START))
			{
				mDrawerLayout.closeDrawer(Gravity.START);
			}
			else
			{
				mDrawerLayout.openDrawer(Gravity.START);
				mDrawerLayout.closeDrawer(Gravity.END);
				Utils.hideSoftKeyboard(this);
			}
		}
		
	}
	
	public boolean isAnyDrawerOpen()
	{
		// Includes the restored startedWithDrawerOpen flag, so a drawer open before recreation
		// counts until its first close.
		return mDrawerLayout != null && (startedWithDrawerOpen || mDrawerLayout.isDrawerOpen(Gravity.START) || mDrawerLayout.isDrawerOpen(Gravity.END));
	}
	
	@Override
	public void onButtonSearchClicked()
	{
		// The flag is set before each close so that the slide callbacks of that close already see
		// it.
		if(mDrawerLayout.isDrawerOpen(Gravity.START))
		{
			closingDrawerForSearch = true;
			mDrawerLayout.closeDrawer(Gravity.START);
		}
		if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
			closingDrawerForSearch = true;
			mDrawerLayout.closeDrawer(Gravity.END);
		}
	}
	
	@Override
	public void onButtonLocationClicked()
	{
		startLocationSearch(false);
	}
	
	@Override
	public void onButtonSortClicked()
	{
		// Mirror of the start-drawer toggle for the end drawer; opening it closes the start
		// drawer.
		if(mDrawerLayout != null)
		{
			if(mDrawerLayout.isDrawerOpen(Gravity.END))
			{
				mDrawerLayout.closeDrawer(Gravity.END);
			}
			else
			{
				mDrawerLayout.openDrawer(Gravity.END);
				mDrawerLayout.closeDrawer(Gravity.START);
				Utils.hideSoftKeyboard(this);
			}
		}
		
	}

	@Override
	public void onButtonLoginClicked()
	{
		pushNavigationState(NavigationState.createFromType(UiType.LOGIN));
	}
	
	public void geoLocatorResultAvailable(DeliveryArea loc)
	{
		// Every located area enters history as a GPS location search state.
		pushNavigationState(NavigationState.createGpsLocationSearch(loc));
	}
	
	@Override 
	public void geoLocatorResult(final List<DeliveryArea> areas, long fixTime)
	{
		final InteractiveGeoLocator locator = InteractiveGeoLocator.getInstance();
		// Exactly one area with fixTime under 180000 is taken directly with a toast; any other
		// result shows a dialog unless the first-result flag is set.
		if (fixTime < 180000L && areas.size() == 1) {
			geoLocatorResultAvailable(areas.get(0));
			Toast.makeText(this, R.string.location_single_match, Toast.LENGTH_SHORT).show();
		} else {
			if (pushFirstGpsAddressNavigation) {
				geoLocatorResultAvailable(areas.get(0));
				pushFirstGpsAddressNavigation = false;
			} else {
				AlertDialog.Builder builder = DialogBuilderFactory.buildGeoLocatorResult(
						this, areas, fixTime, 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// which indexes the offered areas; the second listener starts a
								// new manual location search.
								geoLocatorResultAvailable(areas.get(which));
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								locator.startFindCurrentLocation(StartActivity.this, StartActivity.this, false);
							}
						});
				// Exceptions while showing the dialog are ignored, leaving the current screen as
				// it is.
				try {
					DialogBuilderFactory.showCustomDialog(builder);
				} catch (Exception e) {
				}
			}
		} 
	}
	
	@Override
	public void geoLocatorNoGps() 
	{
		AlertDialog.Builder builder = DialogBuilderFactory.buildNoGpsDialog(this);
		try {
			DialogBuilderFactory.showCustomDialog(builder);
		} catch (Exception e) {
		}
	}


	public static StartActivity getInstance() {
		// Null before the first onCreate, after the current instance's onDestroy, or once the
		// referent has been collected.
		return instance != null ? instance.get() : null;
	}

	public Fragment getCurrentFragment()
	{
		return currentFragment;
	}
	
	/**
	 * Locks the end drawer closed when disabled; the stored field lets initDrawer apply the same
	 * mode when called before the layout exists.
	 */
	public void enableSortDrawer(boolean enabled)
	{
		this.sortDraweEnabeld = enabled;
		if(mDrawerLayout != null)
		{
			mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		// The menu key toggles the start drawer, closing the end drawer when opening, and is
		// always consumed; every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU  && mDrawerLayout != null)
		{
			if(mDrawerLayout.isDrawerOpen(Gravity.START))
			{
				mDrawerLayout.closeDrawer(Gravity.START);
			}
			else
			{
				mDrawerLayout.openDrawer(Gravity.START);
				if(mDrawerLayout.isDrawerOpen(Gravity.END))
				{
					mDrawerLayout.closeDrawer(Gravity.END);
				}
			}
			result = true;
	    }
		else
		{
	        result = super.onKeyDown( keyCode, event );
	    }

	    return result;
	}

	public CustomKeyboard getCustomKeyboard() 
	{
		return customKeyboard;
	}
}
