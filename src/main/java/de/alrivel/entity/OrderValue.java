/*
 * An order-level amount, such as minimum order, delivery cost, deposit, payment fee, discount or
 * paid voucher, shown as a cart line built from JSON. It always counts once, cannot be edited and
 * has no children. Its base price is the "value" field, and its name is "title".
 */
package de.alrivel.entity;

import java.util.List;

import org.json.JSONObject;

public class OrderValue extends CartItem {

    /**
     * Codes to compare with getType(); codes 5 to 8 have no constant here.
     */
    public static final Integer ORDER_VALUE_TYPE_MIN_ORDER          = 0;
    public static final Integer ORDER_VALUE_TYPE_DELIVERY_COST      = 1;
    public static final Integer ORDER_VALUE_TYPE_DEPOSIT            = 2;
    public static final Integer ORDER_VALUE_TYPE_PAYMENT_FEE        = 3;
    public static final Integer ORDER_VALUE_TYPE_EXCLUSIVE_DISCOUNT = 4;
    public static final Integer ORDER_VALUE_TYPE_VOUCHER_PAID       = 9;

	public OrderValue(JSONObject json) {
		super(json);
	}

	public Integer getType() {
		return getIntegerFromJson("type");
	}
	
	/**
	 * A JSON null value gives 0.
	 */
	public int getValue() {
		return getIntegerFromJson("value");
	}
	
	@Override
	public List<CartItem> getChildren() {
		return null;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Integer getBasePrice() {
		return getValue();
	}

	@Override
	public String getName() {
		return getStringFromJson("title");
	}
	
}
