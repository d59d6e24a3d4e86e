/*
 * Fills one shop row of the store list, in phone or tablet form, from a Shop. initLayout inflates
 * the row and caches its views, several of which the code allows to be null; setData then writes
 * name, opening state, prices, rating, favourite and recommendation counts, payment badge and
 * feature icons, checking those optional views for null. setData also stores the shop, and
 * loadShopLogo later uses it to fetch the logo asynchronously, recording completion in a flag read
 * by isLogoLoaded. Feature icons share a per-bind counter that caps how many show.
 */
package de.alrivel.android.adapter.holder;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.FavoriteManager;
import de.alrivel.entity.PaymentMethod;
import de.alrivel.entity.Rating;
import de.alrivel.entity.Shop;
import de.alrivel.networking.BitmapCache;
import de.alrivel.networking.BitmapRequestCompleted;
import de.alrivel.networking.NetworkRequest;

public class StoreListRowHolder implements ViewHolder<Shop> {

    private View context;
    private TextView storeopeningTextView;
    private TextView minOrderTextView;
    private TextView deliveryCostTextView;
    private TextView avgRatings;

    private ImageView shopLogoImage;
    private TextView displayname;
    private View ratingBox;
    private ImageView ratingBoxImageView;
    private ImageView onlinePayments;

    private View clickableRow;

    private ViewGroup featureDealTeaser;
    /**
     * Set on each bind; true only for a new shop that has opening hours, and then it hides the
     * ranking icons.
     */
    private boolean isNewShop;
    /**
     * False from each loadShopLogo call until that request's bitmap callback runs.
     */
    private boolean logoLoaded;
    /**
     * True when the inflated row has no delivery-cost view; it chooses text formats and the
     * feature cap.
     */
    private boolean isPhoneLayout;

    /**
     * Number of feature icons made visible in the current bind, reset at the start of each feature
     * pass.
     */
    private int featureCount;

    private ImageView featureNewFlag;
    private ImageView featureRankingFirst;
    private ImageView featureRankingSecond;
    private ImageView featureRankingThird;
    private ImageView featureTracking;
    private ImageView featureLunchOffer;
    private TextView dealTeaserPercent;
    private TextView dealTeaserType;

    private ImageView recommendationsIcon;
    private TextView recommendationsValue;
    private ViewGroup dealTeaserPercentText;
    private ImageView favouritesIcon;
    private TextView favouritesValue;

    /**
     * Both are reset to true at each bind and cleared when the matching count is zero, so a
     * previous zero count does not carry over.
     */
    private boolean displayFavourites;
    private boolean displayRecommendations;

    /**
     * Last bound shop, read by loadShopLogo.
     */
    private Shop data;

