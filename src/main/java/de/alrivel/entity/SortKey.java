/*
 * Lists sort options, each with a display label that toString returns in place of the constant
 * name.
 */
package de.alrivel.entity;

public enum SortKey {
    NONE("Sortierung aus"),
    ALPHA("Alphabet"),
    RATING("Die Besten"),
    ONLINEPAYMENT("Online-Zahlung"),
    MINORDER("Mindestbestellwert"),
    DISCOUNT("foodshop.example Deals");

    private String value;

    private SortKey(String val) {
        value = val;
    }

    public String toString() {
        return value;
    }
}
