/*
 * Shows a shop's details in three swipeable tabs (info, ratings, recommendations) after fetching
 * them from the network. onCreate requires a Shop in the intent, builds the pager and tab
 * indicator, and then loadData requests the store details. On success the parsed ShopDetails goes
 * into a static field and is passed, with the shop, to whichever tab fragments the pager adapter
 * has already created. shop, shopDetails and tabPosition are static, so the static getters return
 * the latest values, and all three are also written to the saved instance state.
 */
package de.alrivel.android.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

import de.alrivel.R;
import de.alrivel.android.fragments.ArgumentFragment;
import de.alrivel.android.fragments.StoreListShopInfoInfoFragment;
import de.alrivel.android.fragments.StoreListShopInfoRatingsFragment;
import de.alrivel.android.fragments.StoreListShopInfoRecommendationsFragment;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.Shop;
import de.alrivel.entity.ShopDetails;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreListShopInfoActivity extends PizzaOverlayActivity
{
	public final static String INTENT_EXTRA_SHOPDETAILS = "de.alrivel.android.StorlistShopInfoActivity.ShopDetails";
	public final static String INTENT_EXTRA_SHOP = "de.alrivel.android.StoreListShopInfoActivity.Shop";
	
	/**
	 * Static, so it is shared by every instance of this activity; each onCreate that has a shop
	 * overwrites it.
	 */
	private static Shop shop;
	private static ShopDetails shopDetails;

	private TabPageIndicator viewPageIndicator;
	private ViewPager viewPager;
	private View loadingScreen;
	private StoreListShopInfoInfoFragment rif;
	private StoreListShopInfoRatingsFragment raf;
	private StoreListShopInfoRecommendationsFragment ref;
	/**
	 * Starts at -1 until a tab is selected or a saved state restores it; a restore without the key
	 * gives 0.
	 */
	private static int tabPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.storelist_shopinfo);
		
		if (savedInstanceState != null)
		{
			tabPosition = savedInstanceState.getInt("tabPosition", 0);
			shop = savedInstanceState.getParcelable(INTENT_EXTRA_SHOP);
			shopDetails = savedInstanceState.getParcelable(INTENT_EXTRA_SHOPDETAILS);
		}
		
		// Load shop from intent
		shop = getIntent().getParcelableExtra(INTENT_EXTRA_SHOP);
				
		// Without a shop nothing can be requested, so the activity ends with RESULT_CANCELED and
		// the pager is never built.
		if (shop == null)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
			// The network manager is created with this activity before loadData calls getInstance.
			NetworkManager.createInstance(this);

			
			loadingScreen = findViewById(R.id.shopinfo_loading);
			
			if (loadingScreen != null)
			{ 
				// Shown until the details arrive or the request fails.
				loadingScreen.setVisibility(View.VISIBLE);				
			}
						
			viewPager = (ViewPager) findViewById(R.id.shopinfo_viewpager);
			// With three pages, a limit of 3 keeps every tab fragment alive once it is created, so
			// the fragment fields keep pointing at live fragments.
			viewPager.setOffscreenPageLimit(3);
			if (viewPager != null)
			{
				viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager())
				{
					// Indexed by tab position in finishUpdate; its length must match getCount.
					final int[] tabcolors = {R.color.shopinfo_tab_info, R.color.shopinfo_tab_ratings, R.color.shopinfo_tab_recommendations};
					@Override
					public int getCount()
					{
						return 3;
					}
					
					@Override
					public CharSequence getPageTitle(int position)
					{
						switch(position)
						{
							case 0:
								return "INFO";
							case 1:
								// Screens narrower than 360 dp get the shorter singular labels.
								return Utils.getScreenWidthInDp() >= 360 ? "BEWERTUNGEN" : "BEWERTUNG";
							case 2:
								return Utils.getScreenWidthInDp() >= 360 ? "EMPFEHLUNGEN" : "EMPFEHLUNG";
							default:
								return "";
						}
					}
					
					@Override
					public Fragment getItem(int position)
					{
						// Each created fragment is also stored in a field so setDataForFragments
						// can give it the loaded data. A position outside 0 to 2 returns null.
						ArgumentFragment fragment = null;
						switch (position)
						{
							case 0:
								rif = new StoreListShopInfoInfoFragment();
								fragment = rif;
								break;
							case 1:
								raf = new StoreListShopInfoRatingsFragment();
								fragment = raf;
								break;
							case 2:
								ref = new StoreListShopInfoRecommendationsFragment();
								fragment = ref;
								break;
						}						
						
						return fragment;					
					}
					
					// Restyles every indicator tab after each pager update. At 590 dp or wider the
					// tabs share the row equally with weight 0.33; otherwise they get the other
					// layout params. Each tab also gets a 45 dp height and the tab indicator
					// drawable, tinted with its own colour from tabcolors.
					@Override
					public void finishUpdate(ViewGroup container)
					{
						super.finishUpdate(container);
						// Relies on the indicator's first child being the LinearLayout that holds
						// the tab TextViews.
						LinearLayout ll = (LinearLayout) viewPageIndicator.getChildAt(0);
						for (int i = 0; i < ll.getChildCount(); i++)
						{
							TextView tab = (TextView) ll.getChildAt(i);
							LinearLayout.LayoutParams params;
							if (Utils.getScreenWidthInDp() >= 590)
							{
								params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.33f);
							}
							else
							{
								params = new LinearLayout.LayoutParams(-3, LinearLayout.LayoutParams.WRAP_CONTENT);
							}
							
							params.setMargins(0, 0, 0, 0);
							tab.setLayoutParams(params);
							tab.setHeight(Utils.dp(45));
							tab.setPadding(35, 20, 35, 20);
							
							Drawable d = getResources().getDrawable(R.drawable.custom_tab_indicator);
							
							int color = getResources().getColor(tabcolors[i]);
							// SRC_ATOP tints only the drawable's opaque pixels, so its shape is
							// kept while its colour changes.
							d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
							tab.setBackgroundDrawable(d);
							tab.setPadding(Utils.dp(15), Utils.dp(10), Utils.dp(15), Utils.dp(10));
						}
						
					}
				});

				
				viewPageIndicator = (TabPageIndicator) findViewById(R.id.shopinfo_viewpagerindicator);
				if (viewPageIndicator != null) {
					viewPageIndicator.setViewPager(viewPager);
					viewPageIndicator.notifyDataSetChanged();
					viewPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
					{
						
						@Override
						public void onPageSelected(int position)
						{
							// Only the selected index is recorded; the scroll callbacks are left
							// empty.
							savePosition(position);
						}
						
						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
						{
						}
						
						@Override
						public void onPageScrollStateChanged(int state)
						{
						}
					});
				}	
			}
		
			
			loadData();
		}
		
	}
	
	protected void savePosition(int position)
	{
		tabPosition = position;
	}

	/**
	 * Returns the details from the last successful load by any instance, or whatever a restore put
	 * there; before either of these it returns null.
	 */
	public static ShopDetails getShopDetails()
	{
		return shopDetails;
	}

	public static Shop getShop()
	{
		return shop;
	}
	
	@Override
	protected void onSaveInstanceState (final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// onCreate reads these three keys back from the bundle on recreation.
		outState.putInt("tabPosition", tabPosition);
		outState.putParcelable(INTENT_EXTRA_SHOP, shop);
		outState.putParcelable(INTENT_EXTRA_SHOPDETAILS, shopDetails);
	}
	
	
	public String getStoreDisplayName()
	{
		return shop.getDisplayName();
	}
	
	private void loadData()
	{
		NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest()
		{
			@Override
			public String getRequestDestination()
			{
				// Ratings and recommendations are each limited to 50 entries.
				return "details/store?store_did=" + shop.getDid() + "&rating_limit=50&recommendation_limit=50";
			}

			@Override
			public CachingStrategy cachingStrategy()
			{
				// Not cached, so each opening fetches the details again.
				return CachingStrategy.NONE;
			}
			
			@Override
			public void requestFailed(Exception reason)
			{
				DialogBuilderFactory.showNoNetworkDialog(StoreListShopInfoActivity.this);
				loadingScreen.setVisibility(View.GONE);
			}
			
			// A response without a "store" key is ignored and the loading screen stays visible.
			// Malformed JSON is routed to requestFailed, which shows the no-network dialog and
			// hides the loading screen.
			@Override
			public void plainTextRequestCompleted(String data)
			{
				try
				{
					
					JSONObject obj = new JSONObject(data);
					
						if (obj.has("store"))
						{
							shopDetails = new ShopDetails(obj.getJSONObject("store"));
							setDataForFragments(shopDetails, shop);
							loadingScreen.setVisibility(View.GONE);
						}
					
					
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					requestFailed(e);
				}
			}
		});
	}


	/**
	 * Only fragments the pager has already created get arguments. One Bundle object is reused for
	 * all of them, so when the info fragment exists, the ratings and recommendations fragments
	 * also see the shop in their bundle.
	 */
	protected void setDataForFragments(ShopDetails shopDetails, Shop shop)
	{
		Bundle bundle = new Bundle();
		if (rif != null) {
			bundle.putParcelable("shop", shop);
			bundle.putParcelable("shopDetails", shopDetails);
			rif.setArguments(bundle);
		}
		if (ref != null)
		{
			bundle.putParcelable("shopDetails", shopDetails);
			ref.setArguments(bundle);
		}
		if (raf != null)
		{
			bundle.putParcelable("shopDetails", shopDetails);
			raf.setArguments(bundle);
		}
		
	}
}
