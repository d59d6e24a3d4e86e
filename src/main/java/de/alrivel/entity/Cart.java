/*
 * Wraps one cart JSON object and reads its total and its "items" array on demand, turning each
 * item into a CartItem. The parsed item list is built on the first getItems call and then cached,
 * while getItemCount reads the array length again on every call. A separate list of order values
 * starts empty, is exposed through getOrderValues and is searched by type. Missing or malformed
 * JSON fields give 0 or shorter results here instead of exceptions.
 */
package de.alrivel.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cart {
    private List<OrderValue> orderValues;
    private List<CartItem> items;
    private JSONObject json;

    public Cart(JSONObject json) {
        this.json = json;
        orderValues = new ArrayList<>();
    }

    /**
     * Gives 0 when "total" is absent or not an int, because the JSONException is swallowed.
     */
    public int getTotal() {
        int total = 0;
        try {
            total = json.getInt("total");
        } catch (JSONException e) { }
        return total;
    }

    public List<CartItem> getItems() {
        // Built once: a missing "items" array caches an empty list, and a failure partway keeps
        // the items parsed so far. When json is null the result is null.
        if (items == null && json != null) {
            items = new ArrayList<>();
            try {
                JSONArray children = json.getJSONArray("items");
                for (int i = 0; i < children.length(); i++) {
                    items.add(new CartItem(children.getJSONObject(i)));
                }
            } catch (JSONException e) { }
        }
        return items;
    }

    public int getItemCount() {
        int count = 0;
        // Counts the raw array entries without building CartItem objects, so the cached list is
        // neither used nor created.
        if (json != null && json.has("items")) {
            try {
                JSONArray children = json.getJSONArray("items");
                count = children.length();
            } catch (JSONException e) {}
        }
        return count;
    }

    public int getItemSum() {
        int sum = 0;
        // Each item adds its getPrice().intValue() once; its "count" field is not consulted.
        for(CartItem item : getItems()) {
            sum += item.getPrice().intValue();
        }

        return sum;
    }

    // order value
    public OrderValue getOrderValue(Integer type) {
        // Returns the first order value whose type matches, or null when none does.
        for (OrderValue ov : orderValues) {
            if (ov.getType() == type) {
                return ov;
            }
        }
        return null;
    }

    public List<OrderValue> getOrderValues() {
        return orderValues;
    }

    public List<OrderValue> getOrderValuesCartTotalRelevant() {
        // Checks five types in a fixed order: delivery cost, deposit, payment fee, exclusive
        // discount and voucher paid. Each is added only if present and nonzero. For example, a
        // deposit of 50 and a payment fee of 0 give a one-element list holding the deposit.
        List<OrderValue> ov = new ArrayList<>();

        OrderValue value = null;

        value = getOrderValue(OrderValue.ORDER_VALUE_TYPE_DELIVERY_COST);
        if (value != null && value.getValue() != 0) {
            ov.add(value);
        }

        value = getOrderValue(OrderValue.ORDER_VALUE_TYPE_DEPOSIT);
        if (value != null && value.getValue() != 0) {
            ov.add(value);
        }

        value = getOrderValue(OrderValue.ORDER_VALUE_TYPE_PAYMENT_FEE);
        if (value != null && value.getValue() != 0) {
            ov.add(value);
        }

        value = getOrderValue(OrderValue.ORDER_VALUE_TYPE_EXCLUSIVE_DISCOUNT);
        if (value != null && value.getValue() != 0) {
            ov.add(value);
        }

        // order value: voucher paid
        value = getOrderValue(OrderValue.ORDER_VALUE_TYPE_VOUCHER_PAID);
        if (value != null && value.getValue() != 0) {
            ov.add(value);
        }

        // Callers get null rather than an empty list when no type qualified.
        if (ov.size() < 1) {
            ov = null;
        }

        return ov;
    }

    public String toJsonString() {
        return json.toString();
    }

}
