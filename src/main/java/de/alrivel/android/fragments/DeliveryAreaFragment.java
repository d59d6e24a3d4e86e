/*
 * Shows the store lists for one delivery area, split into sections for all shops, favorites, live
 * tracking, deals and recommendations, in one of two layouts picked by whether the inflated layout
 * contains a view pager: swipeable tabs backed by sub-fragments, or a multi-column screen with
 * side lists and teaser panels. New arguments name an area; onNewArguments reuses a cached store
 * list if it is fresh enough, otherwise loadDataForDeliveryArea fetches it asynchronously. Either
 * path ends in setListAdapterData, which feeds every section adapter, decides which sections are
 * shown, and refreshes teasers, fake action bar buttons and scroll position. Per-section adapters
 * and views live on the UiSection enum constants and the store list cache is static, so both are
 * shared across fragment instances. Profile and favorite listeners are registered in onResume and
 * removed in onPause, and onDestroyView clears the view references kept on the enum.
 */
package de.alrivel.android.fragments;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.TabPageIndicator;

import de.alrivel.R;
import de.alrivel.android.CustomApplication;
import de.alrivel.android.activities.ShopActivity;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.adapter.DeliveryAreaListAdapter;
import de.alrivel.android.adapter.ShopSearchListAdapter;
import de.alrivel.android.adapter.ShopSearchListDealsAdapter;
import de.alrivel.android.adapter.ShopSearchListDealsSideAdapter;
import de.alrivel.android.adapter.ShopSearchListFavoritesAdapter;
import de.alrivel.android.adapter.ShopSearchListFavoritesSideAdapter;
import de.alrivel.android.adapter.ShopSearchListLiveTrackingAdapter;
import de.alrivel.android.adapter.ShopSearchListRecommendationsAdapter;
import de.alrivel.android.adapter.ShopSearchListRecommendationsSideAdapter;
import de.alrivel.android.utils.DeviceInformation;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.android.utils.IAsynchronousDataProvider;
import de.alrivel.android.utils.NavigationState;
import de.alrivel.android.utils.Utils;
import de.alrivel.android.views.ExtendedScrollView;
import de.alrivel.android.views.FixedListView;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.FavoriteManager;
import de.alrivel.entity.Profile;
import de.alrivel.entity.Recommendation;
import de.alrivel.entity.Shop;
import de.alrivel.entity.StoreList;
import de.alrivel.search.SearchProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The delivery area fragment shows all available shops in the selected area.
 * 
 */

