/*
 * Hosts an image crop fragment and hands the chosen avatar region back to the launching screen.
 * onCreate inflates the crop layout through the overlay base class and shows the crop fragment
 * with the launching intent's extras. When the fragment reports a result through
 * returnAvatarBitmap, the URI and crop rectangle are packed into a result intent and the activity
 * finishes with RESULT_OK.
 */
package de.alrivel.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.alrivel.R;

import eu.janmuller.android.simplecropimage.CropImageFragment;

public class PhotoCropActivity extends PizzaOverlayActivity implements CropImageFragment.OnAvatarPassedListener {
	
	/**
	 * The caller must read the result with these exact key strings, prefix included.
	 */
	private static final String AVATAR_LEFT_POINT 	= "UserProfileSettingsFragment.Point.left";
	private static final String AVATAR_TOP_POINT 	= "UserProfileSettingsFragment.Point.top";
	private static final String AVATAR_WIDTH 		= "UserProfileSettingsFragment.Point.width";
	private static final String AVATAR_HEIGHT 		= "UserProfileSettingsFragment.Point.height";
	private static final String AVATAR_URI 			= "UserProfileSettingsFragment.AvatarUri";
	
	/**
	 * Only LOGIN is used here, as the tag string for the crop fragment.
	 */
	public enum LoginRegisterActivityState {
		LOGIN,
		REGISTER,
		FORGOT_PASSWORD,
		EDIT_ADDRESS,
		SHOW_AGB
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The two-argument form is required because the one-argument onCreate of the overlay base
    	// throws.
    	super.onCreate(savedInstanceState, R.layout.crop_image);
    	
    	if(getIntent() != null) {
	    	Intent intent = getIntent();
	    	Bundle extras = intent.getExtras();
	    	
	    	/** The Crop Fragement */
    		switchToFragment(LoginRegisterActivityState.LOGIN.toString(), CropImageFragment.class, extras, false);
    	}
    }

	/**
	 * Finishes with RESULT_OK but no data intent, so the caller gets no crop values this way.
	 */
	public void close() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void returnAvatarBitmap(Uri avatarUri, int width, int height, int left, int top) {
		Intent output = new Intent();
		output.putExtra(AVATAR_URI, avatarUri);
		output.putExtra(AVATAR_WIDTH, width);
		output.putExtra(AVATAR_HEIGHT, height);
		output.putExtra(AVATAR_LEFT_POINT, left);
		output.putExtra(AVATAR_TOP_POINT, top);
		setResult(RESULT_OK, output);
        finish();	
	}
}
