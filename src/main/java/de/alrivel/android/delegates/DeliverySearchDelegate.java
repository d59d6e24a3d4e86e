package de.alrivel.android.delegates;

import de.alrivel.entity.DeliveryArea;

/**
 * Allows to define behaviour of fragments and activities identifying delivery areas
 */
public interface DeliverySearchDelegate {

    public boolean shouldAllowListContainingDeliveryArea(DeliveryArea area);

    /**
     * Implementers must provide both selection overloads; neither has a default body.
     */
    public void didSelectDeliveryArea(DeliveryArea area);

    public void didSelectDeliveryArea(DeliveryArea area, boolean secondTimeInListCall);
}
