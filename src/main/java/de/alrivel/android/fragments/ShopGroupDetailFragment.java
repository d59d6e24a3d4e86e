package de.alrivel.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.viewpagerindicator.TabPageIndicator;

import de.alrivel.R;
import de.alrivel.android.utils.Utils;
import de.alrivel.android.views.ShopListView;
import de.alrivel.entity.ShopConfig;
import de.alrivel.entity.ShopItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail part of the shop screen: the pages of the current group (the group's own articles and its
 * sub pages) as tabs over a ViewPager, one ShopArticleListFragment per page. Reports the page shown
 * to its delegate.
 */
public class ShopGroupDetailFragment extends SherlockFragment implements ViewPager.OnPageChangeListener {

	/**
	 * Receives the skey of the page the user looks at.
	 */
	public interface ShopGroupDetailDelegate {
		void didNavigateToPage(String sKey);
	}

	private ViewPager viewPager;
	private TabPageIndicator pageIndicator;

	private ShopItem group;
	private final List<ShopItem> pages = new ArrayList<ShopItem>();
	private ShopConfig config;
	private ShopGroupDetailDelegate delegate;
	private ShopListView.ShopListViewDelegate listDelegate;
	private String openingSkey;
	private boolean pendingData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.shop_group_detail, container, false);
		viewPager = (ViewPager) v.findViewById(R.id.shop_groupdetail_pager);
		pageIndicator = (TabPageIndicator) v.findViewById(R.id.shop_groupdetail_indicator);
		pageIndicator.setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// data handed over before the view existed
		if (pendingData) {
			showPages();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewPager = null;
		pageIndicator = null;
		pendingData = group != null;
	}

	/**
	 * Shows the pages of a group and opens the page whose skey is openingSkey (the first page if no
	 * page has it).
	 *
	 * @param group the group, passed to the pages as their parent
	 * @param pages the resolved pages; entries without items are left out
	 * @param config colours of the shop
	 * @param delegate receives the page shown
	 * @param listDelegate receives the articles tapped on the pages
	 * @param openingSkey skey of the page to open, may be null
	 */
	public void setDetailGroup(ShopItem group, List<ShopItem> pages, ShopConfig config, ShopGroupDetailDelegate delegate,
			ShopListView.ShopListViewDelegate listDelegate, String openingSkey) {
		this.group = group;
		this.pages.clear();
		if (pages != null) {
			for (ShopItem page : pages) {
				if (page != null && page.getChildren() != null) {
					this.pages.add(page);
				}
			}
		}
		this.config = config;
		this.delegate = delegate;
		this.listDelegate = listDelegate;
		this.openingSkey = openingSkey;
		if (viewPager != null && isAdded()) {
			showPages();
		} else {
			pendingData = true;
		}
	}

	private void showPages() {
		pendingData = false;
		// A new adapter per group, so no page state of the former group is applied to the new pages.
		viewPager.setAdapter(new PageAdapter(getChildFragmentManager(), group, new ArrayList<ShopItem>(pages), config, listDelegate));
		pageIndicator.setViewPager(viewPager);
		pageIndicator.setOnPageChangeListener(this);
		pageIndicator.notifyDataSetChanged();
		pageIndicator.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE);

		int openingIndex = 0;
		if (openingSkey != null) {
			for (int i = 0; i < pages.size(); i++) {
				if (openingSkey.equals(pages.get(i).getSkey())) {
					openingIndex = i;
					break;
				}
			}
		}
		if (!pages.isEmpty()) {
			pageIndicator.setCurrentItem(openingIndex);
			// setCurrentItem reports only a change of page, so the opened page is reported here
			onPageSelected(openingIndex);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (delegate != null && position >= 0 && position < pages.size()) {
			delegate.didNavigateToPage(pages.get(position).getSkey());
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * One ShopArticleListFragment per page; the tab title is the page name.
	 */
	private static class PageAdapter extends FragmentStatePagerAdapter {

		private final ShopItem parent;
		private final List<ShopItem> adapterPages;
		private final ShopConfig pageConfig;
		private final ShopListView.ShopListViewDelegate pageListDelegate;

		PageAdapter(FragmentManager fm, ShopItem parent, List<ShopItem> adapterPages, ShopConfig pageConfig,
				ShopListView.ShopListViewDelegate pageListDelegate) {
			super(fm);
			this.parent = parent;
			this.adapterPages = adapterPages;
			this.pageConfig = pageConfig;
			this.pageListDelegate = pageListDelegate;
		}

		@Override
		public Fragment getItem(int position) {
			ShopArticleListFragment fragment = new ShopArticleListFragment();
			fragment.setShopGroup(parent, adapterPages.get(position), pageConfig, pageListDelegate);
			return fragment;
		}

		@Override
		public int getCount() {
			return adapterPages.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String name = adapterPages.get(position).getName();
			return name != null ? Utils.escapeSuperScriptedSingsInTitle(name) : "";
		}
	}
}
