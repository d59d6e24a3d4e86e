/*
 * Reads shop display settings from a wrapped JSON object: colour strings under "colors" and text
 * fields under "info", each keyed by the string an enum constant returns from toString, plus an
 * opening page value. Colour lookups turn a null type, a missing key or an empty string into null,
 * and the overloads add a fallback on top of that. Instances pass between Android components as a
 * Parcelable that holds the whole JSON text and is parsed again on the receiving side.
 */
package de.alrivel.entity;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopConfig extends JsonDataObject implements Parcelable {

	/**
	 * Each constant carries the key looked up inside the "colors" object, and toString returns
	 * that key, so renaming a constant does not change which JSON entry it reads.
	 */
	public static enum ColorType {
		CartBanner_Foreground("cartb_fg"),
		CartBanner_Background("cartb_bg"),
		CartItem_Foreground("carti_fg"),
		CartItem_Background("carti_bg"),
		CartItemSumButtons_Background("carti_sumbtn_bg"),
		CartItemSum_Foreground("carti_sum_fg"),
		CartItemSum_Background("carti_sum_bg"),
		CartTop_Background("cart_top_bg"), 
		CartBottom_Background("cart_bottom_bg"),
		CartSubItem_Foreground("cartsi_fg"),
		CartSubItemPrice_Foreground("cartsi_price_fg"),
		CartSubItemPrice_Background("cartsi_price_bg"),
		
		ArticleGroupHeader_Background("artgh_bg"),
		ArticleGroupHeader_TitleForeground("artgh_name_fg"),
		ArticleGroupHeader_DescForeground("artgh_desc_fg"),
		
		TableRowEven_Foreground("artl1_fg"),
		TableRowEven_Background("artl1_bg"),
		TableRowOdd_Foreground("artl2_fg"),
		TableRowOdd_Background("artl2_bg"),

		TableBackground("table_bg"),
		ArticleHeader_Background("artth_bg"),
		ArticleHeader_Foreground("artth_fg"),
		ArticleLineSeparator("artl_linesep"),
		
		Button_Foreground("button_fg"),
		
		ShopTint_Foreground("list_fg"),
		ShopTint_Background("list_bg"),
		;
		
		private final String name;
		
		private ColorType(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Each constant carries the key looked up inside the "info" object, returned by toString.
	 */
	public static enum InfoType {
		Phone("phone"), 
		AdditiveText("additive_text"),
		ShopInfoText("shopinfo_text"),
		MinOrderText("min_order_text"),
		DeliveryText("delivery_text"),
		DeliveryCostText("delivery_cost_text"),
		ImprintText("imprint_text"),
		StreetAddress("street_address"),
		CityAddress("city_address");
		
		private final String name;
		
		private InfoType(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	public ShopConfig(JSONObject data) {
		super(data);
	}

	/**
	 * Returns the parsed ARGB value or null. A missing key makes getString throw a JSONException,
	 * which is swallowed, so absent and empty entries both give null. A present but unparseable
	 * string still reaches Color.parseColor, which throws IllegalArgumentException.
	 */
	public Integer getColor(ColorType type) {
		if (type == null)
			return null;
		String color = null;
		try {
			JSONObject colorsObject = getObjectFromJson("colors");
			if (colorsObject != null)
				color = colorsObject.getString(type.toString());
		} catch (JSONException e) {
		}
		if (color != null && color.length() > 0)
			return Color.parseColor(color);
		else
			return null;
	}
	
	/**
	 * Falls back to a second colour key. If type has no entry, the colour of defaultType is
	 * returned, which may itself be null.
	 */
	public Integer getColor(ColorType type, ColorType defaultType) {
		Integer defaultArgb = getColor(defaultType);
		Integer argb = getColor(type);
		return argb != null ? argb : defaultArgb;
	}

	public Integer getColor(ColorType type, int defaultColor) {
		Integer argb = getColor(type);
		return argb != null ? argb : defaultColor;
	}

	/**
	 * Returns the text under the enum's key in "info", or null when the type is null or the key is
	 * missing.
	 */
	public String getInfo(InfoType type) {
		if (type == null)
			return null;
		String text = null;
		try {
			JSONObject infoObject = getObjectFromJson("info");
			if (infoObject != null)
				text = infoObject.getString(type.toString());
		} catch (JSONException e) {
		}
		return text;
	}

	public String getOpeningPage() {
		return getStringFromJson("opening_page");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toJsonString());
	}

	/**
	 * Rebuilds the config from the JSON string that writeToParcel stored. A parse failure is
	 * logged and yields null rather than an exception.
	 */
	public static final Parcelable.Creator<ShopConfig> CREATOR = new Parcelable.Creator<ShopConfig>() {

		@Override
		public ShopConfig createFromParcel(Parcel source) {
			ShopConfig res = null;
			try {
				res = new ShopConfig(new JSONObject(source.readString()));
			} catch (JSONException e) {
				Log.e("SHOP", "ShopConfig parcel problem: " + e.getMessage());
			}
			return res;
		}

		@Override
		public ShopConfig[] newArray(int size) {
			return new ShopConfig[size];
		}

	};

}
