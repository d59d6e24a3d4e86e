package de.alrivel.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.alrivel.R;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.Shop;
import de.alrivel.entity.ShopItem;
import de.alrivel.networking.BitmapCache;
import de.alrivel.networking.BitmapRequestCompleted;
import de.alrivel.networking.NetworkRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Group navigation of the shop screen (start drawer of the layout "shop"): lists the groups of the
 * shop's root item and reports the chosen group to its delegate. setNavigationGroup opens the group
 * that holds the initial page. Above the list it shows the shop header image and, for logged-out
 * users, the deal teaser (view shop_dealteaser).
 */
public class ShopGroupNavigationFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	/**
	 * Receives the group the user (or setNavigationGroup) navigated to.
	 */
	public interface ShopGroupNavigationDelegate {
		/**
		 * @param group the group to show
		 * @param fromGroup the group shown before, null on the first navigation
		 * @param openingSkey skey of the page of the group to open first, may be null
		 */
		void didNavigateToGroup(ShopItem group, ShopItem fromGroup, String openingSkey);
	}

	private ShopGroupNavigationDelegate delegate;
	private final List<ShopItem> groups = new ArrayList<ShopItem>();
	private ShopItem currentGroup;
	private Integer shopBgColor;
	private boolean dealTeaserVisible;
	private int dealTeaserDiscount;
	private Map<String, String> resources;

	private ListView listView;
	private GroupAdapter adapter;
	private ImageView headerImageView;
	private View dealTeaser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.shop_group_navigation, container, false);
		headerImageView = (ImageView) v.findViewById(R.id.shop_groupnavigation_header);
		listView = (ListView) v.findViewById(R.id.shop_groupnavigation_list);
		listView.setAdapter(adapter = new GroupAdapter(inflater));
		listView.setOnItemClickListener(this);
		// values set before the view existed
		updateDealTeaser(v);
		updateHeaderImage();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		listView = null;
		adapter = null;
		headerImageView = null;
		dealTeaser = null;
	}

	public void setDelegate(ShopGroupNavigationDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * The shop's tint marks the current group; null keeps the default marking.
	 */
	public void setShopBgColor(Integer color) {
		shopBgColor = color;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows or hides the deal teaser; discount is the exclusive discount for logged-in customers in
	 * percent. The teaser view (id shop_dealteaser) is inflated the first time it is shown.
	 */
	public void setDealTeaserVisible(boolean visible, int discount) {
		dealTeaserVisible = visible;
		dealTeaserDiscount = discount;
		updateDealTeaser(getView());
	}

	/**
	 * Shop resources from the core; the "shop:header" image, if any, is shown above the groups.
	 */
	public void setResources(Map<String, String> resources) {
		this.resources = resources;
		updateHeaderImage();
	}

	/**
	 * Lists the groups (children with a sub page) of the given root and navigates to the group that
	 * holds the page initialPage, or to the first group if none does. A root without groups is
	 * itself the group to show.
	 */
	public void setNavigationGroup(ShopItem root, String initialPage) {
		groups.clear();
		if (root == null) {
			currentGroup = null;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		List<? extends ShopItem> children = root.getChildren();
		if (children != null) {
			for (ShopItem child : children) {
				if (child.hasSubPage()) {
					groups.add(child);
				}
			}
		}
		// a group object from an earlier root is not in the new list, so the delegate reloads
		currentGroup = null;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		ShopItem target = null;
		if (initialPage != null && initialPage.length() > 0) {
			for (ShopItem group : groups) {
				if (initialPage.equals(group.getSkey()) || containsPage(group, initialPage)) {
					target = group;
					break;
				}
			}
		}
		if (target == null) {
			target = groups.isEmpty() ? root : groups.get(0);
		}
		navigateToGroup(target, initialPage);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ShopItem group = (ShopItem) parent.getItemAtPosition(position);
		if (group != null) {
			navigateToGroup(group, group.getSkey());
		}
	}

	private void navigateToGroup(ShopItem group, String openingSkey) {
		ShopItem fromGroup = currentGroup;
		currentGroup = group;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (delegate != null) {
			delegate.didNavigateToGroup(group, fromGroup, openingSkey);
		}
	}

	/**
	 * Looks for a page with the given skey among the already known children of the item, at any
	 * depth.
	 */
	private static boolean containsPage(ShopItem item, String skey) {
		List<? extends ShopItem> children = item.getChildren();
		if (children != null) {
			for (ShopItem child : children) {
				if (skey.equals(child.getSkey()) || containsPage(child, skey)) {
					return true;
				}
			}
		}
		return false;
	}

	private void updateDealTeaser(View root) {
		if (root == null) {
			return;
		}
		if (dealTeaser == null && dealTeaserVisible) {
			ViewStub stub = (ViewStub) root.findViewById(R.id.shop_dealteaser_stub);
			if (stub != null) {
				dealTeaser = stub.inflate();
			}
		}
		if (dealTeaser != null) {
			if (dealTeaser instanceof TextView) {
				((TextView) dealTeaser).setText(getString(R.string.shop_dealteaser_text, dealTeaserDiscount));
			}
			dealTeaser.setVisibility(dealTeaserVisible ? View.VISIBLE : View.GONE);
		}
	}

	private void updateHeaderImage() {
		if (headerImageView == null) {
			return;
		}
		final String hash = resources != null ? resources.get(Shop.RES_SHOP_HEADER) : null;
		if (hash == null || hash.length() == 0) {
			headerImageView.setVisibility(View.GONE);
			return;
		}
		final ImageView imageView = headerImageView;
		BitmapCache.getInstance().loadBitmapFromHash(hash, new BitmapRequestCompleted(imageView) {
			@Override
			public void requestCompleted(NetworkRequest request, Bitmap bitmap) {
				super.requestCompleted(request, bitmap);
				if (bitmap != null) {
					imageView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * One text row per group; the current group is marked with the shop tint.
	 */
	private class GroupAdapter extends BaseAdapter {

		private final LayoutInflater inflater;

		GroupAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public ShopItem getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView row = (TextView) (convertView != null ? convertView
					: inflater.inflate(R.layout.shop_group_navigation_row, parent, false));
			ShopItem group = getItem(position);
			String name = group.getName();
			row.setText(name != null ? Utils.superScriptedHtmlString(name) : "");
			if (group == currentGroup) {
				int color = shopBgColor != null ? shopBgColor.intValue() : 0xFF888888;
				// the tint at low alpha, as the other shop lists mark pressed or selected rows
				row.setBackgroundColor((color & 0x00FFFFFF) | 0x27000000);
			} else {
				row.setBackgroundColor(0x00000000);
			}
			return row;
		}
	}
}
