package de.alrivel.entity;

import java.util.List;

/**
 * A tree of selectable items. Leaves return null from getSelectableSubItems, never an empty list.
 */
public interface SelectableItemContainer {

    /**
     * Gets a list of all sub items which represent selectable items associated with this container.
     * Must return null if there are no subitems.
     *
     * @return a list of all subitems or null.
     */
    List<? extends SelectableItemContainer> getSelectableSubItems();
}
