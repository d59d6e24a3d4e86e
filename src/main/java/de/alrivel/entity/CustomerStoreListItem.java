/*
 * Row contract for a store list that mixes header and shop rows, each reporting a view type.
 */
package de.alrivel.entity;

public interface CustomerStoreListItem {
    int VIEW_TYPE_HEADER = 0;
    int VIEW_TYPE_ROW = 1;

    int getRowType();
}
