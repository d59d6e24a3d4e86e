package de.alrivel.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import de.alrivel.R;

public class PizzaOverlayActivity extends PizzaBaseActivity {

	public static final String EXTRA_USE_OVERLAY_MODE = "EXTRA_USE_OVERLAY_MODE";
	public static final String EXTRA_HIDE_OVERLAY_BACKGROUND = "EXTRA_HIDE_OVERLAY_BACKGROUND";

	/** if true the sub view will be animated into the view */
	protected Boolean is_overlayed;
	
	/** the fading backgroup for the sub view */
	protected ViewGroup overlayBackground;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Subclasses must call the two-argument onCreate, which supplies the layout. The plain one
		// always throws.
		throw new UnsupportedOperationException("You must call super.onCreate(Bundle savedInstanceState, int layoutId) when using PizzaOverlayActivity.");
	}

	protected void onCreate(Bundle savedInstanceState, int layoutId) {
		// Calls PizzaBaseActivity's onCreate(Bundle) directly, bypassing the throwing override
		// above.
		super.onCreate(savedInstanceState);
		
		// layouts
		setContentView(layoutId);
		
		// overlay background
		overlayBackground = (ViewGroup) findViewById(R.id.overlay_background);
		
		Intent intent = getIntent();
		// Overlay mode defaults to true, and the extra overrides it only when present.
		setOverlayMode(true); // default
		
		if (intent != null && intent.hasExtra(EXTRA_USE_OVERLAY_MODE)) {
			setOverlayMode(intent.getBooleanExtra(EXTRA_USE_OVERLAY_MODE, false));
		}
		
		if (overlayBackground != null) {
			// Registering a listener makes the background clickable, so taps on it are consumed
			// rather than passed through.
			overlayBackground.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (v == overlayBackground && isInOverlayMode()) {
						// background was clicked 
					}
				}
			});
		}
		
		if (intent != null && intent.hasExtra(EXTRA_HIDE_OVERLAY_BACKGROUND)) {
			hideOverlayBackground(intent.getBooleanExtra(EXTRA_HIDE_OVERLAY_BACKGROUND, false));
		}
	}
	
	/**
	 * will be called when the activity is canceled
	 */
	protected void onCancel() {
		// do nothing
	}
	
	/**
	 * returns if the activity is in an overlay mode
	 * @return
	 */
	public boolean isInOverlayMode() {
		// Unboxes is_overlayed. It is non-null only after onCreate has set it.
		return is_overlayed;
	}
	
	/**
	 * Set if the activity is in an overlay mode
	 * @param overlayed boolean
	 */
	public void setOverlayMode(Boolean overlayed){
		is_overlayed = overlayed;
	}
	
	/**
	 * Add overlay transitions after starting the activity
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if (isInOverlayMode()) {
			// The fade transition is applied both on start and on pause.
			overridePendingTransition(R.anim.view_transition_fade_in, R.anim.view_transition_fade_out);
		}
	}

	/**
	 * Add overlay transitions after activity focus ends
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (isInOverlayMode()) {
			overridePendingTransition(R.anim.view_transition_fade_in, R.anim.view_transition_fade_out);
		}
	}
	
	/**
	 * Makes the overlay background transparent or restores its fade out color
	 * @param hide
	 */
	public void hideOverlayBackground(boolean hide) {
		if (overlayBackground != null) {			
			if (hide) {
				// Set background color totally transparent
				overlayBackground.setBackgroundColor(getResources().getColor(R.color.transparent));;
			} else {
				// Set background color for fade out effect back
				overlayBackground.setBackgroundColor(getResources().getColor(R.color.black_fadeout));
			}
		}
	}
}