    @Override
    public View initLayout(LayoutInflater inflater) {
        // Inflated without a parent; each lookup below yields null when the layout lacks that id,
        // which the later null checks rely on.
        context = inflater.inflate(R.layout.storelist_row, null);
        shopLogoImage = (ImageView) context.findViewById(R.id.search_storeList_row_shopLogoImage);
        displayname = (TextView) context.findViewById(R.id.search_storeList_row_shopGeneralInfo_displayName);
        storeopeningTextView = (TextView) context.findViewById(R.id.search_storeList_row_shopGeneralInfo_openings);
        minOrderTextView = (TextView) context.findViewById(R.id.search_storeList_row_shopGeneralInfo_minOrderText);
        deliveryCostTextView = (TextView) context.findViewById(R.id.search_storeList_row_shopGeneralInfo_deliveryCostText);
        ratingBoxImageView = (ImageView) context.findViewById(R.id.search_storeList_row_shopGeneralInfo_ratingBox_ratingStars);
        avgRatings = (TextView) context.findViewById(R.id.search_storeList_row_shopGeneralInfo_ratingBox_ratingAvg);
        onlinePayments = (ImageView) context.findViewById(R.id.search_storeList_row_shopRegardsPayments_onlinepayments);
        featureNewFlag = (ImageView) context.findViewById(R.id.search_storeList_row_shopSpecialFeatures_newFlag);
        featureRankingFirst = (ImageView) context.findViewById(R.id.search_storeList_row_shopSpecialFeatures_rankingFirst);
        featureRankingSecond = (ImageView) context.findViewById(R.id.search_storeList_row_shopSpecialFeatures_rankingSecond);
        featureRankingThird = (ImageView) context.findViewById(R.id.search_storeList_row_shopSpecialFeatures_rankingThird);
        featureTracking = (ImageView) context.findViewById(R.id.search_storeList_row_shopSpecialFeatures_tracking);
        featureLunchOffer = (ImageView) context.findViewById(R.id.search_storeList_row_shopSpecialFeatures_lunchoffer);
        recommendationsIcon = (ImageView) context.findViewById(R.id.search_storeList_row_shopRegardsPayments_regardsIcon);
        recommendationsValue = (TextView) context.findViewById(R.id.search_storeList_row_shopRegardsPayments_regardsVal);
        favouritesIcon = (ImageView) context.findViewById(R.id.search_storeList_row_shopRegardsPayments_favouritesIcon);
        favouritesValue = (TextView) context.findViewById(R.id.search_storeList_row_shopRegardsPayments_favouritesVal);
        featureDealTeaser = (ViewGroup) context
                .findViewById(R.id.search_storeList_row_shopSpecialFeatures_deals);
        dealTeaserPercentText = (ViewGroup) context
                .findViewById(R.id.search_storeList_row_shopSpecialFeatures_deals_dealtext);
        dealTeaserPercent = (TextView) context
                .findViewById(R.id.search_storeList_row_shopSpecialFeatures_deals_percentValue);
        dealTeaserType = (TextView) context
                .findViewById(R.id.search_storeList_row_shopSpecialFeatures_deals_dealtype);
        clickableRow = context.findViewById(R.id.storeListClickableRow);
        return context;
    }

    @Override
    public void setBackgroundColor(int color) {

    }

