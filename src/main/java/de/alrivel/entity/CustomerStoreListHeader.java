package de.alrivel.entity;

/**
 * Header row of the chain's store list: a title, such as the first letter of the cities below
 * it, and an optional shop count.
 */
public class CustomerStoreListHeader implements CustomerStoreListItem {

    private String title;
    private int count;

    /**
     * Without a count the value stays 0, which shows no count.
     */
    public CustomerStoreListHeader(String title) {
        this.title = title;
    }

    public CustomerStoreListHeader(String title, int count) {
        this.title = title;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int getRowType() {
        return VIEW_TYPE_HEADER;
    }
}
