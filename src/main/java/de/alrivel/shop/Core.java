package de.alrivel.shop;

import de.alrivel.android.utils.DeviceInformation;
import de.alrivel.entity.Cart;
import de.alrivel.entity.CartItem;
import de.alrivel.entity.CartOptions;
import de.alrivel.entity.Selection;
import de.alrivel.entity.ShopItem;

import java.util.List;

/**
 * Defines the Shop Core service API. There should only be one instance of this 
 * object per Thread.
 * 
 * In order to provide clients using the service with usable results in UI
 * scope, results are returned asynchronously.
 *
 */
public interface Core {
    /**
     *  <code>AsyncResult</code> represents a result yet to be provided.
     */
    public interface AsyncResult<T> {
        /**
         *  Notifies the client of the result that has been retrieved.
         */
        void onResult(T result);
    }

    /**
     *  Adds a CoreDelegate
     */
    public void addCoreListener(final CoreDelegate delegate);
    
    /**
     *  Removes a CoreDelegate
     */
    public void removeCoreListener(final CoreDelegate delegate);
    
    /**
     * Initialize a Shop instance from device and shop environment information implicitly
     * requesting shop webservices configuration data, localizations etc. related to
     * the designated shop.
     * 
     * @param delegate the Object conforming to the CoreDelegate interface.
     * @param deviceInfo object describing device information
     * @param concreteShopID of the shop
     */
    public void initCore(final Object delegate, final DeviceInformation deviceInfo, final String concreteShopID);
    
    /**
     * Notify the Shop instance that checkout has been processed in application scope
     * and that the Shop needs to handle the provided outcome. 
     * 
     * @param identifier of the checkout transmission (used for finding Shop internal status information about the checkout)
     * @param transmissionSuccessful flag indicating whether the checkout was transmitted successfully
     */
    public void setCheckoutOutcome(final String identifier, final boolean transmissionSuccessful);
    
    /**
     * start the process of adding an item to the current cart by explicitly turning an abstract into a concrete item.
     * The selection part of concrete item generation and the decision whether to add or not will be requested by offering a set of selections. 
     * @param item the ShopItem to add
     */
    public void beginAddShopItemToCart(final ShopItem item);
    
    /**
     * The shop asks your app for it's current cart.
     * @return the current instance of a persistant cart.
     */
    public Cart getCoreCart();
    
    /**
     * start the process of editing a concrete cart item. Ideally, commitItemSelection() should be implemented. Otherwise,
     * only the item selection is updated without changing anything else (e.g. item quantity).
     * @param item the item that is edited.
     */
    public void beginEditCartItem(final CartItem item);
    
    /**
     * indicates that the currently edited CartItem is no longer under effective editing.
     */
    public void cancelEditCurrentCartItem();
    
    /**
     * removes an item from the cart.
     * @param item the item to remove.
     */
    public void removeItemFromCart(final CartItem item);
    
    /**
     * Commits the Selection for the ShopItem provided via CoreDelegate. Provide all availbale selections to obtain a compact 
     * and easy selection.
     * @param selection a selection that has previously been offered via provideSelectionForShopItem()
     * @return the quantity of the appropriate concrete cart item
     */
    public int commitItemSelection(final List<Selection> selection);

    // Centralizing option management.
    
    /**
     * sets the CartOptions that should be provided by the application e.g. to determine the localization.
     * @param options the new CartOptions.
     */
    public void setCartOptions(final CartOptions options);
    
    /**
     * request the current CartOptions.
     * @return the current CartOptions instance.
     */
    public CartOptions getCoreCartOptions();
    
    /**
     * starts a request for CartItems related to a concrete ShopItem. (Cart synthetisation)
     * @param callback the callback method.
     */
    public void getShopItems(ShopItem abstractItem, AsyncResult<ShopItem> callback);

    /**
     * Returns shop items using a synchronous request. (Use with caution)
     * @param abstractItem the shop item to resolve.
     * @return the resolved shop item.
     */
    public ShopItem getShopItems(ShopItem abstractItem);

    /**
     * Generates a ShopItem based on the cid.
     * @param callback the callback method.
     */    
    public void getShopItemsByCid(final Integer cid, AsyncResult<ShopItem> callback);
    
    /**
     * starts a transmission of the current cart.
     */
    public void checkoutCart();
    
    /**
     * <p>The methods uses a simple String format for checkout state recovery
     * to restore checkout state between multiple Shop instances using JSON.</p>
     */
    public void getReplayableState(AsyncResult<String> callback);

    /**
     * Applies the given replayable checkout state to the Shop 
     * instance restoring a stored ASCO Shop checkout state. 
     * 
     * @param serializedState A serialized String containing the state
     * @param callback A callback which will be informed about the result (true if success),
     * typically after replayState has performed decoding the serialized state
     * and restored it to the Shop instance itself
     */
    public void replayState(String serializedState, AsyncResult<Boolean> callback);
    
    /**
     * Unlike getShopItems and getReplayableState, this takes no AsyncResult. The list of Selection
     * for the given profile is returned directly to the calling thread.
     */
    public List<Selection> updateItemSelection(Selection profile);
}