    @Override
    public void setForegroundColor(int color) {
        // Only the name follows the foreground colour, and setData overwrites it again on the next
        // bind.
        if (displayname != null) displayname.setTextColor(color);
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void setData(BaseListAdapter<Shop> adapter, Shop data) {
        displayFavourites = true;
        displayRecommendations = true;
        this.data = data;

        // Shows the placeholder until loadShopLogo delivers the real logo. For the name, a
        // non-empty "schain" system property with a non-null city part gives city plus " - " and
        // that part, e.g. city X and part Y give "X - Y", while an empty part gives just "X";
        // otherwise screen width decides below.
        shopLogoImage.setImageResource(R.drawable.icon_noshopimage);

        // Filiale oder Standort
        if (!System.getProperty("schain").equals("") && data.getCityDisplay() != null)
            displayname.setText(data.getCity() + (data.getCityDisplay().length() > 0 ? " - " + data.getCityDisplay() : ""));
        else {

            // Screens narrower than 480 dp get the short display name.
            if (Utils.getScreenWidthInDp() < 480) {
                displayname.setText(data.getDisplayNameShort());
            } else {
                displayname.setText(data.getDisplayName());
            }
        }

        String hours = data.getOpeningHoursReadable();
        final String note = data.getOpeningNote();
        final int closesIn = data.getWillCloseIn();
        final Shop.OpeningCategory openingCategory = data.getOpeningCategory();
        // Must be set before the formatting below and before setFeatureVisibility, which reads it
        // for its cap.
        isPhoneLayout = deliveryCostTextView == null;

        // A non-open category or a non-empty note shows the note instead of the hours. The warning
        // colour replaces the default for closed or non-preorder categories, and the close-soon
        // check runs last, so any value from 0 to 25 also gives the warning while -1 is excluded.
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

            // With the property set, the hours get a German label prefix and no colour is set in
            // this branch.
            if (!System.getProperty("schain").equals("")) {
                storeopeningTextView.setText("Öffnungszeiten " + hours);
            } else {
                storeopeningTextView.setText(hours);
                if (isPhoneLayout) {
                    storeopeningTextView.setTextColor(
                            context.getContext().getResources().getColor(R.color.text));
                } else {
                    storeopeningTextView.setTextColor(
                            context.getContext().getResources().getColor(R.color.text_darkgrey));
                }
            }
        }

        storeopeningTextView.setVisibility(View.VISIBLE);
        // A negative minimum order skips this block, leaving the view's text and visibility as
        // they were; phone and tablet wrap the same price text in different format strings.
        if (data.getMinOrderValue() >= 0) {
            if (isPhoneLayout) {
                minOrderTextView.setText(minOrderTextView.getContext().getString(
                                R.string.min_order_value,
                                Utils.readablePriceString(data.getMinOrderValue())
                        )
                );
            } else {
                minOrderTextView.setText(minOrderTextView.getContext().getString(
                                R.string.min_order_value_tablet,
                                Utils.readablePriceString(data.getMinOrderValue())
                        )
                );
            }
            minOrderTextView.setVisibility(View.VISIBLE);
        }

        // Only layouts that have a delivery-cost view show it.
        if (deliveryCostTextView != null) {
            String cost = Utils.readablePriceString(data.getDeliveryCost());
            deliveryCostTextView.setText(deliveryCostTextView.getContext().getString(R.string.delivery_cost, cost));
            deliveryCostTextView.setVisibility(View.VISIBLE);
        }

        // Open or preorder shops get the active title colour and star drawables, all others the
        // inactive ones; the rating is rounded to a whole number, e.g. 7.6 gives 8.
        if (data.getOpeningCategory() == Shop.OpeningCategory.OPEN || data.getOpeningCategory() == Shop.OpeningCategory.WILL_OPEN_PREORDER) {
            displayname.setTextColor(displayname.getContext().getResources()
                    .getColor(R.color.storelist_shoptitle));
            ratingBoxImageView.setImageResource(Rating.drawableFromRating((int) Math.round(data.getUserRating())));
        } else {
            displayname.setTextColor(displayname.getContext().getResources()
                    .getColor(R.color.storelist_shoptitle_inactive));
            ratingBoxImageView.setImageResource(Rating.drawableInactiveFromRating((int) Math.round(data.getUserRating())));
        }

        ratingBoxImageView.setVisibility(View.VISIBLE);

        // The rating is halved and truncated, not rounded, to one decimal on phone or two on
        // tablet, then printed with a decimal comma: 7.5 gives 3.75, shown as "3,7" on phone and
        // "3,75" on tablet.
        double avg_ratings = data.getUserRating() * 0.5;
        if (isPhoneLayout) {
            avg_ratings = Math.floor(avg_ratings * 10) / 10.0;
        } else {
            avg_ratings = Math.floor(avg_ratings * 100) / 100.0;
        }
        String avg_ratings_str = String.valueOf(avg_ratings).replace('.', ',');
        if (avgRatings != null) {
            avgRatings.setText(avgRatings.getContext().getString(R.string.avg_ratings, avg_ratings_str));
            avgRatings.setVisibility(View.VISIBLE);
        }

        boolean show_borders_on_favorites_recommendations;
        // Below 590 dp the bordered drawables are used for both favourites and recommendations.
        if (Utils.getScreenWidthInDp() < 590) {
            show_borders_on_favorites_recommendations = true;
        } else {
            show_borders_on_favorites_recommendations = false;
        }

        // Zero hides the favourites; counts under 10 on phone get two trailing spaces and counts
        // above 99 show as 99, e.g. 5 shows "5  " on phone and "5" on tablet, 150 shows "99". The
        // phone check runs first, and negative counts are shown as they are.
        if (favouritesValue != null) {
            int favouritesCount = data.getFavourtiesCount();
            if (favouritesCount == 0) {
                displayFavourites = false;
            } else {
                if (favouritesCount < 10 && isPhoneLayout) {
                    String favouritesText = String.valueOf(favouritesCount) + "  ";
                    favouritesValue.setText(favouritesText);
                } else if (favouritesCount > 99) {
                    favouritesCount = 99;
                    favouritesValue.setText(String.valueOf(favouritesCount));
                } else {
                    favouritesValue.setText(String.valueOf(favouritesCount));
                }
            }

            if (displayFavourites) {
                int fav_active_res_id;
                if (show_borders_on_favorites_recommendations) {
                    fav_active_res_id = R.drawable.favourites_border_gap_active;
                } else {
                    fav_active_res_id = R.drawable.favourites_active;
                }
                int fav_inactive_res_id;
                if (show_borders_on_favorites_recommendations) {
                    fav_inactive_res_id = R.drawable.favourites_border_gap_inactive;
                } else {
                    fav_inactive_res_id = R.drawable.favourites_inactive;
                }
                // Favourite state decides both drawable and text colour; layouts without an icon
                // view carry the drawable as the count's background instead.
                boolean is_favorite = FavoriteManager.getInstance().isFavorite(data.getStoreId());
                int fav_res_id = is_favorite ? fav_active_res_id : fav_inactive_res_id;
                int fav_color = context.getContext().getResources().getColor(
                        is_favorite ? R.color.text_favourites : R.color.text_favourites_inactive);
                if (favouritesIcon == null) {
                    favouritesValue.setBackgroundResource(fav_res_id);
                    favouritesValue.setTextColor(fav_color);
                } else {
                    favouritesIcon.setImageResource(fav_res_id);
                    favouritesValue.setTextColor(fav_color);
                    favouritesIcon.setVisibility(View.VISIBLE);
                }
                favouritesValue.setVisibility(View.VISIBLE);
            } else {
                favouritesValue.setVisibility(View.GONE);
                if (favouritesIcon != null) {
                    favouritesIcon.setVisibility(View.GONE);
                }
            }
        }

        // Same count rules as favourites, but the phone padding is one leading space, e.g. 7 shows
        // " 7".
        if (recommendationsValue != null) {
            int recommendationCount = data.getRecommendationCount();
            if (recommendationCount == 0) {
                displayRecommendations = false;
            } else {
                if (recommendationCount < 10 && isPhoneLayout) {
                    String recommendationText = " " + String.valueOf(recommendationCount);
                    recommendationsValue.setText(recommendationText);
                } else if (recommendationCount > 99) {
                    recommendationCount = 99;
                    recommendationsValue.setText(String.valueOf(recommendationCount));
                } else {
                    recommendationsValue.setText(String.valueOf(recommendationCount));
                }
            }

            if (displayRecommendations) {
                if (recommendationsIcon != null) {
                    int recommendations_res_id;
                    if (show_borders_on_favorites_recommendations) {
                        recommendations_res_id = R.drawable.recommendations_border;
                    } else {
                        recommendations_res_id = R.drawable.recommendations;
                    }
                    recommendationsIcon.setImageResource(recommendations_res_id);
                    recommendationsIcon.setVisibility(View.VISIBLE);
                } else {
                    // Without an icon view the gap variant of the drawable becomes the count's
                    // background.
                    int res_id = show_borders_on_favorites_recommendations ?
                            R.drawable.recommendations_border_gap : R.drawable.recommendations;
                    recommendationsValue.setBackgroundResource(res_id);
                }
                recommendationsValue.setVisibility(View.VISIBLE);
            } else {
                recommendationsValue.setVisibility(View.GONE);
                if (recommendationsIcon != null) {
                    recommendationsIcon.setVisibility(View.GONE);
                }
            }
        }

        if (onlinePayments != null) {
            // The badge appears only when PayPal, Mastercard and Visa are all accepted; it takes
            // its inactive form under the same open-or-preorder test as the title.
            if (data.hasPaymentMethod(PaymentMethod.PaymentMethodType.PAYPAL)
                    && data.hasPaymentMethod(PaymentMethod.PaymentMethodType.MASTERCARD)
                    && data.hasPaymentMethod(PaymentMethod.PaymentMethodType.VISA)) {

                if (data.getOpeningCategory() == Shop.OpeningCategory.OPEN || data.getOpeningCategory() == Shop.OpeningCategory.WILL_OPEN_PREORDER) {
                    onlinePayments.setImageResource(R.drawable.online_payment);
                } else {
                    onlinePayments.setImageResource(R.drawable.online_payment_inactive);
                }
                onlinePayments.setVisibility(View.VISIBLE);
            } else {
                onlinePayments.setVisibility(View.GONE);
            }
        }

        // Tracking, deal and new-shop markers all require non-empty opening hours.
        boolean hasOpeningHours = hours != null && hours.length() > 0;

        // Reset before each pass; the call order sets priority among capped features: tracking,
        // then deal, then lunch offer. On phone, with tracking and a deal both shown, the lunch
        // offer stays hidden even when offered. Ranking and new flags go through
        // setRankingVisibility and do not count.
        featureCount = 0;
        setFeatureVisibility(featureTracking, data.hasLivetracking() && hasOpeningHours);

        int discount = data.getExclusiveDiscountValue();
        setFeatureVisibility(featureDealTeaser, discount > 0 && hasOpeningHours);

        if (discount > 0 && hasOpeningHours) {
            // A discount of 25 or more uses the top-deal text, e.g. 30 is a top deal and 10 a
            // plain deal; the percent string is formatted with the discount as an integer.
            boolean isTopDeal = discount >= 25;
            dealTeaserType.setText(featureDealTeaser.getResources()
                    .getString(isTopDeal ? R.string.topdealtext : R.string.dealtext));

            dealTeaserPercent.setText(String.format(featureDealTeaser.getResources()
                    .getString(R.string.deal_percent_value), discount));
        }

        isNewShop = data.isNewStore() && hasOpeningHours;

        // Positions 1 to 3 each get their own icon; any other position, or a new shop, hides all
        // three.
        setRankingVisibility(featureRankingFirst, data.getPosition() == 1 && !isNewShop);
        setRankingVisibility(featureRankingSecond, data.getPosition() == 2 && !isNewShop);
        setRankingVisibility(featureRankingThird, data.getPosition() == 3 && !isNewShop);

        setRankingVisibility(featureNewFlag, isNewShop);
        setFeatureVisibility(featureLunchOffer, data.hasLunchOffer());

    }

