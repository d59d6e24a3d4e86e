package de.alrivel.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.alrivel.R;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.PaymentMethod;
import de.alrivel.entity.Shop;
import de.alrivel.entity.ShopConfig;
import de.alrivel.networking.BitmapCache;
import de.alrivel.networking.BitmapRequestCompleted;

import java.util.Map;

/**
 * Shop information of the shop screen (end drawer of the layout "shop"): logo, name, address,
 * phone, opening hours, minimum order, delivery cost, payment methods and the shop's own texts.
 * The texts of the shop config's info take precedence over the values of the shop list entry;
 * sections without text are hidden.
 */
public class ShopInfoFragment extends SherlockFragment {

	private Shop shop;
	private ShopConfig config;
	private Map<String, String> resources;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.shop_info, container, false);
		if (shop != null) {
			fill(v);
		}
		return v;
	}

	/**
	 * Shows the information of the given shop.
	 *
	 * @param shop the shop from the shop list
	 * @param config the shop config from the core (may be null)
	 * @param resources the shop resources from the core; "logo_hash" gives the logo
	 */
	public void setInfoData(Shop shop, ShopConfig config, Map<String, String> resources) {
		this.shop = shop;
		this.config = config;
		this.resources = resources;
		if (getView() != null && shop != null) {
			fill(getView());
		}
	}

	private void fill(View v) {
		setText(v, R.id.shop_info_name, shop.getDisplayName(), false);

		String address = join(info(ShopConfig.InfoType.StreetAddress), info(ShopConfig.InfoType.CityAddress), "\n");
		if (address == null) {
			String street = shop.getStringFromJson("street") != null ? shop.getStreetAddress() : null;
			address = join(street, join(shop.getZipcode(), shop.getCity(), " "), "\n");
		}
		setText(v, R.id.shop_info_address, address, true);
		setText(v, R.id.shop_info_phone, info(ShopConfig.InfoType.Phone), true);
		setText(v, R.id.shop_info_hours, shop.getOpeningHoursReadable(), true);

		String minOrder = info(ShopConfig.InfoType.MinOrderText);
		if (minOrder == null) {
			Integer cents = shop.getIntegerFromJson("min_order");
			minOrder = cents != null ? Utils.readablePriceString(cents) : null;
		}
		setText(v, R.id.shop_info_minorder, minOrder, true);

		String deliveryCost = info(ShopConfig.InfoType.DeliveryCostText);
		if (deliveryCost == null) {
			int cents = shop.getDeliveryCost();
			deliveryCost = cents > 0 ? Utils.readablePriceString(cents) : getString(R.string.shop_info_free);
		}
		setText(v, R.id.shop_info_deliverycost, join(deliveryCost, info(ShopConfig.InfoType.DeliveryText), "\n"), true);

		String payments = null;
		for (PaymentMethod method : shop.getPaymentMethods()) {
			String label = method.getLabel();
			if (label.length() == 0) {
				label = method.getType().getTitle();
			}
			payments = join(payments, label, "\n");
		}
		setText(v, R.id.shop_info_payment, payments, true);

		setText(v, R.id.shop_info_text, info(ShopConfig.InfoType.ShopInfoText), true);
		setText(v, R.id.shop_info_additives, info(ShopConfig.InfoType.AdditiveText), true);
		setText(v, R.id.shop_info_imprint, info(ShopConfig.InfoType.ImprintText), true);

		ImageView logo = (ImageView) v.findViewById(R.id.shop_info_logo);
		String logoHash = resources != null ? resources.get(Shop.RES_SHOP_LOGO) : null;
		if (logoHash != null && logoHash.length() > 0) {
			logo.setVisibility(View.VISIBLE);
			BitmapCache.getInstance().loadBitmapFromHash(logoHash + "/200.jpg", new BitmapRequestCompleted(logo));
		} else {
			logo.setVisibility(View.GONE);
		}
	}

	private String info(ShopConfig.InfoType type) {
		String text = config != null ? config.getInfo(type) : null;
		return text != null && text.trim().length() > 0 ? text.trim() : null;
	}

	/**
	 * Joins two texts, leaving out empty ones; null if both are empty.
	 */
	private static String join(String a, String b, String separator) {
		boolean hasA = a != null && a.trim().length() > 0;
		boolean hasB = b != null && b.trim().length() > 0;
		if (hasA && hasB) {
			return a.trim() + separator + b.trim();
		}
		return hasA ? a.trim() : (hasB ? b.trim() : null);
	}

	/**
	 * Sets the text; an empty text hides the view, or with hideSection the view's section (its
	 * parent with the heading).
	 */
	private static void setText(View root, int id, String text, boolean hideSection) {
		TextView view = (TextView) root.findViewById(id);
		boolean empty = text == null || text.length() == 0;
		view.setText(empty ? "" : text);
		View section = hideSection ? (View) view.getParent() : view;
		section.setVisibility(empty ? View.GONE : View.VISIBLE);
	}
}
