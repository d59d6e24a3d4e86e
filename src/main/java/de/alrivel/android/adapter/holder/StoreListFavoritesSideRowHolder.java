/*
 * Binds a shop to the compact favourites side row: setData writes name, opening state, minimum
 * order and delivery cost into the views that initLayout looked up, then starts an asynchronous
 * logo load. initLayout must run first, since every view field is null until then. The class
 * reuses the parent row's type but overrides both methods without calling the parent's versions.
 * Inherited members that read the parent's own fields, such as setForegroundColor or loadShopLogo,
 * therefore find those fields null and do nothing.
 */
package de.alrivel.android.adapter.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.Shop;
import de.alrivel.networking.BitmapCache;
import de.alrivel.networking.BitmapRequestCompleted;

public class StoreListFavoritesSideRowHolder extends StoreListRowHolder implements ViewHolder<Shop> {

    private View context;

    private TextView storenameTextView;
    private TextView storeopeningTextView;
    private TextView storeminOrderTextView;
    private TextView storedeliveryCostTextView;

    private ImageView shopImageView;

    private Shop.OpeningCategory openingCategory;

    @Override
    public View initLayout(LayoutInflater inflater) {
        // Inflated with no parent, so the caller decides where the returned root goes; the root is
        // kept for later resource look-ups.
        context = inflater.inflate(R.layout.storelist_favoritesrow_side, null,
                false);

        storenameTextView = (TextView) context.findViewById(R.id.storelist_favoritesrow_storename);
        storeopeningTextView = (TextView) context.findViewById(R.id.storelist_favoritesrow_storeopenings_text);
        storeminOrderTextView = (TextView) context.findViewById(R.id.storelist_favoritesrow_minorder_text);
        storedeliveryCostTextView = (TextView) context.findViewById(R.id.storelist_favoritesrow_deliverycost_text);

        shopImageView = (ImageView) context.findViewById(R.id.storelist_favoritesrow_shopimage);

        return context;
    }

    @Override
    public void setData(BaseListAdapter<Shop> adapter, Shop data) {

        // A null shop leaves the row exactly as it was, including the previous shop's texts.
        if (data != null) {
            storenameTextView.setText(data.getDisplayName());

            String hours = data.getOpeningHoursReadable();
            String note = data.getOpeningNote();
            int closesIn = data.getWillCloseIn();
            Shop.OpeningCategory openingCategory = data.getOpeningCategory();

            // A non-open category or any non-empty note shows the note instead of the hours. The
            // default text colour is set first and may be replaced by the warning colour below;
            // the close-soon check runs last.
            if (openingCategory != Shop.OpeningCategory.OPEN
                    || (note != null && note.length() > 0)) {

                storeopeningTextView.setText(note);
                storeopeningTextView.setTextColor(context.getContext().getResources().getColor(R.color.text));

                if (openingCategory == Shop.OpeningCategory.CLOSED
                        || openingCategory == Shop.OpeningCategory.WILL_OPEN_NO_PREORDER)
                    storeopeningTextView.setTextColor(
                            context.getContext().getResources().getColor(R.color.warning));

                // Send out warning if open store is about to close soon
                if (closesIn != -1 && closesIn <= 25)
                    storeopeningTextView.setTextColor(
                            context.getContext().getResources().getColor(R.color.warning));

            } else {
                storeopeningTextView.setText(hours);
                storeopeningTextView.setTextColor(context.getContext().getResources().getColor(R.color.text));
            }

            storeminOrderTextView.setText(Utils.readablePriceString(data.getMinOrderValue()));
            storedeliveryCostTextView.setText(Utils.readablePriceString(data.getDeliveryCost()));

            // Cleared first so the previous logo is not shown while the bitmap for this shop's
            // hash loads.
            shopImageView.setImageDrawable(null);
            BitmapCache.getInstance().loadBitmapFromHash(data.getShopLogoHash(), new BitmapRequestCompleted(this.shopImageView));
        }
    }

    public View getContext() {
        return context;
    }

}
