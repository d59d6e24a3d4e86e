/*
 * Runs one shop's screen. It reads a Shop parcel from the launching intent, then either reuses the
 * Core kept across a configuration change or creates a new one and starts it with shop data
 * fetched by the shop hash. It feeds the core's results into the navigation, detail and info
 * fragments. CoreDelegateImpl receives the core's callbacks (init, cart and cart-option changes,
 * selection and delivery-area requests) and turns them into view updates or child activities,
 * whose results onActivityResult feeds back into the core. The fields shop, core, shopConfig and
 * shopResources are shared by all these paths; shopConfig and shopResources are filled only by
 * core init or by retained data. The static enterShop methods start this screen and write the
 * intent extras that onCreate reads.
 */
package de.alrivel.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBarSherlockDrawerToggle;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.alrivel.R;
import de.alrivel.android.CustomApplication;
import de.alrivel.android.fragments.ShopGroupDetailFragment;
import de.alrivel.android.fragments.ShopGroupNavigationFragment;
import de.alrivel.android.fragments.ShopInfoFragment;
import de.alrivel.android.utils.DeviceInformation;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.SessionSafe;
import de.alrivel.android.utils.Utils;
import de.alrivel.android.views.ShopListView;
import de.alrivel.entity.Cart;
import de.alrivel.entity.CartItem;
import de.alrivel.entity.CartOptions;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.OrderValue;
import de.alrivel.entity.Profile;
import de.alrivel.entity.Recommendation;
import de.alrivel.entity.Selection;
import de.alrivel.entity.Shop;
import de.alrivel.entity.ShopConfig;
import de.alrivel.entity.ShopItem;
import de.alrivel.networking.BitmapCache;
import de.alrivel.networking.BitmapRequestCompleted;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;
import de.alrivel.shop.Core;
import de.alrivel.shop.CoreAdapter;
import de.alrivel.shop.CoreDelegate;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ShopActivity extends PizzaBaseFragmentActivity implements ShopGroupNavigationFragment.ShopGroupNavigationDelegate, ShopGroupDetailFragment.ShopGroupDetailDelegate,
		ShopListView.ShopListViewDelegate, View.OnClickListener, Profile.ProfileStateListener {
	
	/**
	 * Intent extra keys. enterShopNoCheck writes them; onCreate and chooseDeliveryAreaForShop read
	 * them back.
	 */
	private static final String INTENT_EXTRA_SHOP = "de.alrivel.android.activities.ShopActivity.Shop";
	private static final String INTENT_EXTRA_SHOP_LOGO = "de.alrivel.android.activities.ShopActivity.ShopLogo";
	private static final String INTENT_EXTRA_DELIVERY_AREA = "de.alrivel.android.activities.ShopActivity.DeliveryArea";
	private static final String INTENT_EXTRA_RECOMMENDATION = "de.alrivel.android.activities.ShopActivity.Recommendation";
	
	/**
	 * Carried across a configuration change by onRetainCustomNonConfigurationInstance. onCreate
	 * uses it only when shophash equals the current shop's hash and config is non-null.
	 */
	private static class ActivityRetainData {
		public CoreDelegateImpl coredelegate;
		public String shophash;
		public Map<String, String> resources;
		public ShopConfig config;
	}
	
	private Shop shop;
	private ShopConfig shopConfig;
	private Map<String, String> shopResources;
	
	private View cartInfo;
	private MenuItem menuItemCart;
	private View loadingLayout;
	
	private Core core;
	private CoreDelegateImpl coreDelegate;
	private ShopGroupNavigationFragment groupNavigationFragment;
	private ShopGroupDetailFragment groupDetailFragment;
	private ShopInfoFragment shopInfoFragment;
	/**
	 * Set when MealOptionSelectorActivity is started and cleared when its result arrives, so the
	 * core cannot open a second selector on top of a running one. It is kept in the saved state.
	 */
	private boolean mealOptionActivityOpen;
	/**
	 * True on a fresh start, so the navigation drawer opens. After a restore it holds the saved
	 * drawer state and is applied through setNavigationHidden.
	 */
	private boolean navigationMenuOpen;
	/**
	 * Skey of the page last shown. reloadAfterCoreInit opens it instead of the config's opening
	 * page. It is reset to null whenever a new core is created.
	 */
	private String lastViewedPage;
	
	/**
	 * Pending recommendation taken from the intent or the saved state. It is offered once the
	 * first group is displayed and cleared when the user answers that dialog.
	 */
	private Recommendation selectedRecommendation;
	
	private DrawerLayout drawerLayout;
	private ActionBarSherlockDrawerToggle drawerToggle;
	/**
	 * Used by showShopImprint only when the layout has no shop_drawer.
	 */
	private DrawerLayout shopInfoDrawer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.shop);
		
		forceOverflowActionItemOnDevicesWithMenuButton();
		
		// A parcel that fails to unpack is treated like a missing shop.
		if(getIntent().hasExtra(INTENT_EXTRA_SHOP)) {
			try {
				shop = getIntent().getParcelableExtra(INTENT_EXTRA_SHOP);
			} catch(Exception ignored) {
				shop = null;
			}
		}
		// Without a shop nothing else can run, so the caller gets RESULT_CANCELED.
		if(shop == null) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			// getBoolean returns false for a missing key, so a saved state written without a
			// drawer restores navigationMenuOpen as false.
			if(savedInstanceState != null) {
				lastViewedPage = savedInstanceState.getString(STATE_LAST_VIEWED_PAGE);
				navigationMenuOpen = savedInstanceState.getBoolean(STATE_NAVIGATION_MENU_OPEN);
				mealOptionActivityOpen = savedInstanceState.getBoolean(STATE_MEAL_OPTION_ACTIVITY_OPEN, false);
				selectedRecommendation = savedInstanceState.getParcelable(STATE_SELECTED_RECOMMENDATION);
			} else {				
				lastViewedPage = null;
				navigationMenuOpen = true;
				mealOptionActivityOpen = false;
				selectedRecommendation = null;
			}
			
			shopInfoDrawer = (DrawerLayout)findViewById(R.id.shop_shopinfo_drawer);
			drawerLayout = (DrawerLayout) findViewById(R.id.shop_drawer);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// Some layouts have no shop_drawer, so every later use of drawerLayout or drawerToggle
			// first checks for null.
			if (drawerLayout != null) {
				drawerToggle = new ActionBarSherlockDrawerToggle(this, drawerLayout, R.drawable.ic_drawer_shop, R.string.drawer_open, R.string.drawer_close);
				drawerToggle.setDrawerIndicatorEnabled(true);
				// Forwards every drawer event to the toggle so the action bar indicator follows
				// the drawer.
				drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener(){
					@Override
					public void onDrawerSlide(View drawerView, float slideOffset) {
						drawerToggle.onDrawerSlide(drawerView, slideOffset);
					}
					@Override
					public void onDrawerOpened(View drawerView) {
						drawerToggle.onDrawerOpened(drawerView);
					}
					@Override
					public void onDrawerClosed(View drawerView) {
						drawerToggle.onDrawerClosed(drawerView);
					}
					@Override
					public void onDrawerStateChanged(int newState) {
						drawerToggle.onDrawerStateChanged(newState);
					}
				});
			}
			cartInfo = findViewById(R.id.shop_cartinfocontainer);
			if(cartInfo != null) {
				cartInfo.setOnClickListener(this);
				// Shows zero count, sum and minimum order until the core reports a cart.
				updateCartInfoView(null);
			}
			// After a configuration change the core singleton is still alive. It is reused only
			// for the same shop hash with a known config.
			Object lastInstance = getLastCustomNonConfigurationInstance();
			if(lastInstance != null && (lastInstance instanceof ActivityRetainData)) {
				ActivityRetainData data = (ActivityRetainData) lastInstance;
				if(data.shophash != null && data.shophash.equals(shop.getShopHash()) 
						&& data.config != null) {
					core = CoreAdapter.getInstance();
					if(core != null) {
						// A fresh delegate bound to this instance replaces the old one, whose
						// outer activity is destroyed. The chosen alternative is copied over so an
						// add in progress keeps it.
						core.addCoreListener(coreDelegate = new CoreDelegateImpl());
						shopResources = data.resources;
						shopConfig = data.config;
						if(data.coredelegate != null) {
							coreDelegate.selectedAlternative = data.coredelegate.selectedAlternative;
							core.removeCoreListener(data.coredelegate);
						}
						// The navigation is rebuilt, then the core's current cart options and cart
						// are replayed, because the core will not send those events again.
						reloadAfterCoreInit();
						if(core.getCoreCartOptions() != null) {
							coreDelegate.didChangeCartOptions(core.getCoreCartOptions());
						}
						if(core.getCoreCart() != null) {
							coreDelegate.didChangeCart(core.getCoreCart());
						}
					}
				}
			}
			// Reached on a first start, on a shop hash mismatch, or when CoreAdapter has no
			// current instance. In each case a new core is created.
			if(core == null) {
				lastViewedPage = null;
				core = CoreAdapter.createNewCurrentInstance(this, coreDelegate = new CoreDelegateImpl());
				// With no hash there is nothing to fetch, so the failure dialog is shown. Its
				// button finishes the activity.
				if(shop.getShopHash() == null) {
					coreDelegate.didFailInitCore(getString(R.string.shopdata_fail_retry));
				} else {
					displayLoadingScreen(shop.getDisplayName());
					// Shop data is requested by hash with disk-only caching. On success the text
					// goes to core.initCore, and the core then reports back through coreDelegate.
					// On failure the retry message is shown.
					NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest() {
						
						@Override
						public String getRequestHash() {
							return shop.getShopHash();
						}
						
						@Override
						public void requestFailed(final Exception reason) {
							reason.printStackTrace();
							coreDelegate.didFailInitCore(getString(R.string.shopdata_fail_retry));
						}
						
						@Override
						public void plainTextRequestCompleted(String data) {
							core.initCore(data, DeviceInformation.getInstance(), null);
						}
						
						@Override
						public NetworkRequest.CachingStrategy cachingStrategy() {
							return NetworkRequest.CachingStrategy.DISK_ONLY;
						}
					});
				}
				// Read only when a new core is created. After a restore the saved
				// selectedRecommendation is used instead.
				if(getIntent().hasExtra(INTENT_EXTRA_RECOMMENDATION)) {
					selectedRecommendation = getIntent().getParcelableExtra(INTENT_EXTRA_RECOMMENDATION);
				}
			}
			getSupportActionBar().setIcon(R.drawable.actionbar_icon);
			final int iconSizeInPx = Utils.dp(32);
			// Logo bytes from the intent, PNG-encoded by enterShopNoCheck, take precedence over a
			// network load. If decoding fails the default icon stays.
			if(getIntent().hasExtra(INTENT_EXTRA_SHOP_LOGO)) {
				try {
					byte[] data = getIntent().getByteArrayExtra(INTENT_EXTRA_SHOP_LOGO);
					Bitmap bitmap = Utils.createScaledBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), iconSizeInPx, iconSizeInPx, false);
					getSupportActionBar().setIcon(new BitmapDrawable(getResources(), bitmap));
				} catch(Exception ignored) {
					
				}
			} else if(shop.getShopLogoHash() != null) {
				String logoHash = shop.getShopLogoHash();
				// Small icons ask for the smaller logo file. For example, with iconSizeInPx 64 the
				// hash ending "/200.jpg" becomes "/84.jpg"; with 96 it is left unchanged.
				if(iconSizeInPx <= 84) {
					logoHash = logoHash.replace("/200.jpg", "/84.jpg");
				}
				BitmapCache.getInstance().loadBitmapFromHash(logoHash, new BitmapRequestCompleted(){
					@Override
					public void requestCompleted(NetworkRequest request, Bitmap bitmap) {
						super.requestCompleted(request, bitmap);
						if(bitmap != null) {
							Bitmap scaledBitmap = Utils.createScaledBitmap(bitmap, iconSizeInPx, iconSizeInPx, false);
							getSupportActionBar().setIcon(new BitmapDrawable(getResources(), scaledBitmap));
						}
					}
				});
			}
			if(shop.getColor(ShopConfig.ColorType.ShopTint_Background) != null) {
				groupNavigationFragment.setShopBgColor(shop.getColor(ShopConfig.ColorType.ShopTint_Background));
			}
			// Removed again in onDestroy and in onBackPressed.
			Profile.addProfileStateListener(this);
		}
		
	}
	
	/**
	 * Uses reflection to set ViewConfiguration's cached sHasPermanentMenuKey to false, so
	 * hasPermanentMenuKey reports false on devices with a menu key. If the field is missing or not
	 * writable, the exception is ignored and the default behaviour stays.
	 */
	private void forceOverflowActionItemOnDevicesWithMenuButton() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch(Exception ignored) {}
	}
	
	/**
	 * Keeps a reference to each fragment as it attaches. The navigation fragment also gets this
	 * activity as its delegate, so its navigation events reach didNavigateToGroup and
	 * didNavigateToPage.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if(fragment instanceof ShopGroupNavigationFragment) {
			groupNavigationFragment = (ShopGroupNavigationFragment)fragment;
			groupNavigationFragment.setDelegate(this);
		} else if(fragment instanceof ShopGroupDetailFragment) {
			groupDetailFragment = (ShopGroupDetailFragment)fragment;
		} else if (fragment instanceof ShopInfoFragment) {
			shopInfoFragment = (ShopInfoFragment)fragment;
		}
	}
	
	private static final String STATE_LAST_VIEWED_PAGE = "lastViewedPage";
	private static final String STATE_NAVIGATION_MENU_OPEN = "menuOpen";
	private static final String STATE_MEAL_OPTION_ACTIVITY_OPEN = "mealOptionActivityOpen";
	private static final String STATE_SELECTED_RECOMMENDATION = "selectedRecommendation";
	/**
	 * Saves the page, the selector flag and the pending recommendation. The drawer state is
	 * written only when a drawer exists.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(STATE_LAST_VIEWED_PAGE, lastViewedPage);
		outState.putBoolean(STATE_MEAL_OPTION_ACTIVITY_OPEN, mealOptionActivityOpen);
		outState.putParcelable(STATE_SELECTED_RECOMMENDATION, selectedRecommendation);
		if (drawerLayout != null) {
			View v = drawerLayout.findViewById(R.id.shop_groupnavigation);
			outState.putBoolean(STATE_NAVIGATION_MENU_OPEN, drawerLayout.isDrawerOpen(v));
		}
	}
	
	/**
	 * Passes the live delegate, shop hash, resources and config to the next instance; onCreate
	 * decides whether to use them.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		ActivityRetainData data = new ActivityRetainData();
		data.coredelegate = coreDelegate;
		data.shophash = shop.getShopHash();
		data.resources = shopResources;
		data.config = shopConfig;
		return data;
	}

	@Override
	public void onClick(View v) {
		if(v == cartInfo) {
			showShoppingCart();
		}
	}
	
	@Override
	public void didNavigateToPage(String sKey) {
		lastViewedPage = sKey;
	}

	/**
	 * Works only when group is a different object from fromGroup. It loads the group and builds a
	 * list: the group first, then each child that has a sub page. The group itself is dropped when
	 * it has no article children. For example, children A (sub page), B and C (articles) give
	 * [group, A], while sub pages A and D only give [A, D]. Each entry is then resolved and handed
	 * to the detail fragment. The drawers close in every case.
	 */
	@Override
	public void didNavigateToGroup(final ShopItem group, final ShopItem fromGroup, final String openingSkey) {
		if(group != fromGroup) {
			core.getShopItems(group, new Core.AsyncResult<ShopItem>() {
				@Override
				public void onResult(final ShopItem shopItems) {
					final List<ShopItem> subnavigation = new ArrayList<ShopItem>();
					subnavigation.add(shopItems);
					int articles = 0;
					for(ShopItem child : shopItems.getChildren()) {
						if(child.hasSubPage()) {
							subnavigation.add(child);		
						} else {
							++articles;
						}
					}
					if(articles == 0) subnavigation.remove(shopItems);
					// The one-argument getShopItems returns its result directly, so the entries
					// are resolved off the UI thread, and the fragment is updated in
					// onPostExecute.
					new AsyncTask<List<ShopItem>, Void, List<ShopItem>>() {
						
						@Override
						protected List<ShopItem> doInBackground(final List<ShopItem>... params) {
							List<ShopItem> resolved = new ArrayList<ShopItem>();
							for(ShopItem child : params[0]) {
								resolved.add(core.getShopItems(child));
							}
							return resolved;
						}
						
						@Override
						protected void onPostExecute(final List<ShopItem> result) {
							// Any exception while filling the detail fragment is printed and
							// swallowed, leaving the previous page on screen.
							try {
								lastViewedPage = group.getSkey();
								groupDetailFragment.setDetailGroup(group, result, shopConfig, ShopActivity.this, ShopActivity.this, openingSkey);
								// A visible loading overlay marks the first page shown after init.
								// Only then are the drawer state applied, the recommendation
								// offered and the overlay hidden.
								if(loadingLayout != null && loadingLayout.getVisibility() != View.GONE) {
									setNavigationHidden(!navigationMenuOpen);
									onPostCoreAndShopInitialized();
									// Hiding is posted, so it runs after this callback has
									// returned.
									loadingLayout.post(new Runnable() {
										public void run() {
											loadingLayout.setVisibility(View.GONE);
										}
									});
								}
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}
						
					}.execute(subnavigation);
					
				}
			});
		}
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
	}
	
	/**
	 * Looks up the recommended item by cid. Exactly one child gives an "add" dialog that goes
	 * through didSelectShopItem, so variants still reach the chooser. Zero or several children
	 * give an "unavailable" notice and clear the recommendation at once.
	 */
	private void onPostCoreAndShopInitialized() {
		if(selectedRecommendation != null) {
			core.getShopItemsByCid(selectedRecommendation.getCid(), new Core.AsyncResult<ShopItem>() {
				@Override
				public void onResult(ShopItem item) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ShopActivity.this);
					builder.setTitle(selectedRecommendation.getRecommendationTitle());
					if(item != null && item.getChildren() != null && item.getChildren().size() == 1) {
						final ShopItem article = item.getChildren().get(0);
						builder.setMessage(R.string.add_meal_to_cart);
						builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								didSelectShopItem(article);
								selectedRecommendation = null;
							}
						});
						builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedRecommendation = null;
							}
						});
					} else {
						builder.setMessage(R.string.meal_unavailable);
						builder.setPositiveButton(android.R.string.ok, null);
						selectedRecommendation = null;
					}
					DialogBuilderFactory.showCustomDialog(builder);
				}
			});
		}
	}
	
	/**
	 * Tints the action bar with the shop's colors, using white text and a black background when a
	 * color is missing. The title color uses only the low 24 bits, so foreground 0xff336699
	 * becomes "#336699". Menu icons are drawn at alpha 200 of 255.
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = true;
		ActionBar ab = getSupportActionBar();
		if(ab == null) {
			handled = false;
		} else {
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			Integer fg = shop.getColor(ShopConfig.ColorType.ShopTint_Foreground);
			if(fg == null) fg = 0xffffffff;
			ab.setTitle(Html.fromHtml("<font color=\"#"+String.format("%06X", fg & 0xFFFFFF)+"\">" + shop.getDisplayName() + "</font>"));
			
			Integer bg = shop.getColor(ShopConfig.ColorType.ShopTint_Background);
			if(bg == null) bg = 0xff000000;
			ab.setBackgroundDrawable(new ColorDrawable(bg.intValue()));
			getSupportMenuInflater().inflate(R.menu.shop_menu, menu);
			menuItemCart = menu.findItem(R.id.menu_item_shoppingcart);
			if(menuItemCart != null) {
				menuItemCart.getIcon().setAlpha(200);
			}
			MenuItem menuItemInfo = menu.findItem(R.id.menu_item_shopinfo);
			if(menuItemInfo != null) {
				menuItemInfo.getIcon().setAlpha(200);
			}
			MenuItem menuItemLogin = menu.findItem(R.id.menu_item_login);
			if(menuItemLogin != null) {
				menuItemLogin.getIcon().setAlpha(200);
			}
		}
		return handled;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The login item is hidden whenever the "schain" system property is non-empty. Otherwise
		// it shows only while logged out. onProfileStateChanged rebuilds the menu so this follows
		// login changes.
		if (!System.getProperty("schain").equals("")) {
			menu.findItem(R.id.menu_item_login).setVisible(false);
		} else {
			menu.findItem(R.id.menu_item_login).setVisible(Profile.getState() == Profile.ProfileState.LOGGED_OUT);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On a restore the saved drawer state is applied once the views are set up. syncState aligns
	 * the toggle indicator with the drawer.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(savedInstanceState != null) {
			setNavigationHidden(!navigationMenuOpen);
		}
		if (drawerLayout != null) {
			drawerToggle.syncState();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerLayout != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}
	
	/**
	 * Does nothing when there is no drawer layout or it lacks the navigation view.
	 */
	private void setNavigationHidden(final boolean hidden) {
		if (drawerLayout != null) {
			View v = drawerLayout.findViewById(R.id.shop_groupnavigation);
			if (v != null) {
				if (hidden) {
					drawerLayout.closeDrawer(v);
				} else {
					drawerLayout.openDrawer(v);
				}
			}
		}
	}
	
	/**
	 * Routes menu selections through onOptionsItemSelected, so one handler serves both.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return onOptionsItemSelected(item);
	}
	
	/**
	 * While the loading overlay is visible every item is swallowed and reported as handled. Home
	 * toggles the navigation drawer and closes shop info first; without a drawer it acts as back.
	 * The cart item is disabled until ShoppingCartActivity returns, so repeated taps open it only
	 * once.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		if (loadingLayout == null || loadingLayout.getVisibility() != View.VISIBLE) {
			if (itemId == android.R.id.home) {
				if (drawerLayout != null) {
					View v = drawerLayout.findViewById(R.id.shop_groupnavigation);
					if (drawerLayout.isDrawerOpen(v)) {
						drawerLayout.closeDrawer(v);
					} else {
						View shopinfo = drawerLayout.findViewById(R.id.shop_shopinfo);
						if (shopinfo != null && drawerLayout.isDrawerOpen(shopinfo)) {
							drawerLayout.closeDrawer(shopinfo);
						}
						drawerLayout.openDrawer(v);
					}
				} else {
					onBackPressed();
				}
			} else if (itemId == R.id.menu_item_shopinfo) {
				setNavigationHidden(true);
				showShopImprint();
			} else if (itemId == R.id.menu_item_shoppingcart) {
				item.setEnabled(false);
				setNavigationHidden(true);
				showShoppingCart();
			} else if (itemId == R.id.menu_item_login) {
				startActivityForResult(new Intent(this, LoginRegisterActivity.class), getResources()
						.getInteger(R.integer.request_code_loginregister_from_welcome));
			} else {
				handled = false;
			}
		}
		return handled;
	}
	
	/**
	 * Session saved here is checked again in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SessionSafe.saveSession(this);
	}
	
	@Override
	protected void onDestroy() {
		Profile.removeProfileStateListener(this);
		super.onDestroy();
	}
	
	/**
	 * The stub is inflated only once; later calls reuse the view and update its label.
	 */
	private void displayLoadingScreen(String shopName) {
		if(loadingLayout == null) {
			ViewStub loadingLayoutStub = (ViewStub)findViewById(R.id.shop_loadingStub);
			loadingLayout = loadingLayoutStub.inflate();
		}
		TextView loadingLabel = (TextView)loadingLayout.findViewById(R.id.loading_label);
		loadingLabel.setText(shopName);
		loadingLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only a TOO_OLD session does anything. The overlay covers the screen, a logged-in profile is
	 * reloaded first, and checkShop then confirms the shop data. A failed reload shows the dialog
	 * that finishes the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		switch (SessionSafe.restoreSession(this)) {
			case TOO_OLD:
				displayLoadingScreen(shop.getDisplayName());
				if(Profile.isLoggedIn()) {
					Profile.get().reload(new Profile.LoginFeedbackListener() {
						@Override
						public void loginFeedback(int code, String message) {
							if (code == 0) {
								Log.d("RESUME", "Relogin ok");
								checkShop();
							} else {
								Log.d("RESUME", "Relogin returned: " + code);
								coreDelegate.didFailInitCore(getString(R.string.shopdata_fail_retry));
							}
						}
					}, shop.getStoreId());
				} else {
					checkShop();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Toggles the shop info drawer in whichever drawer layout the current layout provides.
	 */
	private void showShopImprint() {
		if (drawerLayout != null) {
			View v = drawerLayout.findViewById(R.id.shop_shopinfo);
			if (drawerLayout.isDrawerOpen(v)) {
				drawerLayout.closeDrawer(v);
			} else {
				drawerLayout.openDrawer(v);
			}
		} else if (shopInfoDrawer != null) {
			View v = shopInfoDrawer.findViewById(R.id.shop_shopinfo);
			if (shopInfoDrawer.isDrawerOpen(v)) {
				shopInfoDrawer.closeDrawer(v);
			} else {
				shopInfoDrawer.openDrawer(v);
			}
		}
	}
	
	/**
	 * The logo extra is null when the intent carried no logo.
	 */
	private void showShoppingCart() {
		final Intent intent = new Intent(this, ShoppingCartActivity.class);
		intent.putExtra("de.alrivel.android.activities.ShoppingCartActivity.Shop", shop);
		intent.putExtra("de.alrivel.android.activities.ShoppingCartActivity.ShopLogo", getIntent().getByteArrayExtra(INTENT_EXTRA_SHOP_LOGO));
		intent.putExtra("de.alrivel.android.activities.ShoppingCartActivity.ShopConfig", shopConfig);
		startActivityForResult(intent, getResources().getInteger(
				R.integer.request_code_shopping_cart));
	}

	/**
	 * Leaves at once when there is no core, no cart or an empty cart, and unregisters the
	 * listeners. Otherwise it asks first: OK finishes with RESULT_OK, cancel stays in the shop.
	 * The dialog is tinted with the color shopConfig returns for the two color types.
	 */
	@Override
	public void onBackPressed() {
		if(core == null || core.getCoreCart() == null || core.getCoreCart().getItemCount() == 0) {
			if(core != null) core.removeCoreListener(coreDelegate);
			Profile.removeProfileStateListener(this);
			super.onBackPressed();
		} else {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE) {
						setResult(RESULT_OK);
						finish();
					}
				}
			};
			
			AlertDialog.Builder builder = DialogBuilderFactory.createAlertDialog(
					this, 
					0,
					R.string.confirm_exit_shop_title, 
					R.string.confirm_exit_shop, 
					android.R.string.ok, 
					android.R.string.cancel, 
					listener);
			
			Integer bgColor = shopConfig.getColor(ShopConfig.ColorType.ShopTint_Background, ShopConfig.ColorType.ArticleHeader_Background);
			DialogBuilderFactory.showCustomDialog(builder, bgColor.intValue());
		}
	}
	
	/**
	 * Each branch matches a request code from resources against the child activity that was
	 * started.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == getResources().getInteger(R.integer.request_code_meal_option_selection)) {
			// A cancelled meal option selection drops the cart item edit the core had begun. The
			// flag is cleared either way so a later selection can open the selector again.
			if(resultCode == RESULT_CANCELED) {
				core.cancelEditCurrentCartItem();
			}
			mealOptionActivityOpen = false;
		} else if(requestCode == getResources().getInteger(R.integer.request_code_shopping_cart)) {
			// Re-enables the cart item that onOptionsItemSelected disabled.
			if(menuItemCart != null) {
				menuItemCart.setEnabled(true);
			}
		} else if(requestCode == getResources().getInteger(R.integer.request_code_variant_chooser)) {
			if(resultCode == Activity.RESULT_OK) {
				// The chooser returns items as JSON strings. The alternative is stored in the
				// delegate so offerAlternativesForShopItem returns it during the add, and a chosen
				// variant is added in place of the base item. A parse error means nothing is
				// added.
				String shopItemStr = data.getExtras().getString("de.alrivel.android.activities.VariantChooserActivity.ShopItem");
				String alternativeStr = data.getExtras().getString("de.alrivel.android.activities.VariantChooserActivity.SelectedAlternative");
				String variantStr = data.getExtras().getString("de.alrivel.android.activities.VariantChooserActivity.SelectedVariant");
				try {
					ShopItem item = null, alternative = null, variant = null;
					if(shopItemStr != null) item = new ShopItem(new JSONObject(shopItemStr));
					if(alternativeStr != null) alternative = new ShopItem(new JSONObject(alternativeStr));
					if(variantStr != null) variant = new ShopItem(new JSONObject(variantStr));
					coreDelegate.setAlternative(alternative);
					core.beginAddShopItemToCart(variant != null ? variant : item);
				} catch(Exception ignored) {}
			}
		} else if (requestCode == getResources().getInteger(R.integer.request_code_login_from_shop_discount_btn)) {
			// After a login the cart options are replayed so the deal teaser reflects the new
			// state, and the menu is rebuilt.
			coreDelegate.didChangeCartOptions(core.getCoreCartOptions());
			supportInvalidateOptionsMenu();
		} else  if(requestCode == getResources().getInteger(R.integer.request_code_loginregister_from_welcome)) {
			if(resultCode == RESULT_OK) {
				coreDelegate.didChangeCartOptions(core.getCoreCartOptions());
				supportInvalidateOptionsMenu();
			}
		} else if (requestCode == getResources().getInteger(R.integer.request_code_choose_delivery_area)) {
			// Cancelling the delivery area choice leaves the shop. OK installs cart options that
			// contain only the chosen area.
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else if (resultCode == RESULT_OK) {
				DeliveryArea area = data.getParcelableExtra("de.alrivel.android.ShopSelection.DeliveryArea");
				CartOptions cartOptions = new CartOptions(new JSONObject());
				cartOptions.setDeliveryArea(area);
				core.setCartOptions(cartOptions);
			}
		}
	}
	
	/**
	 * Items that may not be added are ignored. Items with variants or alternatives go through the
	 * chooser first.
	 */
	@Override
	public void didSelectShopItem(ShopItem item) {
		if(item != null && item.mayAddToCart()) {
			if(item.hasVariants() || item.hasAlternatives()) {
				showVariantChooser(item);
			} else {
				core.beginAddShopItemToCart(item);
			}
		}		
	}
	
	private void showVariantChooser(ShopItem item) {
		final Intent intent = new Intent(this, VariantChooserActivity.class);
		intent.putExtra("de.alrivel.android.activities.VariantChooserActivity.ShopItem", item.getJson().toString());
		intent.putExtra("de.alrivel.android.activities.VariantChooserActivity.ColorBg", shopConfig.getColor(ShopConfig.ColorType.ShopTint_Background));
		intent.putExtra("de.alrivel.android.activities.VariantChooserActivity.ColorFg", shopConfig.getColor(ShopConfig.ColorType.ShopTint_Foreground));
		startActivityForResult(intent, getResources().getInteger(
				R.integer.request_code_variant_chooser));
	}
	
	private void showLoginScreen() {
		final Intent intent = new Intent(this, LoginRegisterActivity.class);
		startActivityForResult(intent, getResources().getInteger(
				R.integer.request_code_login_from_shop_discount_btn));
	}
	
	/**
	 * Core callbacks for this activity. selectedAlternative is its only state and is passed to the
	 * next instance on a configuration change.
	 */
	private class CoreDelegateImpl extends CoreDelegate.CoreDelegateStub {
		private ShopItem selectedAlternative;
		
		public CoreDelegateImpl() {
			super();
		}
		
		@Override
		public ShopItem offerAlternativesForShopItem(ShopItem shopItem, List<ShopItem> alternatives) {
			return selectedAlternative;
		}
		
		@Override
		public DeliveryArea chooseDeliveryAreaForShop(final Shop shop, final List<DeliveryArea> deliveryAreas) {
			// Stores the list on the shop and starts with the first area. If the intent names a
			// start area, the last list entry with the same database id is used instead. Without a
			// start area and with a non-empty "schain" property, ShopSelectedActivity is also
			// started with no transition so the user can pick; its result is handled in
			// onActivityResult while the first area is returned now.
			DeliveryArea area = deliveryAreas.get(0);
			ShopActivity.this.shop.setAreas(deliveryAreas);
			if (getIntent().hasExtra(INTENT_EXTRA_DELIVERY_AREA) && getIntent().getParcelableExtra(INTENT_EXTRA_DELIVERY_AREA) != null) {
				try {
					DeliveryArea startArea = (DeliveryArea) getIntent().getParcelableExtra(INTENT_EXTRA_DELIVERY_AREA);
					for (DeliveryArea deliveryArea : deliveryAreas) {
						if (deliveryArea.getAreaDatabaseId() == startArea.getAreaDatabaseId()) {
							area = deliveryArea;
						}
					}
				} catch (Exception ignored) {}
			} else {
				if (!System.getProperty("schain").equals("")) {
					Intent intent = new Intent(ShopActivity.this, ShopSelectedActivity.class);
					intent.putExtra("de.alrivel.android.ShopSelection.Shop", ShopActivity.this.shop);
					ShopActivity.this.startActivityForResult(intent, getResources().getInteger(
							R.integer.request_code_choose_delivery_area));
					ShopActivity.this.overridePendingTransition(0, 0);
				}
			}
			return area;
		}

		@Override
		public boolean shouldAddShopItemToCart(final ShopItem shopItem, final CartItem existing, final boolean alternativeSelected, final boolean selectionNeeded) {
			// Yields false only when a selection is needed and no alternative was selected; every
			// other combination adds the item.
			if(!alternativeSelected && !selectionNeeded) {
				return true;
			}
			
			if(alternativeSelected) {
				return true;
			}
			
			return false;
		}
		
		/**
		 * Flashes the "added" hint if the layout has one. It fades in over 500 ms, the fade-out
		 * waits 500 ms and then runs 2000 ms, and the hint is hidden at the end, about three
		 * seconds in total.
		 */
		@Override
		public void didEndAddShopItemToCart(final ShopItem shopItem, final CartItem existing) {
			final View hint = findViewById(R.id.shop_cartaddedhint);
			if(hint != null) {
				final Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.view_transition_fade_in);
				final Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.view_transition_fade_out);
				fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						hint.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						hint.startAnimation(fadeOutAnimation);
					}
				});
				fadeInAnimation.setDuration(500);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						hint.setVisibility(View.GONE);
					}
				});
				fadeOutAnimation.setStartOffset(500);
				fadeOutAnimation.setDuration(2000);
				hint.startAnimation(fadeInAnimation);
			}
		}
		
		/**
		 * Shows the core's unmet requirement text under the item name.
		 */
		@Override
		public void didFailAddShopItemToCart(ShopItem shopItem, String unmetRequirements) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(ShopActivity.this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(shopItem.getName());
			builder.setMessage(unmetRequirements);
			builder.setPositiveButton(android.R.string.ok, null);
			Integer bgColor = shopConfig.getColor(ShopConfig.ColorType.ShopTint_Background, ShopConfig.ColorType.ArticleHeader_Background);
			DialogBuilderFactory.showCustomDialog(builder, bgColor.intValue());
		}

		@Override
		public void didChangeCart(Cart cart) {
			updateCartInfoView(cart);
		}
		
		/**
		 * A logged-in user never sees the deal teaser. Otherwise it shows only when the exclusive
		 * discount is above zero. Tapping it opens the login, whose result replays these options.
		 * The click listener is set again on each call.
		 */
		@Override
		public void didChangeCartOptions(CartOptions cartOptions) {
			if (groupNavigationFragment != null) {
				if (Profile.isLoggedIn()) {
					groupNavigationFragment.setDealTeaserVisible(false, 0);
				} else {
					groupNavigationFragment.setDealTeaserVisible(cartOptions.getExclusiveDiscountValue() > 0, cartOptions.getExclusiveDiscountValue());
				}
				View teaser = findViewById(R.id.shop_dealteaser);
				if (teaser != null) {
					teaser.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showLoginScreen();
						}
					});
				}
			}
		}

		/**
		 * Options are passed as a JSON array string. If encoding fails, the error is logged and
		 * the selector still starts without the list. While a selector is open, further requests
		 * are ignored.
		 */
		@Override
		public void provideSelectionForShopItem(ShopItem item,
				List<Selection> options, String requirementPrompt) {
			
			if(!mealOptionActivityOpen) {				
				final Intent intent = new Intent(ShopActivity.this, MealOptionSelectorActivity.class);
				intent.putExtra("de.alrivel.android.activities.MealOptionSelectorActivity.ColorBg", shopConfig.getColor(ShopConfig.ColorType.ShopTint_Background));
				intent.putExtra("de.alrivel.android.activities.MealOptionSelectorActivity.ColorFg", shopConfig.getColor(ShopConfig.ColorType.ShopTint_Foreground));
				intent.putExtra("de.alrivel.android.activities.MealOptionSelectorActivity.ShopItem", item.getJson().toString());
				try {
					final JSONStringer selectionJson = new JSONStringer();
					selectionJson.array();
					for(Selection s : options) {
						selectionJson.value(s.getJson());
					}
					selectionJson.endArray();
					intent.putExtra("de.alrivel.android.activities.MealOptionSelectorActivity.SelectionList", selectionJson.toString());
				} catch(Exception ex) {
					Log.e("ShopActivity", "cannot encode selection list: " + ex.toString());
				}
				startActivityForResult(intent, getResources().getInteger(R.integer.request_code_meal_option_selection));
				mealOptionActivityOpen = true;
			}
		}
		
		/**
		 * Writes the shop's own tint colors into the config's "colors" object so the config
		 * carries them too. Errors there are only logged. The survey id is read when a data map is
		 * given. A non-zero debug mask is announced in a toast before the navigation is rebuilt.
		 */
		@Override
		public void didInitCore(Map<String, String> resources, ShopConfig config, Map<String, String> data) {
			try {
				JSONObject colors = config.getJson().optJSONObject("colors");
				if(colors != null) {
					colors.putOpt(ShopConfig.ColorType.ShopTint_Background.toString(), shop.getColorHex(ShopConfig.ColorType.ShopTint_Background));
					colors.putOpt(ShopConfig.ColorType.ShopTint_Foreground.toString(), shop.getColorHex(ShopConfig.ColorType.ShopTint_Foreground));
				}
			} catch(Exception ex) {
				Log.e("ShopActivity", "cannot set additional colors: " + ex.toString());
			}
			shopResources = resources;
			shopConfig = config;
			if (data != null) {
				shop.setSurveyId(Integer.valueOf(data.get("order_survey_id")));
			}
			int debug = ((CoreAdapter)core).getDebugMask();
			if(debug > 0) {
				Toast.makeText(ShopActivity.this, "Core im Debug-Modus. Mask: " + debug, Toast.LENGTH_SHORT).show();
			}
			reloadAfterCoreInit();
		}
		
		/**
		 * Shows a dialog that cannot be dismissed except through its button, which finishes the
		 * activity. Cached shop data is removed so the next attempt fetches it again rather than
		 * reading the disk cache.
		 */
		@Override
		public void didFailInitCore(String reason) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(ShopActivity.this);
				builder.setMessage(reason);
				builder.setCancelable(false);
				builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				DialogBuilderFactory.showCustomDialog(builder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			NetworkManager.getInstance().deleteFromCache(shop.getShopHash());
		}
		
		public void setAlternative(final ShopItem alternative) {
			selectedAlternative = alternative;
		}
		
	}

	/**
	 * Rebuilds the menu so onPrepareOptionsMenu can update the login item.
	 */
	@Override
	public void onProfileStateChanged(Profile.ProfileState oldState, Profile.ProfileState newState) {
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * Fetches the store index. A changed shopdata_hash finishes the activity; the same hash hides
	 * the loading overlay. Network or JSON failures show the dialog that finishes.
	 */
	private void checkShop() {
		NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest() {
			
			@Override
			public String getRequestDestination() {
				return "shop/index?store_id=" + shop.getStoreId();
			}
			
			@Override
			public void requestFailed(final Exception reason) {
				reason.printStackTrace();
				coreDelegate.didFailInitCore(getString(R.string.shopdata_fail_retry));
			}
			
			@Override
			public void plainTextRequestCompleted(String data) {
				
				try {
					JSONObject json = new JSONObject(data);
					String newHash = json.getJSONObject("store").getString("shopdata_hash");
					if(!newHash.equals(shop.getShopHash())) {
						finish();
					} else {
						loadingLayout.setVisibility(View.GONE);
					}
				} catch(JSONException ex) {
					Log.e("RESUME", "Failed to parse shop update: " + ex.getMessage());
					coreDelegate.didFailInitCore(getString(R.string.shopdata_fail_retry));
				}
			}
		});
	}
	
	/**
	 * With a drawer layout, the menu key toggles the start drawer and closes the end drawer when
	 * opening it; the key is consumed. Without one it falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && drawerLayout != null) {
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			} else {
				drawerLayout.openDrawer(Gravity.START);
				if (drawerLayout.isDrawerOpen(Gravity.END)) {
					drawerLayout.closeDrawer(Gravity.END);
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Opens lastViewedPage if set, else the config's opening page. Loading with a null group
	 * fetches the root navigation. The info fragment gets the shop, config and resources. Each
	 * fragment is skipped while not attached.
	 */
	private void reloadAfterCoreInit() {
		if(groupNavigationFragment != null) {
			
			final String initialPage = lastViewedPage != null ? lastViewedPage : shopConfig.getOpeningPage();
			groupNavigationFragment.setResources(shopResources);
			core.getShopItems(null, new Core.AsyncResult<ShopItem>() {
				@Override
				public void onResult(final ShopItem result) {
					groupNavigationFragment.setNavigationGroup(result, initialPage);
				}
			});
		}
		if (shopInfoFragment != null) {
			shopInfoFragment.setInfoData(shop, shopConfig, shopResources);
		}
	}
	
	/**
	 * A null cart, or a cart without a minimum order value, shows zeros. Sums are ints passed to
	 * Utils.readablePriceString.
	 */
	private void updateCartInfoView(final Cart cart) {
		if(cartInfo != null) {
			TextView articleCountView = (TextView) cartInfo.findViewById(R.id.shop_cartinfocontainer_articlecount);
			TextView articleSumView = (TextView) cartInfo.findViewById(R.id.shop_cartinfocontainer_articlesum);
			TextView minOrderValueView = (TextView) cartInfo.findViewById(R.id.shop_cartinfocontainer_minordervalue);
			int articleCount = 0, articleSum = 0, minOrderValue = 0;
			if(cart != null) {
				articleCount = cart.getItemCount();
				articleSum = cart.getItemSum();
				final OrderValue minOrder = cart.getOrderValue(OrderValue.ORDER_VALUE_TYPE_MIN_ORDER);
				if(minOrder != null) {
					minOrderValue = minOrder.getValue();
				}
			}
			if(articleCountView != null) {
				articleCountView.setText(getString(R.string.articlecount, articleCount));
			}
			if(articleSumView != null) {
				articleSumView.setText(Utils.readablePriceString(articleSum));
			}
			if(minOrderValueView != null) {
				minOrderValueView.setText(Utils.readablePriceString(minOrderValue));
			}
		}
	}

	/**
	 * Records the shop for crash info, then builds the intent. A copy of the logo drawable is
	 * drawn into an ARGB bitmap at its intrinsic size, so setBounds leaves the caller's drawable
	 * untouched. The bitmap is sent as PNG bytes at quality 100. A size product of zero or less,
	 * or any exception, means no logo extra is sent.
	 */
	private static void enterShopNoCheck(Activity context, DeliveryArea deliveryArea, Shop shop, Drawable shopLogo, final Recommendation recommendation) {
		CustomApplication.setCrashInfoLastShop(shop == null ? "null" : shop.toJsonString());
		final Intent intent = new Intent(context, ShopActivity.class);
		intent.putExtra(INTENT_EXTRA_DELIVERY_AREA, deliveryArea);
		intent.putExtra(INTENT_EXTRA_SHOP, shop);
		intent.putExtra(INTENT_EXTRA_RECOMMENDATION, recommendation);
		if(shopLogo != null) {
			shopLogo = shopLogo.getConstantState().newDrawable();
			if(shopLogo != null && shopLogo.getIntrinsicWidth() * shopLogo.getIntrinsicHeight() > 0) {
				try {
					Bitmap bitmap = Bitmap.createBitmap(shopLogo.getIntrinsicWidth(), shopLogo.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					shopLogo.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					shopLogo.draw(canvas);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					byte[] data = baos.toByteArray();
					intent.putExtra(INTENT_EXTRA_SHOP_LOGO, data);
				} catch(Exception ignored) {
					
				}
			}
		}
		context.startActivityForResult(intent, context.getResources().getInteger(R.integer.request_code_enter_shop));
	}
	
	/**
	 * An app version below the shop's minimum shows the version dialog only. An open shop is
	 * entered directly. A closed shop shows the preorder dialog and is entered only on its
	 * positive button.
	 */
	public static void enterShop(final Activity context, final DeliveryArea deliveryArea, final Shop shop, final Drawable shopLogo, final Recommendation recommendation) {
		if(DeviceInformation.createInstance(context).getAppVersion().compareTo(shop.getMinAndroidVersionRequirement()) < 0) {
			DialogBuilderFactory.showCustomDialog(
					DialogBuilderFactory.buildVersionRequirementDialog(context).setTitle(shop.getDisplayName()));
		} else if(shop.isOpen()) {
			enterShopNoCheck(context, deliveryArea, shop, shopLogo, recommendation);
		} else {			
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE) {
						enterShopNoCheck(context, deliveryArea, shop, shopLogo, recommendation);
					}
				}
			};
			DialogBuilderFactory.showCustomDialog(
					DialogBuilderFactory.buildPeorderDialog(context, shop, listener));
		}
	}

}
