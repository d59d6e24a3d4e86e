/*
 * Entry screen that finds a delivery area and hands it to StartActivity, then finishes itself. An
 * area comes from the ZIP autocomplete, from an InteractiveGeoLocator search, or, after login,
 * from the profile's first address. onResume registers for profile state changes and replays the
 * current state, so an already completed login leads straight to onLoginComplete; onPause
 * unregisters again. A geolocation with a single recent match is taken at once, otherwise a dialog
 * lists the areas, and whether that dialog was open is saved across pause and recreation so a new
 * search can rebuild it.
 */
package de.alrivel.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.alrivel.R;
import de.alrivel.android.adapter.ZipCodeCompletionArrayAdapter;
import de.alrivel.android.utils.CustomKeyboard;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.Utils;
import de.alrivel.android.views.AddressAutoCompleteTextView;
import de.alrivel.entity.Address;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Profile;
import de.alrivel.locate.InteractiveGeoLocator;

import java.util.List;

public class WelcomeActivity extends PizzaBaseFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, InteractiveGeoLocator.InteractiveGeoLocatorResult, Profile.ProfileStateListener {
	
	// ========================================================================
	// Private Static Values
	// ========================================================================
	
	private static final String KEY_GEO_RESULT_DIALOG = "KEY_GEO_RESULT_DIALOG";	

	// ========================================================================
	// Private Members
	// ========================================================================
	
	private Button loginButton,
					registerButton;

	/**
	 * True when the geolocation result dialog was open at the last pause; it is also stored in the
	 * saved state so it survives recreation.
	 */
	private boolean displayDialog;
	private AlertDialog dialog;
	private ImageButton locateButton;
	private AddressAutoCompleteTextView edittextSearch;
	private CustomKeyboard customKeyboard;
	private long backPressedTs;
	private LinearLayout loginregisterlayout;