public class DeliveryAreaFragment extends ArgumentFragment implements ViewPager.OnPageChangeListener,
		ArgumentFragment.FragmentUiLoadListener, FakeActionBarManager.FakeActionBarResizeListener,
		DeliveryAreaListAdapter.OnShopSelectedListener, Profile.ProfileStateListener, Profile.ProfileRefreshListener,
		FavoriteManager.FavoriteListener {
	////////////////////////////////////
	// CONSTANTS
	////////////////////////////////////

	private static final String TAG = "DeliveryAreaFragment";

	/**
	 * Bundle keys for the store list and area parcelled in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	private static final String KEY_STORE_LIST = "KEY_STORE_LIST";
	private static final String KEY_DELIVERY_AREA = "KEY_DELIVERY_AREA";

	////////////////////////////////////
	// ENUMS
	////////////////////////////////////

	/**
	 * Enum for each section of the delviery area screen.
	 * 
	 */
	public enum UiSection {

		// @formatter:off
		SHOP_LIST("Lieferdienste"), 
		FAVORITES("Favoriten"), 
		LIVETRACKING("Livetracking"), 
		DEALS("Deals"), 
		RECOMMENDATIONS("Empfehlungen");
		// @formatter:on

		private UiSection(String name) {
			// The name is the tab title shown by getPageTitle (upper-cased there) and is also
			// returned by toString.
			this.name = name;
		}

		String name;
		/**
		 * Enum constants exist once per process, so these fields are shared by every fragment
		 * instance. View fields are nulled in onDestroyView, but adapters persist and are reused
		 * or replaced by initSections and onFragmentUiLoaded.
		 */
		DeliveryAreaListAdapter adapter;
		FixedListView listView;
		ExtendedScrollView scrollView;
		int color;

		/**
		 * Page index assigned in instantiateItem; onNewArguments uses the deals value to jump to
		 * that tab.
		 */
		int tabPosition;
		/**
		 * Wrapper around the list in the multi-column layout. initList sets it only for deals,
		 * recommendations and favorites, so it stays null for the other sections.
		 */
		LinearLayout container;

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Hides the list and its wrapper when there is no adapter or it has no real rows, and
		 * shows both otherwise. It dereferences listView without a check, so it may only be called
		 * after initList has bound the list.
		 */
		public void updateVisibility() {
			if (adapter == null || adapter.getRealDataCount() <= 0) {
				listView.setVisibility(View.GONE);
				if (container != null) {
					container.setVisibility(View.GONE);
				}
			} else {
				listView.setVisibility(View.VISIBLE);
				if (container != null) {
					container.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	/**
	 * VIEW_PAGER is chosen when the layout has a viewpager id, MULTI_COMLUMN otherwise; most
	 * methods branch on this value.
	 */
	private enum LayoutStyle {
		VIEW_PAGER, MULTI_COMLUMN
	}

	////////////////////////////////////
	// MEMBER FIELDS
	////////////////////////////////////

	private DeliveryAreaStatePagerAdapter pagerAdapter;
	private TabPageIndicator pagerIndicator;
	private ViewPager viewPager;
	// Store list currently handed to the section adapters.
	private StoreList dataStoreList;
	// Delievry area for which data was loaded
	private DeliveryArea dataDeliveryArea;

	/**
	 * Only set in the multi-column layout, where one scroll view holds every list.
	 */
	private ExtendedScrollView mainScrollView;
	private LinearLayout dealContainer;
	private LinearLayout recommendationContainer;
	private LinearLayout favoriteContainer;
	/**
	 * Section of the current pager tab; stays null in the multi-column layout, which makes
	 * refreshListPosition a no-op there.
	 */
	private UiSection activeSection;
	/**
	 * Section that was active before the last page change or pause, compared with activeSection to
	 * tell whether the list must be repositioned.
	 */
	private UiSection previousSection;

	// Cache for loaded store lists, keyed by area identifier.
	private static LruCache<String, StoreList> storeListCache;

	/**
	 * Teaser buttons and panels exist only in the multi-column layout and are looked up in
	 * initTeasers.
	 */
	private Button teaserButtonBest;
	private Button teaserButtonMissingStore;
	private Button teaserButtonTracking;
	private Button teaserButtonPayment;
	private Button teaserButtonRegisterLogin;

	/**
	 * Blank space reserved above list rows. In pager mode it starts as the action bar's extra
	 * height range plus the 45 dp indicator, and changedTopSpace replaces it later.
	 */
	private int defaultTopSpace;
	private LayoutStyle layoutStyle;
	private View rootView;
	private View teaserNoLogin;
	private View teaserLogin;
	private View teaserTracking;

	////////////////////////////////////
	// METHODS
	////////////////////////////////////

	@Override
	public void onFakeActionBarChangedHeight(int newHeight) {
		FakeActionBarManager fabm = FakeActionBarManager.getInstance();

		// In pager mode the tab indicator is pushed down by how far the bar exceeds its minimum
		// height, so it stays just below the bar.
		if (layoutStyle == LayoutStyle.VIEW_PAGER) {
			int top = newHeight - fabm.getMinHeight();
			pagerIndicator.setPadding(0, top, 0, 0);
			pagerIndicator.requestLayout();

			for (UiSection section : UiSection.values()) {
				if (section.scrollView != null) {
					// Each section's scroll view is kept scrolled at least as far as the bar has
					// collapsed. For example, with max height 200 and current height 150,
					// minScroll is 50, and a view scrolled to 20 is moved to 50.
					int minScroll = fabm.getMaxHeight() - fabm.getCurrentHeight();
					if (section.scrollView.getScrollOffset() < minScroll) {
						section.scrollView.scrollTo(0, minScroll);
					}
				}
			}
		} else {
			// Same lower scroll bound as in pager mode, applied to the single scroll view of the
			// multi-column layout.
			int minScroll = fabm.getMaxHeight() - fabm.getCurrentHeight();
			if (mainScrollView.getScrollOffset() < minScroll) {
				mainScrollView.scrollTo(0, minScroll);
			}
		}
	}

	/**
	 * Returns early when no section is active or the sub-fragment has not yet reported its scroll
	 * view.
	 */
	private void refreshListPosition() {
		if (activeSection == null || activeSection.scrollView == null) {
			return;
		}

		// When the bar currently has extra height, the active list is scrolled to that offset on a
		// tab change. Bar resizing is switched off around the scroll, so this programmatic scroll
		// does not itself resize the bar.
		if (FakeActionBarManager.getInstance().getExtraHeightCurrent() > 0) {
			activeSection.scrollView.doNotResizeActionBar();

			if (previousSection != activeSection) {
				activeSection.scrollView.scrollTo(0, FakeActionBarManager.getInstance().getExtraHeightCurrent());
				FakeActionBarManager.getInstance().animateToStateMatchingDrawerStatus();
			}

			activeSection.scrollView.allowActionBarResize();
			Rect rect = FixedListView.getVisibleRectInOwnCoordiantes(activeSection.listView);
			if (rect != null) {
				// Row visibility is refreshed for the visible rectangle extended by 130 dp below
				// it, so rows just below the fold are updated too.
				activeSection.listView.updateRowVisibility(rect.top, rect.bottom + Utils.dp(130), 0);
			}
		} else {
			// Without extra bar height, a newly selected section starts at the top; reselecting
			// the same section leaves its scroll position untouched.
			if (previousSection != activeSection) {
				activeSection.scrollView.scrollTo(0, 0);
				FakeActionBarManager.getInstance().animateToStateMatchingDrawerStatus();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		// The cache is created only once because it is static and outlives the fragment. The
		// budget is 1 MiB times the memory class divided by 32, in the units returned by
		// getAllocationSize; a memory class of 64 gives 2,097,152.
		if (storeListCache == null) {
			ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			int memoryClass = am.getMemoryClass();
			// Use 1/32th of the memory class available for this app for the storelist cache.
			final int cacheSize = 1024 * 1024 * memoryClass / 32;
			storeListCache = new LruCache<String, StoreList>(cacheSize) {
				@Override
				@SuppressLint("NewApi")
				protected int sizeOf(String key, StoreList value) {
					return value.getAllocationSize();
				}

			};
		}

		FakeActionBarManager fabm = FakeActionBarManager.getInstance();

		rootView = inflater.inflate(R.layout.delivery_area, container, false);

		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

		// The layout resource decides the mode: a viewpager id means tabs, its absence means the
		// multi-column variant.
		if (viewPager != null) {
			layoutStyle = LayoutStyle.VIEW_PAGER;

			fabm.setPagerIndicatorHeight(Utils.dp(45));
			defaultTopSpace = fabm.getExtraHeightRange() + fabm.getPagerIndicatorHeight();

			activeSection = UiSection.SHOP_LIST;
		} else {
			layoutStyle = LayoutStyle.MULTI_COMLUMN;

			fabm.setPagerIndicatorHeight(0);
			defaultTopSpace = 0;

			activeSection = null;
		}

		// Section adapters must exist before the layout init below, because initList and the pager
		// adapter read section.adapter.
		initSections();

		if (layoutStyle == LayoutStyle.VIEW_PAGER) {
			initViewPagerLayout();
		} else if (layoutStyle == LayoutStyle.MULTI_COMLUMN) {
			initMultiColumnLayout();
		}

		// Registering makes this fragment receive onFakeActionBarChangedHeight and
		// changedTopSpace.
		fabm.addListener(this, true);
		fabm.animateToStateMatchingDrawerStatus();
		fabm.forceDisplay();

		// After recreation, the parcelled area and store list are pushed straight into the
		// adapters without a network request, but only when both are present.
		if (savedInstanceState != null) {
			dataDeliveryArea = savedInstanceState.getParcelable(KEY_DELIVERY_AREA);
			dataStoreList = savedInstanceState.getParcelable(KEY_STORE_LIST);
			if (dataStoreList != null && dataDeliveryArea != null) {
				setListAdapterData(dataStoreList, dataDeliveryArea, false);
			}
		}

		return rootView;
	}

	/**
	 * Containers are looked up before initList, which attaches them to their sections. The teaser
	 * state is computed once here and again after every data update.
	 */
	private void initMultiColumnLayout() {
		initTeasers();
		updateTeaserVisibilities();

		initDealContainer();
		initRecommendationContainer();
		initFavoriteContainer();
		mainScrollView = (ExtendedScrollView) rootView.findViewById(R.id.scroll_view);
		mainScrollView.linkToFakeActionBarManager();

		initList(R.id.shop_list, UiSection.SHOP_LIST);
		initList(R.id.deal_list, UiSection.DEALS);
		initList(R.id.recommendation_list, UiSection.RECOMMENDATIONS);
		initList(R.id.favorite_list, UiSection.FAVORITES);

		FakeActionBarManager fabm = FakeActionBarManager.getInstance();
		// Keeps the shop list at least one screen tall plus the bar's extra range and indicator
		// height; the indicator height is 0 in this mode.
		UiSection.SHOP_LIST.listView
				.setMinHeight(Utils.getScreenHeightInPx() + fabm.getExtraHeightRange() + fabm.getPagerIndicatorHeight());
	}

	private void initViewPagerLayout() {
		pagerAdapter = new DeliveryAreaStatePagerAdapter(getChildFragmentManager());

		// Five offscreen pages on each side cover all five sections, so every sub-fragment stays
		// alive once created.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setAdapter(pagerAdapter);
		// Only the shop list tab is shown until data arrives and setListAdapterData supplies the
		// real section set.
		pagerAdapter.setSections(Arrays.asList(UiSection.SHOP_LIST), false);

		pagerIndicator = (TabPageIndicator) rootView.findViewById(R.id.pager_indicator);
		pagerIndicator.setViewPager(viewPager);
		pagerIndicator.setOnPageChangeListener(this);
	}

	private void initTeasers() {
		teaserNoLogin = rootView.findViewById(R.id.substitution_teaser_no_login);
		teaserLogin = rootView.findViewById(R.id.substitution_teaser_login);
		teaserTracking = rootView.findViewById(R.id.livetracking_teaser);
		// One listener serves all teaser buttons and dispatches by comparing the clicked view's
		// identity with the stored button fields.
		View.OnClickListener teaserButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View button) {
				if (button == teaserButtonBest) {
					teaserButtonBestClicked();
				}
				if (button == teaserButtonMissingStore) {
					teaserButtonMissingStoreClicked();
				}
				if (button == teaserButtonPayment) {
					teaserButtonPaymentClicked();
				}
				if (button == teaserButtonRegisterLogin) {
					teaserButtonRegisterLoginClicled();
				}
				if (button == teaserButtonTracking) {
					teaserButtonTrackingClicked();
				}
			}

			private void teaserButtonBestClicked() {
				// Switches the sort fragment to its best filter and confirms this with a long
				// toast.
				StartActivity.getInstance().getFragmentSortStores().enableTheBestFilter();
				Toast.makeText(StartActivity.getInstance(), "Die Besten Lieferdienste wurden nach oben sortiert.",
						Toast.LENGTH_LONG).show();
			}

			private void teaserButtonMissingStoreClicked() {
				StartActivity.getInstance()
						.pushNavigationState(NavigationState.createFromType(NavigationState.UiType.SHOP_SUGGEST));
			}

			private void teaserButtonPaymentClicked() {
				StartActivity
						.getInstance()
						.pushNavigationState(
								NavigationState.createHelpInfoWebview(StartHelpInfoMenuFragment.InfoSectionItem.ONLINE_PAYMENT));
			}

			private void teaserButtonRegisterLoginClicled() {
				StartActivity.getInstance().onButtonLoginClicked();
			}

			private void teaserButtonTrackingClicked() {
				StartActivity
						.getInstance()
						.pushNavigationState(
								NavigationState.createHelpInfoWebview(StartHelpInfoMenuFragment.InfoSectionItem.TRACKING));
			}
		};
		teaserButtonBest = (Button) rootView.findViewById(R.id.st_best_button);
		teaserButtonBest.setOnClickListener(teaserButtonListener);
		teaserButtonMissingStore = (Button) rootView.findViewById(R.id.st_missing_store_button);
		teaserButtonMissingStore.setOnClickListener(teaserButtonListener);
		teaserButtonPayment = (Button) rootView.findViewById(R.id.st_payment_button);
		teaserButtonPayment.setOnClickListener(teaserButtonListener);
		teaserButtonRegisterLogin = (Button) rootView.findViewById(R.id.st_register_LoginButton);
		teaserButtonRegisterLogin.setOnClickListener(teaserButtonListener);

		teaserButtonTracking = (Button) rootView.findViewById(R.id.livetracking_teaser_button);
		teaserButtonTracking.setOnClickListener(teaserButtonListener);
	}

	private void initDealContainer() {
		dealContainer = (LinearLayout) rootView.findViewById(R.id.deal_list_container);
		// The deal container and its button are optional in the layout; the section stays hidden
		// until updateVisibility finds deal rows.
		if (dealContainer != null) {
			dealContainer.setVisibility(View.GONE);
			Button dealButton = (Button) rootView.findViewById(R.id.deal_list_button);
			dealButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StartActivity activity = (StartActivity) getActivity();
					activity.pushNavigationState(NavigationState.createFromType(NavigationState.UiType.DEALS));
				}
			});
		}
	}

	private void initFavoriteContainer() {
		favoriteContainer = (LinearLayout) rootView.findViewById(R.id.favorite_list_container);
		if (favoriteContainer != null) {
			favoriteContainer.setVisibility(View.GONE);
		}
	}

	private void initRecommendationContainer() {
		recommendationContainer = (LinearLayout) rootView.findViewById(R.id.recommendation_list_container);
		if (recommendationContainer != null) {
			recommendationContainer.setVisibility(View.GONE);
			Button recommendationButton = (Button) rootView.findViewById(R.id.recommendation_list_button);
			recommendationButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					StartActivity activity = (StartActivity) getActivity();
					// Reads dataDeliveryArea at click time, so the recommendations screen opens
					// for the area loaded most recently.
					activity.pushNavigationState(NavigationState.createRecommendations(dataDeliveryArea));
				}

			});

		}
	}

	/**
	 * Binds a layout list to its section's adapter and records the list, plus its wrapper
	 * container where one exists, on the shared enum constant.
	 */
	private void initList(int id, UiSection section) {
		FixedListView listView = (FixedListView) rootView.findViewById(id);
		listView.setAdapter(section.adapter);
		section.listView = listView;

		if (UiSection.DEALS == section) {
			section.container = dealContainer;
		} else if (UiSection.RECOMMENDATIONS == section) {
			section.container = recommendationContainer;
		} else if (UiSection.FAVORITES == section) {
			section.container = favoriteContainer;
		}
	}

	@Override
	public void onDestroyView() {
		// Drops the view references held by the enum constants, which would otherwise point at
		// views of this destroyed layout. Adapters are kept.
		FakeActionBarManager.getInstance().removeListener(this);
		for (UiSection section : UiSection.values()) {
			section.listView = null;
			section.scrollView = null;
			section.container = null;
		}
		super.onDestroyView();
	}

	private void initSections() {
		UiSection.SHOP_LIST.color = getResources().getColor(R.color.listcolor_stores);
		// Shop list and live tracking adapters are created only once and reused by later views,
		// keeping their loaded data. The listener is reassigned every time so selections reach the
		// current fragment.
		if (UiSection.SHOP_LIST.adapter == null) {
			UiSection.SHOP_LIST.adapter = new ShopSearchListAdapter(StartActivity.getInstance());
			((ShopSearchListAdapter) UiSection.SHOP_LIST.adapter).togglePreloading(true);
			if (UiSection.SHOP_LIST.listView != null) {
				UiSection.SHOP_LIST.listView.setAdapter(UiSection.SHOP_LIST.adapter);
			}
		}
		UiSection.SHOP_LIST.adapter.setOnShopSelectedListener(this);
		UiSection.LIVETRACKING.color = getResources().getColor(R.color.listcolor_livetracking);
		if (UiSection.LIVETRACKING.adapter == null) {
			UiSection.LIVETRACKING.adapter = new ShopSearchListLiveTrackingAdapter(StartActivity.getInstance());
			if (UiSection.LIVETRACKING.listView != null) {
				UiSection.LIVETRACKING.listView.setAdapter(UiSection.LIVETRACKING.adapter);
			}
		}
		UiSection.LIVETRACKING.adapter.setOnShopSelectedListener(this);

		UiSection.FAVORITES.color = getResources().getColor(R.color.listcolor_favorites);
		// Favorites, deals and recommendations adapters are recreated on every call, because their
		// type depends on the layout style.
		if (layoutStyle == LayoutStyle.VIEW_PAGER) {
			UiSection.FAVORITES.adapter = new ShopSearchListFavoritesAdapter(StartActivity.getInstance());
		} else {
			UiSection.FAVORITES.adapter = new ShopSearchListFavoritesSideAdapter(StartActivity.getInstance());
		}
		UiSection.FAVORITES.adapter.setOnShopSelectedListener(this);
		if (UiSection.FAVORITES.listView != null) {
			UiSection.FAVORITES.listView.setAdapter(UiSection.FAVORITES.adapter);
		}

		UiSection.DEALS.color = getResources().getColor(R.color.listcolor_deals);
		if (layoutStyle == LayoutStyle.VIEW_PAGER) {
			UiSection.DEALS.adapter = new ShopSearchListDealsAdapter(StartActivity.getInstance());
		} else {
			UiSection.DEALS.adapter = new ShopSearchListDealsSideAdapter(StartActivity.getInstance());
		}
		UiSection.DEALS.adapter.setOnShopSelectedListener(this);

		UiSection.RECOMMENDATIONS.color = getResources().getColor(R.color.listcolor_recommendations);
		if (layoutStyle == LayoutStyle.VIEW_PAGER) {
			UiSection.RECOMMENDATIONS.adapter = new ShopSearchListRecommendationsAdapter(StartActivity.getInstance());
		} else {
			UiSection.RECOMMENDATIONS.adapter = new ShopSearchListRecommendationsSideAdapter(
					StartActivity.getInstance());
		}
		UiSection.RECOMMENDATIONS.adapter.setOnShopSelectedListener(this);
	}

	@Override
	public void onPause() {

		// Saving the active section as previous makes the data refresh triggered from onResume
		// keep the current scroll position instead of jumping.
		if (layoutStyle == LayoutStyle.VIEW_PAGER) {
			previousSection = getActiveSection();
		}

		super.onPause();
		Profile.removeProfileRefreshListener(this);
		Profile.removeProfileStateListener(this);
		FavoriteManager.getInstance().removeListener(this);
	}

	@Override
	public void onResume() {

		if (layoutStyle == LayoutStyle.VIEW_PAGER) {
			activeSection = getActiveSection();
		}

		super.onResume();
		Profile.addProfileRefreshListener(this);
		Profile.addProfileStateListener(this);
		FavoriteManager.getInstance().addListener(this);
		// Replaying the current profile state catches changes made while paused; it reloads
		// teasers and re-pushes the current data.
		onProfileStateChanged(null, Profile.getState());
	}

	/**
	 * Returns the deals tab index when the arguments ask for a deals search and a deals tab is
	 * currently shown; otherwise it returns the first tab.
	 */
	protected int getInitialTabPosition() {
		Bundle args = getArguments();
		if (args != null) {
			NavigationState.UiType type = NavigationState.UiType.valueOf(args.getString("KEY_UI_TYPE"));

			if (type == NavigationState.UiType.DEALS_SEARCH && pagerAdapter != null) {
				int dealsPosition = pagerAdapter.sections.indexOf(UiSection.DEALS);
				if (dealsPosition >= 0) {
					return dealsPosition;
				}
			}
		}

		return 0;
	}

	@Override
	public void onNewArguments(Bundle args) {
		if (args != null) {

			// Arguments carry the area as JSON and the requested screen type as an enum name.
			DeliveryArea newDeliveryArea = DeliveryArea.fromJsonString(args.getString("KEY_AREA"));
			NavigationState.UiType type = NavigationState.UiType.valueOf(args.getString("KEY_UI_TYPE"));

			// A deals search is honoured even when the area is unchanged: pager mode selects the
			// deals tab and multi-column mode enables the deals filter.
			if (type == NavigationState.UiType.DEALS_SEARCH) {
				if (layoutStyle == LayoutStyle.VIEW_PAGER) {
					viewPager.setCurrentItem(UiSection.DEALS.tabPosition);
				} else if (layoutStyle == LayoutStyle.MULTI_COMLUMN) {
					StartActivity.getInstance().getFragmentSortStores().enableDealsFilter();
				}
			}

			// Same area as already loaded means nothing is reloaded. With null arguments, the
			// current area is simply refreshed below.
			if (dataDeliveryArea != null && dataDeliveryArea.equals(newDeliveryArea)) {
				return;
			}

			dataDeliveryArea = newDeliveryArea;
		}

		if (dataDeliveryArea == null) {
			setListAdapterData(null, null, false);
		} else {

			String areaIdentifier = dataDeliveryArea.getAreaIdentifier();
			StoreList tmpStoreList = storeListCache.get(areaIdentifier);
			// A cached list is reused only if its server time is later than now minus 900. For
			// example, with a current time of 10000 the threshold is 9100: a list stamped 9500 is
			// used and one stamped 9000 is refetched.
			int minServertime = DeviceInformation.getInstance().getCurrentTime() - (15 * 60);

			if (tmpStoreList != null && tmpStoreList.getServertime() > minServertime) {
				setListAdapterData(tmpStoreList, dataDeliveryArea, false);
			} else {
				loadDataForDeliveryArea();
			}
		}
	}

	/**
	 * Shows the loading screen and requests the store list for dataDeliveryArea; the callback
	 * below hides the loading screen again in every outcome.
	 */
	private void loadDataForDeliveryArea() {
		final StartActivity activity = (StartActivity) getActivity();
		activity.showLoadingScreen();

		IAsynchronousDataProvider<StoreList> res;

		// The zipcode "00000" switches to a store list requested by device id instead of by area.
		if (dataDeliveryArea.getZipcode().equalsIgnoreCase("00000")) {
			res = SearchProvider.getInstance().getStoreListByTestingDevice(
					DeviceInformation.createInstance(getActivity()).getDeviceId());
		} else {
			res = SearchProvider.getInstance().getStoreListByDeliveryArea(dataDeliveryArea);
		}

		final IAsynchronousDataProvider<StoreList> result = res;
		// The area is captured at request time. A result arriving after the user moved to another
		// area is then not shown, though it is still cached under the requested area's identifier.
		final DeliveryArea requestedArea = dataDeliveryArea;
		result.setOnDataBecomeAvailable(new Runnable() {

			@Override
			public void run() {
				try {
					StoreList storeList = result.getData();
					if (requestedArea.equals(dataDeliveryArea)) {
						setListAdapterData(storeList, requestedArea, false);
					}
					storeListCache.put(requestedArea.getAreaIdentifier(), storeList);
				} catch (Exception e) {
					DialogBuilderFactory.showNoNetworkDialog(activity);
					e.printStackTrace();
					setListAdapterData(null, dataDeliveryArea, false);
				} finally {
					activity.hideLoadingScreen();
				}
			}

		});

	}

	/**
	 * Central update path. The area is recorded for crash reports even when null. With null data
	 * only teasers, bar buttons and scroll position are refreshed, and the section adapters keep
	 * their old content.
	 */
	private void setListAdapterData(StoreList data, DeliveryArea area, boolean keepCurrentSectionIfPossible) {
		CustomApplication.setCrashInfoLastDeliveryArea(area == null ? "null" : area.toJsonString());
		dataStoreList = data;
		dataDeliveryArea = area;

		if (data != null) {
			List<UiSection> newSectionsToShow = new ArrayList<UiSection>();
			for (UiSection section : UiSection.values()) {
				if (section.adapter != null) {
					section.adapter.setData(data, area);
					// The shop list section is always kept, while other sections appear only when
					// their adapter has real rows for this data.
					if ((section.adapter.getRealDataCount() > 0) || (section == UiSection.SHOP_LIST)) {
						newSectionsToShow.add(section);
					}
				}
			}

			// Enum lists sort by declaration order, so tabs always appear as shop list, favorites,
			// live tracking, deals, recommendations.
			Collections.sort(newSectionsToShow);

			if (layoutStyle == LayoutStyle.VIEW_PAGER) {
				pagerAdapter.setSections(newSectionsToShow, keepCurrentSectionIfPossible);
			} else {
				UiSection.DEALS.updateVisibility();
				UiSection.RECOMMENDATIONS.updateVisibility();
				UiSection.FAVORITES.updateVisibility();
			}

			StartActivity startActivity = StartActivity.getInstance();
			if (startActivity != null && startActivity.getFragmentSortStores() != null) {
				// The shop list adapter must implement SortChangedListener, since sort changes are
				// routed straight to it; the sort fragment then reads options from the new list.
				startActivity.getFragmentSortStores().setSortChangedListener(
						(StartSortFragment.SortChangedListener) UiSection.SHOP_LIST.adapter);
				startActivity.getFragmentSortStores().updateFromStorelist(data);
			}
		}

		updateTeaserVisibilities();

		FakeActionBarManager fabm = FakeActionBarManager.getInstance();
		fabm.updateButtonModes();

		refreshListPosition();
	}

	/**
	 * Acts only in the multi-column layout. The tracking teaser follows whether live tracking has
	 * rows.
	 */
	private void updateTeaserVisibilities() {
		if (layoutStyle == LayoutStyle.MULTI_COMLUMN) {
			boolean hasLiveTracking = (UiSection.LIVETRACKING.adapter.getRealDataCount() > 0);
			teaserTracking.setVisibility(hasLiveTracking ? View.VISIBLE : View.GONE);

			boolean favoriteListGone = (UiSection.FAVORITES.listView == null || UiSection.FAVORITES.listView
					.getVisibility() == View.GONE);
			boolean dealListGone = (UiSection.DEALS.listView == null || UiSection.DEALS.listView.getVisibility() == View.GONE);
			boolean recommendationListGone = (UiSection.RECOMMENDATIONS.listView == null || UiSection.RECOMMENDATIONS.listView
					.getVisibility() == View.GONE);

			// The login teasers fill the space only when favorites, deals and recommendations are
			// all hidden and there is no live tracking. LOGGED_OUT shows the no-login one,
			// LOGIN_COMPLETED the login one, and any other state hides both.
			boolean isGone = favoriteListGone && dealListGone && recommendationListGone && !hasLiveTracking;

			if (isGone) {
				Profile.ProfileState toState = Profile.getState();

				teaserNoLogin.setVisibility(toState == Profile.ProfileState.LOGGED_OUT ? View.VISIBLE : View.GONE);
				teaserLogin
						.setVisibility(toState == Profile.ProfileState.LOGIN_COMPLETED ? View.VISIBLE : View.GONE);
			} else {
				teaserLogin.setVisibility(View.GONE);
				teaserNoLogin.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void changedTopSpace(int newTopSpace) {
		// The value is stored in every mode so later sub-fragments receive it in
		// onFragmentUiLoaded, but existing lists are only updated in pager mode.
		defaultTopSpace = newTopSpace;
		if (layoutStyle == LayoutStyle.VIEW_PAGER) {
			for (UiSection section : UiSection.values()) {
				if (section.listView != null) {
					section.listView.setTopSpace(newTopSpace);
				}
			}
		}
	}

	@Override
	public void onFragmentUiLoaded(ArgumentFragment argumentFragment) {
		// Each pager sub-fragment reports its views here. Its section is found by matching its
		// adapter, and the fragment's adapter, list and scroll view are then stored on that
		// section.
		DeliveryAreaSubFragment fragment = (DeliveryAreaSubFragment) argumentFragment;

		UiSection section = getSectionByFragment(fragment);
		if (section != null) {
			Log.d(TAG, "Loaded UI for section: " + section + " hash: " + section.hashCode());

			section.adapter = fragment.getAdapter();
			section.listView = fragment.getListView();
			section.scrollView = fragment.getScrollView();

			fragment.getListView().setTopSpace(defaultTopSpace);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are parcelled so onCreateView can show the same lists without a reload.
		outState.putParcelable(KEY_DELIVERY_AREA, dataDeliveryArea);
		outState.putParcelable(KEY_STORE_LIST, dataStoreList);
	}

	@Override
	public void onShopSelected(DeliveryArea area, Shop shop, Drawable shopLogo, Recommendation recommendation) {
		ShopActivity.enterShop(StartActivity.getInstance(), area, shop, shopLogo, recommendation);
	}

	private UiSection getSectionByFragment(DeliveryAreaSubFragment subfragment) {
		// Uses the pager adapter's identity match on adapters; returns null when the fragment's
		// adapter belongs to no section currently shown.
		return pagerAdapter.getSectionByPosition(pagerAdapter.getItemPosition(subfragment));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Records the outgoing section so refreshListPosition sees a real change and repositions
		// the new list.
		previousSection = getActiveSection();
		activeSection = pagerAdapter.getSectionByPosition(position);
		refreshListPosition();
		FakeActionBarManager.getInstance().updateButtonModes();
	}

	public UiSection getActiveSection() {
		return activeSection;
	}

	@Override
	public void onProfileStateChanged(Profile.ProfileState fromState, Profile.ProfileState toState) {
		updateTeasersAndData();
	}

	/**
	 * Re-pushes the same data with keepCurrentSectionIfPossible set, so a favorite or login change
	 * can add or remove tabs without leaving the current tab.
	 */
	protected void updateTeasersAndData() {
		updateTeaserVisibilities();
		setListAdapterData(dataStoreList, dataDeliveryArea, true);
	}

	@Override
	public void onProfileRefresh() {
	}

	@Override
	public void onFavoriteAdded(int storeId) {
		updateTeasersAndData();
	}

	@Override
	public void onFavoriteDeleted(int storeId) {
		updateTeasersAndData();
	}

	/**
	 * Maps the current section list onto pages. Sub-fragments are created blank and bound to their
	 * section's adapter in instantiateItem.
	 */
	@SuppressLint("UseSparseArrays")
	private class DeliveryAreaStatePagerAdapter extends FragmentStatePagerAdapter {

		private List<UiSection> sections = new ArrayList<DeliveryAreaFragment.UiSection>(0);
		private Map<Integer, DeliveryAreaSubFragment> fragments = new HashMap<Integer, DeliveryAreaSubFragment>();

		public DeliveryAreaStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return new DeliveryAreaSubFragment();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass either restores a saved fragment or calls getItem; in both cases the
			// adapter is bound afterwards.
			DeliveryAreaSubFragment f = (DeliveryAreaSubFragment) super.instantiateItem(container, position);
			UiSection s = sections.get(position);
			s.tabPosition = position;
			f.setAdapter(s.adapter);
			f.setListener(DeliveryAreaFragment.this);
			fragments.put(position, f);
			return f;
		}

		@Override
		public int getItemPosition(Object item) {
			int i;
			DeliveryAreaSubFragment f = (DeliveryAreaSubFragment) item;
			for (i = 0; i < sections.size(); i++) {
				if (sections.get(i).adapter == f.getAdapter()) {
					return i;
				}
			}
			i = POSITION_NONE;
			return i;
		}

		public UiSection getSectionByPosition(int position) {
			// Out-of-range positions, including POSITION_NONE, yield null instead of an exception.
			if (position < 0 || position >= getCount()) {
				return null;
			}

			return sections.get(position);
		}

		@Override
		public int getCount() {
			return sections.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			UiSection section = sections.get(position);
			// Upper-casing uses German locale rules, matching the German section titles.
			return section.name.toUpperCase(Locale.GERMANY);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);

			// After every update, each tab view in the indicator gets wrap-content layout, no
			// margins, 15/10 dp padding and a tab background tinted with its section colour.
			LinearLayout ll = (LinearLayout) pagerIndicator.getChildAt(0);
			for (int i = 0; i < ll.getChildCount() && i < sections.size(); i++) {
				TextView tab = (TextView) ll.getChildAt(i);
				LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				llParams.setMargins(0, 0, 0, 0);
				tab.setLayoutParams(llParams);
				tab.setPadding(35, 20, 35, 20);

				// mutate gives each tab its own drawable state, so one tab's colour filter does
				// not tint the others.
				Drawable d = getResources().getDrawable(R.drawable.custom_tab_indicator).mutate();
				int color = sections.get(i).color;
				d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				tab.setBackgroundDrawable(d);

				tab.setPadding(Utils.dp(15), Utils.dp(10), Utils.dp(15), Utils.dp(10));

			}
		}

		public void setSections(List<UiSection> sections, boolean keepCurrentSectionIfPossible) {
			// The current section is read before the list is replaced, because the old positions
			// are lost afterwards.
			UiSection currentSection = getSectionByPosition(viewPager.getCurrentItem());
			this.sections = sections;

			if (pagerIndicator != null) {
				notifyDataSetChanged();
				pagerIndicator.notifyDataSetChanged();
			}

			try {
				notifyDataSetChanged();
			} catch (Exception e) {
			}

			// Stays on the previous section when requested and it is still listed; otherwise it
			// falls back to getInitialTabPosition, for example the deals tab for a deals search.
			if (keepCurrentSectionIfPossible && currentSection != null && sections.contains(currentSection)) {
				viewPager.setCurrentItem(sections.indexOf(currentSection));
			} else {
				viewPager.setCurrentItem(getInitialTabPosition());
			}

		}
	}

}
