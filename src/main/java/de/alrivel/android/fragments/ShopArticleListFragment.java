/*
 * Shows one group of shop items in a ShopListView. setShopGroup must be called before the view is
 * created, because onCreateView hands the stored group, parent, config and delegate to the list,
 * and getTitle and onSaveInstanceState read the group. The list is built with transparent padding
 * views above and below it. The list scrolls to the top whenever the shown group differs from the
 * group saved in the instance state, so a restored scroll position is kept only for that same
 * group.
 */
package de.alrivel.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.actionbarsherlock.app.SherlockFragment;

import de.alrivel.R;
import de.alrivel.android.views.ShopListView;
import de.alrivel.entity.ShopConfig;
import de.alrivel.entity.ShopItem;

public class ShopArticleListFragment extends SherlockFragment implements TitledFragment {

	private static final String KEY_SHOP_GROUP_ID = "KEY_SHOP_GROUP_ID";
	private ShopConfig shopConfig;
	private ShopItem shopGroup;
	private ShopItem parent;
	private ShopListView.ShopListViewDelegate listDelegate;
	/**
	 * The group id read back from saved state; scrollToTop leaves the position alone while the
	 * current group has this id.
	 */
	private String restoredShopGroupId;
	
	private ShopListView shopListView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.shop_article_list, container, false);
		
		View paddingHeader = new View(v.getContext());
		paddingHeader.setBackgroundColor(Color.TRANSPARENT);
		// Converts 10 dp to pixels: at a density of 2.0 this gives 20. The int cast truncates any
		// fraction.
		paddingHeader.setMinimumHeight((int)(10 * getResources().getDisplayMetrics().density));
		
		View paddingFooter = new View(v.getContext());
		paddingFooter.setBackgroundColor(Color.TRANSPARENT);
		paddingFooter.setMinimumHeight((int)(10 * getResources().getDisplayMetrics().density));
		
		if (savedInstanceState != null) {
			restoredShopGroupId = savedInstanceState.getString(KEY_SHOP_GROUP_ID);
		}
		
		ViewGroup navcontainer = (ViewGroup)v.findViewById(R.id.shop_articlenavigation_container);
		
		// Assigns the field and adds the list in a single step. The list uses the container's
		// context, so container must not be null.
		navcontainer.addView(shopListView = new ShopListView(container.getContext(), null, 0, paddingHeader, paddingFooter));
		
		shopListView.setTableHeaderTitleEnabled(false);
		
		shopListView.setDelegate(listDelegate);
		
		// All three values come from setShopGroup; until it is called they are null.
		shopListView.setData(shopConfig, shopGroup, parent);
		
		scrollToTop();
		
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public String getTitle() {
		// The title is the group's name.
		return shopGroup.getName();
	}
	
	public void setShopGroup(ShopItem parent, ShopItem group, ShopConfig cfg, ShopListView.ShopListViewDelegate listDelegate) {
		this.shopGroup = group;
		this.parent = parent;
		this.shopConfig = cfg;
		this.listDelegate = listDelegate;
		
		// A group without a title gets one added, which changes the ShopItem object passed in.
		if (this.shopGroup.hasNoTitle()) this.shopGroup.addTitle();

		// Wenn bestehendes ShopListView schon gesetzt ist, scroll auf die erste Zeile
		scrollToTop();
	}

	private void scrollToTop() {
		// Example: with "42" saved and group "42" restored, there is no scroll; with group "43",
		// the list jumps to the first row. A null id always scrolls.
		if (shopListView != null && (shopGroup.getId() == null || !shopGroup.getId().equals(restoredShopGroupId))) {
			// Wenn bestehendes ShopListView schon gesetzt ist, scroll auf die erste Zeile
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					shopListView.setSelectionFromTop(0, 0);	
				}
			});
		}
	}
	
	public ShopItem getShopGroup() {
		return this.shopGroup;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
	    super.onViewStateRestored(savedInstanceState);
	    scrollToTop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the shown group's id, which may be null; restoring it lets scrollToTop keep the
		// scroll position.
		outState.putString(KEY_SHOP_GROUP_ID, this.shopGroup.getId());
	}
	
	/**
	 * The empty body means scroll events are ignored.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	
}