	// ========================================================================
	// Ovverridden Methods
	// ========================================================================
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.welcome_screen);
		
		// Restored here so onResume can restart the location search after recreation.
		if (savedInstanceState != null) 
			this.displayDialog = savedInstanceState.getBoolean(KEY_GEO_RESULT_DIALOG);

		this.loginButton = (Button) this.findViewById(R.id.welcome_loginbutton);
		this.loginButton.setOnClickListener(this);
		this.registerButton = (Button) this.findViewById(R.id.welcome_registerbutton);
		this.registerButton.setOnClickListener(this);
		
		this.loginregisterlayout = (LinearLayout) findViewById(R.id.welcome_loginregisterlayout);		
		
		this.locateButton = (ImageButton) findViewById(R.id.welcome_actionbarcontainer_locate);
		// The locate button is checked for null because not every layout for this screen may
		// contain it.
		if (this.locateButton != null) {
			this.locateButton.setOnClickListener(this);
		}
		
		this.edittextSearch = (AddressAutoCompleteTextView) findViewById(R.id.welcome_actionbarcontainer_searchbox);
		
		this.edittextSearch.setOnItemClickListener(this);        

        ZipCodeCompletionArrayAdapter adapter = new ZipCodeCompletionArrayAdapter(this);
        this.edittextSearch.setAdapter(adapter);
        
        // The soft keyboard stays hidden on start even though the search box can take focus.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Reset first, then set only when the dialog is actually showing; the dialog is dismissed
		// here and rebuilt on resume by a fresh search.
		this.displayDialog = false;
		
		if (this.dialog != null && this.dialog.isShowing()) {
			this.displayDialog = true;
			this.dialog.dismiss();
		}
		
		// Unregistered while paused, so login state changes are not handled until the next
		// onResume.
		Profile.removeProfileStateListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Profile.addProfileStateListener(this);
		// Calling with a null old state applies the current state right away; if login is already
		// complete, onLoginComplete runs again on each resume.
		this.onProfileStateChanged(null, Profile.getState());
		
		if (this.displayDialog) {
			InteractiveGeoLocator geo = InteractiveGeoLocator.getInstance();
			
			// A new search is started instead of reshowing the old dialog, so its result produces
			// a fresh dialog.
			geo.startFindCurrentLocation(this, this, false);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		InteractiveGeoLocator geo = InteractiveGeoLocator.getInstance();
		// Dropping the result listener keeps location results from reaching a stopped activity.
		geo.removeResultListener();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(KEY_GEO_RESULT_DIALOG, this.displayDialog);
	}

	// ========================================================================
	// Interface Implementations
	// ========================================================================
	
	@Override
	public void onClick(View v) {
		
		if (v == this.loginButton) {
			Intent loginIntent = new Intent(this, LoginRegisterActivity.class);
			// The requested state is passed as the enum's name string under "KEY_STATE".
			loginIntent.putExtra("KEY_STATE", LoginRegisterActivity.LoginRegisterActivityState.LOGIN.toString());
			this.startActivityForResult(loginIntent, this.getResources().getInteger(R.integer.request_code_loginregister_from_welcome));
			
		} else if (v == this.registerButton) {
			Intent registerIntent = new Intent(this, LoginRegisterActivity.class);
			registerIntent.putExtra("KEY_STATE", LoginRegisterActivity.LoginRegisterActivityState.REGISTER.toString());
			this.startActivityForResult(registerIntent, this.getResources().getInteger(R.integer.request_code_loginregister_from_welcome));
			
		} else if (v == this.locateButton) {
			InteractiveGeoLocator geo = InteractiveGeoLocator.getInstance();
			geo.startFindCurrentLocation(this, this, false);
			
			Toast.makeText(this, R.string.location_manual_start, Toast.LENGTH_SHORT).show();
		}
		
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Position -1 means no row was chosen, so there is no area to read.
        if (position == -1) {
            return;
        }
    
        // The adapter's items are DeliveryArea objects, whose ZIP code is written back into the
        // box.
        DeliveryArea da = (DeliveryArea) parent.getAdapter().getItem(position);
        edittextSearch.setText(da.getZipcode());
        
        edittextSearch.clearListSelection();
        edittextSearch.dismissDropDown();
        edittextSearch.clearFocus();
        
        // Continues on the same path as a geolocation pick.
        this.geoLocatorResultAvailable(da);
    } 

    public void geoLocatorResultAvailable(DeliveryArea deliveryArea) {
        final Intent newStart = new Intent(this, StartActivity.class);
        newStart.setAction(Intent.ACTION_VIEW);
        newStart.putExtra("de.alrivel.android.activities.StartActivity.DeliveryArea", (Parcelable)deliveryArea);
        startActivity(newStart);
        
        // Finishing removes the welcome screen once StartActivity has been launched.
        setResult(RESULT_OK);
        finish();
    }
    
	@Override
	public void geoLocatorResult(final List<DeliveryArea> areas, final long time) {
		final InteractiveGeoLocator geo = InteractiveGeoLocator.getInstance();
		
		// a single match from a location younger than three minutes is taken directly
		if (time < 180000L && areas.size() == 1) {
		    geoLocatorResultAvailable(areas.get(0));
			Toast.makeText(this, R.string.location_single_match, Toast.LENGTH_SHORT).show();
		} else {
			// Otherwise the user chooses, e.g. two or more areas, or one area from a fix 200000 ms
			// old; which is used as an index into areas, so it relies on the dialog listing the
			// areas in that order.
			DialogInterface.OnClickListener selectLocationListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    geoLocatorResultAvailable(areas.get(which));
				}
			};
			
			// Refreshing starts a new search whose result comes back through geoLocatorResult
			// again.
			DialogInterface.OnClickListener refreshLocationListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					geo.startFindCurrentLocation(WelcomeActivity.this, WelcomeActivity.this, false);
				}
			};
			
			AlertDialog.Builder builder = DialogBuilderFactory.buildGeoLocatorResult(this, areas, time, selectLocationListener, refreshLocationListener);
			
			try {
				// The dialog is stored so onPause can tell whether it is showing; if showing
				// fails, the exception is swallowed and the field keeps its old value.
				this.dialog = DialogBuilderFactory.showCustomDialog(builder);
			} catch (Exception ex) {
			
			}
		}
	}

	@Override
	public void geoLocatorNoGps() {
		// This dialog is not stored, so onPause does not record it and it is not restored later.
		AlertDialog.Builder builder = DialogBuilderFactory.buildNoGpsDialog(this);
		
		try {
			DialogBuilderFactory.showCustomDialog(builder);
		} catch (Exception ex) {
		
		}
	}	

	private void onLoginComplete() {
		// Reached only on LOGIN_COMPLETED, so Profile.get is expected to return a profile here.
		List<Address> addressList = Profile.get().getAddressList();
		// check if the user has already added addresses, if yes pick the first of them and go the store list view
		
		Address address;
		// With at least one stored address, the first one is used and the choice menu is skipped.
		if (addressList != null && addressList.size() > 0) {
			address = addressList.get(0);
			
			final Intent newStart = new Intent(this, StartActivity.class);
			newStart.setAction(Intent.ACTION_VIEW);
			newStart.putExtra("de.alrivel.android.activities.StartActivity.Address", (Parcelable)address);
			startActivity(newStart);
			
			this.setResult(RESULT_OK);
			this.finish();
		} else {
			// Login and register are hidden because the user is already logged in.
			this.loginregisterlayout.setVisibility(View.GONE);
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the index into the item array built below: 0 searches by location,
					// 1 opens the ZIP entry, 2 creates an address.
					switch (which) {
						// Locate
						case 0:
							dialog.dismiss();
							
							InteractiveGeoLocator geo = InteractiveGeoLocator.getInstance();
							geo.startFindCurrentLocation(WelcomeActivity.this, WelcomeActivity.this, false);
						
							Toast.makeText(WelcomeActivity.this, R.string.location_manual_start, Toast.LENGTH_SHORT).show();
							break;
						// Postal Code
						case 1:
							dialog.dismiss();
							
							// Enable Keyboard
					        if (WelcomeActivity.this.customKeyboard == null) {
					        	Utils.showSoftKeyboard(WelcomeActivity.this.edittextSearch);
					        } else {
					        	WelcomeActivity.this.edittextSearch.requestFocus();
					        	WelcomeActivity.this.customKeyboard.showCustomKeyboard(WelcomeActivity.this.edittextSearch);
					        }
							
							
							break;
						case 2:
							dialog.dismiss();
							
							Intent loginIntent = new Intent(WelcomeActivity.this, LoginRegisterActivity.class);
							loginIntent.putExtra("KEY_STATE", LoginRegisterActivity.LoginRegisterActivityState.EDIT_ADDRESS.toString());
							// Address creation uses the same request code as login and register.
							WelcomeActivity.this.startActivityForResult(loginIntent, WelcomeActivity.this.getResources().getInteger(R.integer.request_code_loginregister_from_welcome));
							
							break;
					}
				}
			};
			
			try {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setItems(new CharSequence[] {
								"Lieferdienste in der Umgebung suchen", 
								"Lieferdienste Deiner Postleitzahl",
								"Lieferadresse erstellen"
							}, listener);
				
				DialogBuilderFactory.showCustomDialog(b);
			} catch (Exception ex) {
				// Failing to show the menu is only logged, leaving the user on the welcome screen
				// with login and register hidden.
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if (this.customKeyboard != null && this.customKeyboard.isCustomKeyboardVisible()) {
			// A visible custom keyboard is closed first and the press goes no further.
			this.customKeyboard.hideCustomKeyboard();
		} else {
			long millisTs = System.currentTimeMillis();
			// A second press within StartActivity.EXIT_INTERVAL ms of the first exits;
			// backPressedTs starts at 0, so the first press normally shows the toast and records
			// its time.
			if (this.backPressedTs + StartActivity.EXIT_INTERVAL > millisTs) {
				super.onBackPressed();
			} else {
				Toast.makeText(this, this.getResources().getString(R.string.exit_app_text), Toast.LENGTH_LONG).show();
				
				this.backPressedTs = millisTs;
			}
		}
	}	

	// ========================================================================
	// Public Methods
	// ========================================================================	

	@Override
	public void onProfileStateChanged(Profile.ProfileState oldState, Profile.ProfileState newState) {
		// Only a completed login is handled; the buttons become invisible but keep their layout
		// space.
		if (newState == Profile.ProfileState.LOGIN_COMPLETED) {
			this.loginButton.setVisibility(View.INVISIBLE);
			this.registerButton.setVisibility(View.INVISIBLE);
			
			this.onLoginComplete();
		}
		
	}
}
