/*
 * Shows one enlarged image, looked up by a hash passed in the launching intent. onCreate inflates
 * the zoom layout through the overlay base, sets up the network manager, then asks the bitmap
 * cache to load that hash, with a completion callback bound to the image view.
 */
package de.alrivel.android.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.ImageView;

import de.alrivel.R;
import de.alrivel.networking.BitmapCache;
import de.alrivel.networking.BitmapRequestCompleted;
import de.alrivel.networking.NetworkManager;

/**
 * image activity
 *
 */
@SuppressLint("Registered")
public class ShopListImageViewActivity extends PizzaOverlayActivity {

	/**
	 * intent extra keys
	 */
	public static final String INTENT_EXTRA_HASH = "de.alrivel.android.ShopList.ImageHash";
	
	/** the transmitted hash */
	private String imageHash;
	
	/** The bitmap view */
	private ImageView image;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.shopitem_listview_zoom);
		
		// get the extra values
		imageHash = getIntent().getStringExtra(INTENT_EXTRA_HASH);
		
		// init image view
		image = (ImageView)findViewById(R.id.shopitem_listView_row_zoom_image);
		NetworkManager.createInstance(this);
		// If the intent lacks the hash extra, imageHash is null and is passed on unchanged.
		BitmapCache.getInstance().loadBitmapFromHash( imageHash, new BitmapRequestCompleted(image));
	}
}
