/*
 * Wraps one selection group as JSON and keeps a client-side count of chosen SelectionItems next to
 * it. The items are parsed lazily on the first getItems call, which also seeds the count map from
 * each item's "cur_count". After that, setSelectionCount changes the counts. getDescription
 * prefers a non-empty "desc" and otherwise builds its text from the counts.
 */
package de.alrivel.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Selection extends JsonDataObject implements SelectableItemContainer  {

	/**
	 * Stays null until getItems has parsed "items", and remains null when that array is missing or
	 * empty.
	 */
	private List<SelectionItem> items;
	/**
	 * Chosen items with their counts; getItems puts only positive counts here, and
	 * setSelectionCount removes an entry when given 0.
	 */
	private Map<ShopItem, Integer> selectionMap = new HashMap<ShopItem, Integer>();
	private String description;

	/**
	 * Creates an empty selection
	 */
	public Selection() {
		this(null);
	}

	public Selection(JSONObject json) {
		super(json);
	}

	public int getSelectionPrice() {
		// Integer.parseInt throws NumberFormatException when "price" is missing or not a whole
		// number; the same holds for "actual_price" below.
		return Integer.parseInt(getStringFromJson("price"));
	}

	public int getSelectionActualPrice() {
		return Integer.parseInt(getStringFromJson("actual_price"));
	}

	public void setSelectionCount(ShopItem item, Integer count) {
		// A count of 0 drops the entry instead of storing 0, so getDescription lists only chosen
		// items.
		if (count == 0) {
			selectionMap.remove(item);
		} else {
			selectionMap.put(item, count);
		}
		// Cleared after any change of counts, so the text built from the old counts is no longer
		// kept.
		description = null;
	}

	public int getSelectionCount(ShopItem item) {
		return selectionMap.get(item) == null ? 0 : selectionMap.get(item);
	}

	public String getId() {
		return getStringFromJson("id");
	}

	public String getName() {
		return getStringFromJson("name");
	}

	/**
	 * A non-empty "desc" in the JSON wins. getItems() is called before selectionMap is checked
	 * because on first use it fills the map from "cur_count". The built text lists selected items
	 * in HashMap order. The delete removes the trailing separator: "2x Salami, Ham, " becomes "2x
	 * Salami, Ham".
	 */
	public String getDescription() {
		String desc = getStringFromJson("desc", description);
		if ((desc == null || desc.length() == 0) && this.getItems() != null && selectionMap.size() > 0) {
			StringBuilder b = new StringBuilder();
			for (ShopItem i : selectionMap.keySet()) {
				if (this.getSelectionCount(i) > 1) {
					b.append(this.getSelectionCount(i) + "x " + i.getName() + ", ");
				} else {
					b.append(i.getName() + ", ");
				}
			}
			b.delete(b.length()-2, b.length());
			desc = b.toString();
		}
		return desc;
	}

	public String getPrompt() {
		return getStringFromJson("prompt");
	}

	public List<SelectionItem> getItems() {
		// Parsed only once, so later calls return the same list and the same item objects that key
		// selectionMap.
		if (items == null) {
			JSONArray it = getArrayFromJson("items");
			if (it != null) {
				try {
					if (it.length() > 0) {
						items = new ArrayList<SelectionItem>(it.length());
						for (int i = 0; i < it.length(); i++) {
							JSONObject o = it.getJSONObject(i);
							SelectionItem item = new SelectionItem(o, this);
							// Items the server marks as already chosen are entered into
							// selectionMap here.
							if (item.getCurrentCount() > 0) {
								setSelectionCount(item, item.getCurrentCount());
							}
							items.add(item);
						}
					}
				} catch (JSONException e) {
				}
			}
		}
		return items;
	}

	public List<Integer> getPath() {
		List<Integer> path = new ArrayList<Integer>();
		JSONArray jsonpath = getArrayFromJson("path");
		if (jsonpath != null) {
			for (int i = 0; i < jsonpath.length(); i++) {
				path.add(jsonpath.optInt(i));
			}
		}
		return path;
	}

	public int getCurCount() {
		return getJson().optInt("cur_count", 0);
	}

	public int getMinCount() {
		return getJson().optInt("min_count", 0);
	}

	public int getMaxCount() {
		return getJson().optInt("max_count", 0);
	}

	@Override
	public List<? extends SelectableItemContainer> getSelectableSubItems() {
		return getItems();
	}
}
