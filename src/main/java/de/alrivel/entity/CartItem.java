/*
 * Represents one cart line on top of ShopItem, reading editability, count and nested items from
 * its JSON. The nested CartItem list is built once and then cached.
 */
package de.alrivel.entity;

import de.alrivel.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartItem extends ShopItem {
    private List<CartItem> children;

    public CartItem(JSONObject json) {
        super(json);
    }

    public boolean isEditable() {
        // The value is read as a string, so only a case-insensitive "true" gives true; anything
        // else, including null, gives false.
        return Boolean.valueOf(getStringFromJson("editable"));
    }

    @Override
    public String getBasePriceReadable() {
        return Utils.readablePriceString(getBasePrice());
    }

    public int getCount() {
        return getIntegerFromJson("count");
    }

    @Override
    public List<CartItem> getChildren() {
        // Cached once built. If "items" is absent, the field stays null and the lookup repeats on
        // the next call. On a JSONException the partly filled list is kept.
        if (children == null) {
            JSONArray items = getArrayFromJson("items");
            if (items != null) {
                try {
                    children = new ArrayList<>(items.length());
                    for (int i = 0; i < items.length(); i++) {
                        children.add(new CartItem(items.getJSONObject(i)));
                    }
                } catch (JSONException ignored) {}
            }
        }
        return children;
    }
}
