/*
 * Contract for items that expose a name and a description as strings.
 */
package de.alrivel.entity;

public interface DescriptiveItem {
    String getDescription();
    String getName();
}