    /**
     * Shows or hides a feature icon and counts the visible ones, capped at 2 on phone and 3 on
     * tablet. Once the cap is reached, later views are hidden.
     */
    private void setFeatureVisibility(View view, boolean visible) {
        int maxFeatureCount = isPhoneLayout ? 2 : 3;

        // A null view neither changes nor counts toward the cap.
        if (featureCount < maxFeatureCount && view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);

            if (visible)
                featureCount++;
        } else if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void setRankingVisibility(View view, boolean visible) {
        // Ranking and new-flag icons bypass the feature cap.
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void loadShopLogo() {
        // Needs setData first, since it reads the stored shop; without a shop or with an empty
        // hash nothing is requested and the flag stays false. The flag is set before super applies
        // the bitmap.
        logoLoaded = false;
        if (data != null && data.getShopLogoHash() != null && data.getShopLogoHash().length() > 0)
            BitmapCache.getInstance().loadBitmapFromHash(data.getShopLogoHash(), new BitmapRequestCompleted(shopLogoImage) {
                @Override
                public void requestCompleted(NetworkRequest request, Bitmap result) {

                    logoLoaded = true;
                    super.requestCompleted(request, result);
                }
            });
    }


    public ImageView getInfoBoxImageView() {
        return ratingBoxImageView;
    }

    public View getRatingBox() {
        return ratingBox;
    }

    public ImageView getShopLogoImage() {
        return shopLogoImage;
    }

    /**
     * Null when the layout lacks the clickable row id.
     */
    public View getClickableRow() {
        return clickableRow;
    }

    /**
     * True only once the callback of the latest loadShopLogo request has run.
     */
    public boolean isLogoLoaded() {
        return logoLoaded;
    }

}
