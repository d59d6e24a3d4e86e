package de.alrivel.shop;

import de.alrivel.entity.Cart;
import de.alrivel.entity.CartItem;
import de.alrivel.entity.CartOptions;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Selection;
import de.alrivel.entity.Shop;
import de.alrivel.entity.ShopConfig;
import de.alrivel.entity.ShopItem;

import java.util.List;
import java.util.Map;

/**
 * Callbacks through which a Core reports results, registered with addCoreListener. The should* and
 * choose/offer methods return answers that the Core acts on, so they are decisions rather than
 * plain notifications.
 */
public interface CoreDelegate {
    /**
     * Shop has been initiated here. You can use the result for further Actions.
     * @param detail core information about initialization of the Shop
     * @param config configuration for the Shop
     * @param localization map containing english and localized token snippets
     */
    public void didInitCore(Map<String, String> detail, ShopConfig config, Map<String, String>localization);
    
    /**
     * Shop failed to initiate here. You can use the result for further Actions.
     * @param reason failure description
     */
    public void didFailInitCore(String reason);
    
    /**
     * This rule decides whether this instance of CartItem shall be added to the given cart
     * @param shopItem the ShopItem that shall be added
     * @param item CartItem matching to addedItem.
     * @param selectionCompleted indicates, whether all required seletions are completed.
     * @param hasUncommittedSelections indicates, whether all selections are commited.
     * @return returns <code>true</code> whether the ShopItem will be added to the cart, otherwise it is rejected
     */
    public boolean shouldAddShopItemToCart(final ShopItem shopItem, final CartItem item, final boolean selectionCompleted, final boolean hasUncommittedSelections);

    /**
     * Adding the given ShopItem to the Cart has failed
     * @param shopItem the ShopItem that has failed to add
     * @param reason String for failure description
     */
    public void didFailAddShopItemToCart(final ShopItem shopItem, final String reason);
    
    /**
     * The cart has been modified
     * @param cart effective cart object. There can be no further modification to the cart until checkout has finished. 
     */
    public void didChangeCart(final Cart cart);
    
    /**
     * Cart options have been modified.
     * @param options effective CartOptions object.
     */
    public void didChangeCartOptions(final CartOptions options);
    
    /**
     * The ConcreteItem state has changed
     * @param item ShopItem that offers selections
     * @param selections objects that contains selections
     * @param description the description.
     */
    public void provideSelectionForShopItem(final ShopItem item, final List<Selection> selections, final String description);
    
    /**
     * The action of adding ShopItem to the current Cart has finished
     * @param abstractItem the ShopItem that has been added
     * @param concreteItem CartItem that has been added
     */
    public void didEndAddShopItemToCart(final ShopItem abstractItem, final CartItem concreteItem);
    
    /**
     * Checkout is about to start. This is the last chance to back out before sending the cart to the shop.
     * @return returns <code>true</code> to proceed before the checkout, otherwise shop sends cart to the shop
     */
    public boolean shouldProcessCheckout();
    
    /**
     * Checkout process for the Shop is not successful, e.g. activation needed
     * @param reason String description of the transmission failure mode
     */
    public void didFailCheckout(final String reason);

    /**
     * Checkout state has been update
     * @param state String description of the checkout state
     * @param additionalInformation Map of additional information bound to the checkout state
     */
    public void didUpdateCheckoutState(final String state, final Map<String, String> additionalInformation);
    
    /**
     * There is no delivery area set, maybe you have to provide an area identifier or present the list of delivery area after Shop initialization
     * @param shopIdentifier the Shop object that offers the DeliveryArea objects
     * @param areas the list of the available delivery areas.
     * @return returns the selected delivery area.
     */
    public DeliveryArea chooseDeliveryAreaForShop(final Shop shopIdentifier, final List<DeliveryArea> areas);
    
    /**
     * There is no matching selectable abstractItem for an ShopItem. Suggest alternatives here.
     * @param abstractItem the ShopItem that shall be replaced.
     * @param alternatives list of ShopItems that can serve as replacement
     * @return Returns an abstract item to replace the given one. If it is null, a replacement will be selected automatically.
     */
    public ShopItem offerAlternativesForShopItem(final ShopItem abstractItem, final List<ShopItem> alternatives);
    
    /**
     * A no-action stub for CoreDelegate.
     *
     */
    public static abstract class CoreDelegateStub implements CoreDelegate {

        /**
         * Every stub body is empty or returns a fixed default. Subclasses override only the
         * callbacks they need. The class is abstract, so it must be subclassed, anonymously if
         * nothing else.
         */
        @Override
        public void didInitCore(Map<String, String> detail,
                ShopConfig config, Map<String, String> localization) {
            // Empty
        }

        @Override
        public void didFailInitCore(String reason) {
            // Empty
        }

        @Override
        public boolean shouldAddShopItemToCart(ShopItem shopItem, CartItem item,
                boolean selectionCompleted, boolean hasUncommittedSelections) {
            // With the stub, every item is rejected unless this is overridden, because only true
            // adds the ShopItem to the cart.
            return false;
        }

        @Override
        public void didFailAddShopItemToCart(ShopItem shopItem, String reason) {
            // Empty
        }

        @Override
        public void didChangeCart(Cart cart) {
            // Empty
        }

        @Override
        public void didChangeCartOptions(CartOptions options) {
            // Empty
        }

        @Override
        public void provideSelectionForShopItem(ShopItem item,
                List<Selection> selections, String description) {
            // Empty
        }

        @Override
        public void didEndAddShopItemToCart(ShopItem abstractItem,
                CartItem concreteItem) {
            // Empty
        }

        @Override
        public boolean shouldProcessCheckout() {
            // Returns false, like shouldAddShopItemToCart. Override to give any other answer to
            // the checkout question.
            return false;
        }

        @Override
        public void didFailCheckout(String reason) {
            // Empty
        }

        @Override
        public void didUpdateCheckoutState(String state,
                Map<String, String> additionalInformation) {
            // Empty
        }

        /**
         * Null means no delivery area is chosen. Override wherever the Core must be given an area
         * after initialization.
         */
        @Override
        public DeliveryArea chooseDeliveryAreaForShop(Shop shopIdentifier,
                List<DeliveryArea> areas) {
            // Empty
            return null;
        }

        /**
         * Per the interface contract, null lets a replacement be selected automatically.
         */
        @Override
        public ShopItem offerAlternativesForShopItem(ShopItem abstractItem,
                List<ShopItem> alternatives) {
            // Empty
            return null;
        }
    }

}
