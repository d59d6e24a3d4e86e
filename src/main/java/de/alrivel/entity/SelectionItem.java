/*
 * Wraps one choosable option inside a Selection and keeps a link to that parent, so the item can
 * read the group's count limits. useRadioButtons treats a group whose minimum and maximum count
 * are both 1 as single-choice. The item has no sub items of its own.
 */
package de.alrivel.entity;

import java.util.List;

import org.json.JSONObject;

public class SelectionItem extends ShopItem implements SelectableItemContainer {

    private Selection parentContainer;

    /**
     * Creates a selection item with the given json representation
     *
     * @param json the json
     * @param parent the selection this item belongs to
     */
    public SelectionItem(JSONObject json, Selection parent) {
        super(json);
        parentContainer = parent;
    }

    public int getCurrentCount() {
        return getIntegerFromJson("cur_count");
    }

    public int getMaxCount() {
        return getIntegerFromJson("max_count");
    }

    public int getParentMaxCount() {
        return parentContainer.getMaxCount();
    }

    public int getParentMinCount() {
        return parentContainer.getMinCount();
    }

    public boolean useRadioButtons() {
        // True only when exactly one choice is both required and allowed; a group with min 0 and
        // max 1 does not qualify.
        return getParentMinCount() == 1 && getParentMaxCount() == 1;
    }

    @Override
    public List<? extends SelectableItemContainer> getSelectableSubItems() {
        // Returning null marks the item as a leaf under the SelectableItemContainer contract.
        return null;
    }

    public Selection getParentContainer() {
        return parentContainer;
    }
}
