/*
 * Models a menu entry parsed from JSON: a group with child items, an article with a price and
 * optional variants and alternatives, or a title-only row. The child, variant, alternative and
 * resource collections are built from the JSON on first access and then cached in fields, so later
 * changes to the JSON are not seen. For items with variants, the price text is taken from the
 * first variant. Image resources are resolved to size-specific file paths chosen from the display
 * width.
 */
package de.alrivel.entity;

import de.alrivel.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopItem extends JsonDataObject implements DescriptiveItem {

    public static String RES_GROUP_IMAGE = "shop:groupimage";
    public static String RES_INFO_IMAGE =  "shop:article_smallimage";
    public static String RES_ADD_IMAGE =  "shop:article_addimage";

    public static String RES_GROUP_IMAGE_320 = "res://shop:groupimage:320";
    public static String RES_GROUP_IMAGE_480 = "res://shop:groupimage:480";
    public static String RES_GROUP_IMAGE_640 = "res://shop:groupimage:640";
    /**
     * Lazily built caches. A null field means the cache is not built yet. For children, variants
     * and resources it can also mean the JSON held nothing usable.
     */
    private List<ShopItem> children;
    private Map<String,String> resources;
    private List<ShopItem> variants;
    /**
     * Maps each alternative item to the item it replaces, which is either this item or one of its
     * variants.
     */
    private Map<ShopItem,ShopItem> alternatives;
    
    public ShopItem() {
        this(null);
    }
    
    public ShopItem(JSONObject json) {
        super(json);
    }
    
    /** skey for articles having their own sub page **/
    public String getSkey() {
        return getStringFromJson("skey", "");
    }
    
    public boolean hasSubPage() {
        return getSkey().length() > 0;
    }

    public String getId() {
        return getStringFromJson("id" ); 
    }

    /**
     * optString returns an empty string when "smallprint" exists but has no "text". Null is
     * returned only when "smallprint" itself is missing.
     */
    public String getSmallprintText() {
        return getJson().optJSONObject("smallprint") != null ? getJson().optJSONObject("smallprint").optString("text") : null;
    }
    
    /**
     * Returns null, never an empty list, when there is no smallprint or its image array is empty.
     */
    public List<String> getSmallprintImageList() {
        if (getJson().optJSONObject("smallprint") != null) {
            JSONArray images = getJson().optJSONObject("smallprint").optJSONArray("images");
            if (images != null && images.length() > 0) {
                List<String> list = new ArrayList<>();
                for(int i = 0; i < images.length(); i++)
                    list.add(images.optString(i));
                return list;
            }
        }
        return null;
    }
    
    @Override
    public String getName() {
        return getStringFromJson("name"); 
    }
    
    public String getVariantName() {
        return getStringFromJson("variant"); 
    }
    
    @Override
    public String getDescription() {
        return getStringFromJson("desc");
    }
    
    public Integer getBasePrice() {
        return getIntegerFromJson("base_price"); 
    }

    public Integer getPrice() {
        return getIntegerFromJson("price"); 
    }

    /**
     * A missing selection counts as 0.
     */
    public int getSelectionCount() {
        Integer selection = getIntegerFromJson("selection");
        return selection != null ? selection : 0;
    }


    /**
     * Text is produced only when this item has its own price. With variants it becomes "ab " plus
     * the first variant's price: an own price of 700 with variants priced [550, 650] gives "ab "
     * followed by the formatted 550. The first listed variant is used, not the cheapest one.
     */
    public String getPriceReadable() {
        String str = null;
        Integer base = getPrice();
        if (base != null) {
            if(hasVariants()) {
                str = "ab " + Utils.readablePriceString(getVariants().get(0).getPrice());
            } else {
                str = Utils.readablePriceString(base);
            }
        }
        return str;
    }

    /**
     * Follows the same rule as getPriceReadable, applied to base_price.
     */
    public String getBasePriceReadable() {
        String str = null;
        Integer base = getBasePrice();
        if (base != null) {
            if(hasVariants()) {
                str = "ab " + Utils.readablePriceString(getVariants().get(0).getBasePrice());
            } else {
                str = Utils.readablePriceString(base);
            }
        }
        return str;
    }

    /**
     * An item is orderable when it has a price or at least one variant to choose from.
     */
    public boolean mayAddToCart() {
        return getPrice() != null || hasVariants(); 
    }

    /**
     * Built once from "items". If a child fails to parse, the children read so far stay cached.
     * When "items" is absent the field stays null and the array is looked up again on every call.
     */
    public List<? extends ShopItem> getChildren() {
        if (children == null) {
            JSONArray array = getArrayFromJson("items");
            if (array != null) {
                try {
                    children = new ArrayList<ShopItem>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        children.add(new ShopItem(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                }
            }
        }
        return this.children;
    }

    /**
     * Unlike getChildren, an empty "variants" array leaves the field null. A non-null result
     * therefore always has at least one element, which the price readers rely on when they read
     * index 0.
     */
    public List<ShopItem> getVariants() {
        if (variants == null) {
            JSONArray array = getArrayFromJson("variants");
            if (array != null) {
                try {
                    if (array.length() > 0) {
                        variants = new ArrayList<ShopItem>(array.length());
                        for (int i = 0; i < array.length(); i++) {
                            variants.add(new ShopItem(array.getJSONObject(i)));
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        return this.variants;
    }
    
    /**
     * Builds the alternative map once. Entries from this item's "alternatives" array map to this
     * item. Then each variant's own alternatives, collected the same way, map to that variant and
     * overwrite earlier entries with equal keys. Every call returns a new list sorted by ascending
     * price, with price-less items last: prices 300, null, 200 come back as 200, 300, null.
     */
    public List<ShopItem> getAlternatives() {
        if (alternatives == null) {
            alternatives = new HashMap<ShopItem, ShopItem>();
            try {
                    JSONArray array = getArrayFromJson("alternatives");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            alternatives.put(new ShopItem(array.getJSONObject(i)), this);
                        }
                    }

                    if (hasVariants()) {
                        for (ShopItem v : getVariants()) {
                            if (v.hasAlternatives()) {
                                Iterator<ShopItem> i = v.getAlternatives().iterator();
                                while (i.hasNext()) {
                                    ShopItem a = i.next();
                                    alternatives.put(a, v);
                                }
                            }
                        }
                    }
            } catch (JSONException e) {}
        }

        List<ShopItem> list =  new ArrayList<ShopItem>(alternatives.keySet());

        Collections.sort(list, new Comparator<ShopItem>() {
            @Override
            public int compare(ShopItem lhs, ShopItem rhs) {
                Integer l = lhs.getPrice(), r = rhs.getPrice();
                if (l == null || r == null) return l == null ? (r == null ? 0 : 1) : -1;
                return l.compareTo(r);
            }
        });

        return list;
    }

    /**
     * Looks up which item an alternative replaces. The map is filled only by getAlternatives, so
     * that method must already have run on this instance.
     */
    public ShopItem getItemToAlternative(ShopItem alternative) {
        return alternatives.get(alternative);
    }
    
    public boolean hasAlternatives() {
        return this.getAlternatives() != null && this.getAlternatives().size() > 0;
    }

    public String getInfoImage() { return (getResources() != null && getResources().containsKey(RES_INFO_IMAGE) ) ? getResources().get(RES_INFO_IMAGE) : null; }

    public String getZoomImage() { return (getResources() != null && getResources().containsKey(RES_ADD_IMAGE) ) ? getResources().get(RES_ADD_IMAGE) : null; }

    /** true if the first child is no title entry, i.e. it can be added to the cart **/
    public boolean hasNoTitle() {
        return getChildren() != null && (getChildren().isEmpty() || getChildren().get(0).mayAddToCart());
    }

    /** add a title entry with name and desc at the start of the children **/
    public void addTitle() {
        // Inserts into the cached children list directly, so getChildren must have loaded it
        // first. The new row carries only name and desc keys, with no price or variants. If
        // copying either value fails, nothing is inserted.
        JSONObject jo = new JSONObject();
        try {
            jo.put("name", this.getName());
            jo.put("desc", this.getDescription());
        } catch (Exception e) {
            return;
        }
        children.add(0, new ShopItem(jo));
    }

    public boolean hasVariants() {
        return getVariants() != null && getVariants().size() > 0;
    }

    /**
     * Copies from "res" only the keys listed by getAllResourceConstants and skips JSON nulls. The
     * map is cached after the first build and stays null when "res" is absent.
     */
    public Map<String, String> getResources() {
        getObjectFromJson("res");

        if (resources == null) {
            JSONObject res = getObjectFromJson("res");
            if (res != null) {
                try {
                    resources = new HashMap<String,String>();
                    for (String r : getAllResourceConstants()) {
                        if (res.has(r) && !res.isNull(r)) {
                            resources.put(r, res.getString(r));
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        return resources;
    }
    
    /**
     * Appends a width bucket to the group image hash. Widths above 640 give "/996.jpg", above 480
     * give "/640.jpg", above 320 give "/480.jpg", and anything else gives "/320.jpg". For example,
     * 720 maps to 996, 600 to 640, and exactly 480 to 480. Returns null when there is no group
     * image resource.
     */
    public String getGroupImageResourceHash(int displayWidth) {
        String resId = null;
        Map<String, String> res = getResources();
        if (res != null && res.get(ShopItem.RES_GROUP_IMAGE) != null) {
            if (displayWidth > 640) {
                resId = res.get(ShopItem.RES_GROUP_IMAGE) + "/996.jpg";
            } else if (displayWidth > 480) {
                resId = res.get(ShopItem.RES_GROUP_IMAGE) + "/640.jpg";
            } else if (displayWidth > 320) {
                resId = res.get(ShopItem.RES_GROUP_IMAGE) + "/480.jpg";
            } else {
                resId = res.get(ShopItem.RES_GROUP_IMAGE) + "/320.jpg";
            }
        }
        return resId;
    }

    /**
     * These are the keys that getResources copies. A resource key is readable through getResources
     * only if it is listed here.
     */
    public static String[] getAllResourceConstants() {
        return new String[] {RES_GROUP_IMAGE, RES_INFO_IMAGE, RES_ADD_IMAGE};
    }

}
