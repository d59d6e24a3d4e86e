/*
 * A shop row in the store list, holding the shop and an optional distance, and always reporting
 * the row view type.
 */
package de.alrivel.entity;

public class CustomerStoreListShop implements CustomerStoreListItem {

    private Shop shop;
    private float distance;

    /**
     * With this constructor the distance stays 0.
     */
    public CustomerStoreListShop(Shop shop) {
        this.shop = shop;
    }

    public CustomerStoreListShop(Shop shop, float distance) {
        this.shop = shop;
        this.distance = distance;
    }

    public Shop getShop() {
        return shop;
    }

    public float getDistance() {
        return distance;
    }

    @Override
    public int getRowType() {
        return VIEW_TYPE_ROW;
    }
}
