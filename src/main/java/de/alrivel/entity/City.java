/*
 * Pairs a city name with its deals, ordered by deal count and then by name.
 */
package de.alrivel.entity;

import java.util.List;

public class City implements Comparable<City>  {

    private String name;
    private List<Deal> deals;
    private int dealCount;

    public City(String name, List<Deal> deals) {
        this.name = name;
        // The count is capped at 3: five deals give 3, two deals give 2.
        this.dealCount = deals.size() <= 3 ? deals.size() : 3;
        this.deals = deals;
    }

    public String getName() {
        return name;
    }

    public int getDealCount() {
        return dealCount;
    }

    public List<Deal> getDeals() {
        return deals;
    }

    @Override
    public int compareTo(City another) {
        // Higher capped counts sort first because the arguments are swapped. Equal counts fall
        // back to a case-insensitive name order, so cities with 7 and 4 deals both count 3 and
        // sort alphabetically.
        return getDealCount() == another.getDealCount() ? getName().compareToIgnoreCase(another.getName()) : Double.compare(another.getDealCount(), this.getDealCount());
    }
}
