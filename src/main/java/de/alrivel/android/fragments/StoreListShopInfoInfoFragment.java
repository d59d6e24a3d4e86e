/*
 * Shows one shop's details (logo, rating, address, delivery prices, badges, deal teaser, and
 * weekly and holiday opening hours) in a layout that stays invisible until it is filled.
 * onCreateView takes the Shop and ShopDetails from the saved state, or else from the activity's
 * static getters, and onNewArguments replaces them; both fill the views through setAllShopDetails.
 * That method fills the simple views first. It then has to run checkShopIsClosed, setOpeningHours,
 * setHolidayOpeningHours and setTextForOpeningTextViews in that order, because the highlight
 * colour is baked into the HTML strings, the holiday step rewrites the weekly strings, and only
 * the last step renders them. These steps share openingColor, openingText and holidayOpeningText.
 */
package de.alrivel.android.fragments;

import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.activities.StoreListShopInfoActivity;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.PaymentMethod;
import de.alrivel.entity.Rating;
import de.alrivel.entity.Shop;
import de.alrivel.entity.ShopDetails;
import de.alrivel.networking.BitmapCache;
import de.alrivel.networking.BitmapRequestCompleted;

import java.util.Calendar;
import java.util.Locale;

/**
 * Fragment fuer die Anzeige eines Shops (Name, Logo, Bewertung,...)
 */
public class StoreListShopInfoInfoFragment extends ArgumentFragment {

	private ImageView logoImageView;
	private ImageView ratingImageView;
	private TextView ratingTotalCountTextView;
	private TextView storeNameTextView;
	private TextView storeStreetTextView;
	private TextView minOrderTextView;
	private TextView deliveryCostTextView;
	private TextView freeDeliveryTitleView;
	private TextView freeDeliveryTextView;
	private ImageView onlinePayments;
	private TextView storeCityTextView;
	private TextView openingHoursTextView;
	private TextView openingDaysTextView;
	private ViewGroup dealTeaser;
	private ViewGroup dealTeaserPercentText;
	private TextView dealTeaserPercent;
	private TextView dealTeaserType;
	private ImageView rankingFirst;
	private ImageView rankingSecond;
	private ImageView rankingThird;
	private ImageView lunchoffer;
	private ImageView tracking;
	private ImageView recommendationsIcon;
	private TextView recommendationsTextView;
	private ImageView favouritesIcon;
	private TextView favouritesTextView;
	private ViewGroup holidayContainerView;
	private TextView holidayOpeningHoursTextView;
	private TextView holidayOpeningDaysTextView;
	private TextView ratingAvg;
	private TextView ratingAvgCalcTextView;

	/**
	 * Two HTML strings under ARR_DAYS and ARR_HOURS whose lines correspond, the day labels and the
	 * hours of each group of days; built by setOpeningHours, possibly stripped of highlighting by
	 * changeOpeningHint, rendered by setTextForOpeningTextViews.
	 */
	private SparseArray<String> openingText;
	private SparseArray<String> holidayOpeningText;
	/**
	 * Highlight colour stored together with the closing bracket of the font tag, so "<font color="
	 * + openingColor + text yields e.g. <font color=#669900>text; set by checkShopIsClosed.
	 */
	private String openingColor;

	private Shop shop;
	private ShopDetails shopDetails;

	/**
	 * Bundle keys under which onSaveInstanceState writes shop and shopDetails and onCreateView
	 * reads them back.
	 */
	private static final String INSTANCE_STATE_SHOP = "de.alrivel.android.fragments.StoreListShopInfoInfoFragment.Shop";

	private static final String INSTANCE_STATE_SHOPDETAILS = "de.alrivel.android.fragments.StoreListShopInfoInfoFragment.ShopDetails";
	private View containerView;

	/**
	 * Keys into openingText and holidayOpeningText: day labels and hours.
	 */
	private static final int ARR_DAYS = 0;
	private static final int ARR_HOURS = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		containerView = inflater.inflate(R.layout.storelist_shopinfo_info, container, false);

		// Kept invisible until setAllShopDetails makes it visible at its end, so a half-filled
		// layout is not shown; if shop or shopDetails is missing here, it stays invisible until
		// onNewArguments supplies them.
		containerView.setVisibility(View.INVISIBLE);
		// Saved state takes precedence, so after recreation the fragment shows the shop it had,
		// not whatever the activity holds now.
		if (savedInstanceState != null) {
			shop = savedInstanceState.getParcelable(INSTANCE_STATE_SHOP);
			shopDetails = savedInstanceState.getParcelable(INSTANCE_STATE_SHOPDETAILS);
		} else {
			shop = StoreListShopInfoActivity.getShop();
			shopDetails = StoreListShopInfoActivity.getShopDetails();
		}

		logoImageView = (ImageView) containerView.findViewById(R.id.shopinfo_logo);
		ratingImageView = (ImageView) containerView.findViewById(R.id.shopinfo_ratingimage);
		ratingTotalCountTextView = (TextView) containerView.findViewById(R.id.shopinfo_ratingtotalcount);
		ratingAvg = (TextView) containerView.findViewById(R.id.shopinfo_rating_avg);
		ratingAvgCalcTextView = (TextView) containerView.findViewById(R.id.shopinfo_rating_avg_text);
		storeNameTextView = (TextView) containerView.findViewById(R.id.shopinfo_storeinfo_name);
		storeStreetTextView = (TextView) containerView.findViewById(R.id.shopinfo_storeinfo_street);
		minOrderTextView = (TextView) containerView.findViewById(R.id.shopinfo_deliveryinfo_minordervalue);
		deliveryCostTextView = (TextView) containerView.findViewById(R.id.shopinfo_deliveryinfo_deliverycostvalue);
		freeDeliveryTitleView = (TextView) containerView
				.findViewById(R.id.shopinfo_deliveryinfo_freedeliverytitle);
		freeDeliveryTextView = (TextView) containerView.findViewById(R.id.shopinfo_deliveryinfo_freedeliveryvalue);
		storeCityTextView = (TextView) containerView.findViewById(R.id.shopinfo_storeinfo_city);
		openingHoursTextView = (TextView) containerView.findViewById(R.id.shopinfo_openinghours);
		openingDaysTextView = (TextView) containerView.findViewById(R.id.shopinfo_openingdays);
		holidayContainerView = (ViewGroup) containerView.findViewById(R.id.shopinfo_container_holidayopenings);
		holidayOpeningHoursTextView = (TextView) containerView.findViewById(R.id.shopinfo_holidayopeningshours);
		holidayOpeningDaysTextView = (TextView) containerView.findViewById(R.id.shopinfo_holidayopeningsdays);
		onlinePayments = (ImageView) containerView.findViewById(R.id.shopinfo_onlinepayments);
		dealTeaser = (ViewGroup) containerView.findViewById(R.id.shopinfo_deals);
		dealTeaserPercentText = (ViewGroup) containerView.findViewById(R.id.shopinfo_deals_dealtext);
		dealTeaserPercent = (TextView) containerView.findViewById(R.id.shopinfo_deals_percentValue);
		dealTeaserType = (TextView) containerView.findViewById(R.id.shopinfo_deals_dealtype);
		rankingFirst = (ImageView) containerView.findViewById(R.id.shopinfo_rankingFirst);
		rankingSecond = (ImageView) containerView.findViewById(R.id.shopinfo_rankingSecond);
		rankingThird = (ImageView) containerView.findViewById(R.id.shopinfo_rankingThird);
		lunchoffer = (ImageView) containerView.findViewById(R.id.shopinfo_lunchoffer);
		tracking = (ImageView) containerView.findViewById(R.id.shopinfo_tracking);
		recommendationsIcon = (ImageView) containerView.findViewById(R.id.shopinfo_recommendations_icon);
		recommendationsTextView = (TextView) containerView.findViewById(R.id.shopinfo_recommendations_text);
		favouritesIcon = (ImageView) containerView.findViewById(R.id.shopinfo_favourites_icon);
		favouritesTextView = (TextView) containerView.findViewById(R.id.shopinfo_favourites_text);

		if (shop != null && shopDetails != null) {
			setAllShopDetails();
		}

		// checkShopIsClosed overwrites this at the start of every setAllShopDetails run while shop
		// is non-null, so this empty value does not reach later renderings of a present shop.
		openingColor = "";

		return containerView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written as Parcelables so onCreateView can restore both objects without asking the
		// activity again.
		outState.putParcelable(INSTANCE_STATE_SHOP, shop);
		outState.putParcelable(INSTANCE_STATE_SHOPDETAILS, shopDetails);
	}

	/**
	 * Öffnungszeiten
	 */
	private void setOpeningHours() {
		// Keys are API day numbers, 1 = Monday to 7 = Sunday; SparseArray hands out keys in
		// ascending order, which the grouping of consecutive days below relies on.
		SparseArray<String> openings = shopDetails.getOpeningHoursWeekly();
		// With no weekly data, an existing openingText is left as it was.
		if (openings == null) {
			// Only a first call with no data creates empty strings, so setTextForOpeningTextViews
			// still has text to render.
			if (openingText == null) {
				openingText = new SparseArray<String>();
				openingText.put(ARR_DAYS, "");
				openingText.put(ARR_HOURS, "");
			}
			return;
		}
		// Indexed directly by API day number; index 0 is never a valid key.
		String[] days = new String[] { "null", "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" };

		// The locale only affects week settings; DAY_OF_WEEK numbering is the same in every
		// locale.
		Calendar cal = Calendar.getInstance(Locale.GERMANY);
		// DAY_OF_WEEK: So = 1, Mo = 2, ... Sa = 7
		int calDay = cal.get(Calendar.DAY_OF_WEEK);
		// => Api-Tag: 1 = Mo, ..., 7 = So
		int curDay = (calDay + 5) % 7 + 1;
		// curDay example: Sunday (1) gives (1 + 5) % 7 + 1 = 7, Monday (2) gives 1. curVal holds
		// the hours of the group being collected and fromDay/toDay its first and last day; a group
		// is written only when a differing value arrives or at the last entry.
		String curVal = null;
		int fromDay = 0;
		int toDay = 0;

		String displayFromDay = "";
		String displayToDay = "";
		String displayDays = "";
		String displayHours = "";

		openingText = new SparseArray<String>();

		// Example with today Wednesday (curDay 3), Mo to Fr "11-22" and Sa, So "12-23": at i = 5
		// the value changes with toDay 5 > fromDay 1, so "Mo - Fr" and "11-22" are written
		// highlighted because 3 lies in 1..5; the last entry then closes "Sa - So" with "12-23"
		// unhighlighted. With zero or one entry nothing is written and both strings stay empty.
		for (int i = 0; i < openings.size(); i++) {

			if (curVal != null) {
				String prevVal = curVal;
				curVal = openings.valueAt(i);

				if (prevVal.equals(curVal)) {
					toDay = openings.keyAt(i);
					displayToDay = days[toDay];
				} else {
					// toDay is not reset between groups, but after a range the next group starts
					// above the old toDay, so toDay > fromDay keeps a later single day from being
					// shown as a range.
					if (toDay != 0 && openings.keyAt(i) != fromDay && toDay > fromDay) {
						if (curDay >= fromDay && curDay <= toDay) {
							displayDays = displayDays.concat("<font color=" + openingColor + displayFromDay + " - " + displayToDay + "</font>" + "<br/>");
							displayHours = displayHours.concat("<font color=" + openingColor + prevVal + "</font>" + "<br/>");
						} else {
							displayDays = displayDays.concat(displayFromDay + " - " + displayToDay + "<br/>");
							displayHours = displayHours.concat(prevVal + "<br/>");
						}
					} else {
						if (curDay == fromDay) {
							displayDays = displayDays.concat("<font color=" + openingColor + displayFromDay + "</font>" + "<br/>");
							displayHours = displayHours.concat("<font color=" + openingColor + prevVal + "</font>" + "<br/>");
						} else {
							displayDays = displayDays.concat(displayFromDay + "<br/>");
							displayHours = displayHours.concat(prevVal + "<br/>");
						}
					}
					// Abstand nach Zeiten wie 12-13 Uhr, 17-22 Uhr
					if (prevVal.contains(",<br/>")) {
						displayDays = displayDays.concat("<br/>");
					}

					// Start a new group at the current entry.
					curVal = openings.valueAt(i);
					fromDay = openings.keyAt(i);
					displayFromDay = days[fromDay];
					
				}
				// Prüfen ob die letzen Tage die gleichen Öffnungszeiten haben
				if (i == openings.size() - 1) {
					// Wenn "Mo-So : 13-02 Uhr" nur anzeigen "Täglich 13-02 Uhr"
					// + hervorheben des aktuellen Tages
					if (prevVal.equals(curVal)) {
						toDay = openings.keyAt(i);
						displayToDay = days[toDay];
						
						if (curDay >= fromDay && curDay <= toDay) {
							// The highlighted branch shows "täglich" when the final group starts
							// on Monday; the unhighlighted branch always shows the explicit range.
							if (fromDay == 1) {
								displayDays = displayDays.concat("<font color=" + openingColor + "täglich" + "</font>");
							} else {
								displayDays = displayDays.concat("<font color=" + openingColor + displayFromDay + " - " + displayToDay + "</font>");
							}
							displayHours = displayHours.concat("<font color=" + openingColor + curVal + "</font>");
						} else {
							displayDays = displayDays.concat(displayFromDay + " - " + displayToDay);
							displayHours = displayHours.concat(curVal);
						}
					} else {
						// The last entry differs from its predecessor, whose group was just
						// written, so it forms a single-day group of its own, highlighted when it
						// is today.
						if (openings.keyAt(i) == curDay) {
							displayDays = displayDays.concat("<font color=" + openingColor + displayFromDay + "</font>");
							displayHours = displayHours.concat("<font color=" + openingColor + curVal + "</font>");
						} else {
							displayDays = displayDays.concat(displayFromDay);
							displayHours = displayHours.concat(curVal);
						}
						// Abstand nach Zeiten wie 12-13 Uhr, 17-22 Uhr
						if (curVal.contains(",<br/>")) {
							displayDays = displayDays.concat("<br/>");
						}
					}
				}
			} else {
				curVal = openings.valueAt(i);
				fromDay = openings.keyAt(i);
				displayFromDay = days[fromDay];
			}
		}
		openingText.put(ARR_DAYS, displayDays);
		openingText.put(ARR_HOURS, displayHours);
	}

	/**
	 * setzt den text fuer Oeffnungszeiten-Textviews
	 */
	private void setTextForOpeningTextViews() {

		// Renders only once all four text views exist; Html.fromHtml turns the font tags into
		// coloured spans.
		if (openingDaysTextView != null && openingHoursTextView != null && holidayOpeningDaysTextView != null
				&& holidayOpeningHoursTextView != null) {
			openingDaysTextView
					.setText(Html.fromHtml(openingText.get(ARR_DAYS)), TextView.BufferType.SPANNABLE);

			openingHoursTextView.setText(Html.fromHtml(openingText.get(ARR_HOURS)), TextView.BufferType.SPANNABLE);

			// Holiday text exists only after setHolidayOpeningHours found entries; otherwise the
			// holiday views keep whatever they showed before.
			if (holidayOpeningText != null) {
				holidayOpeningDaysTextView.setText(Html.fromHtml(holidayOpeningText.get(ARR_DAYS)),
						TextView.BufferType.SPANNABLE);
				holidayOpeningHoursTextView.setText(Html.fromHtml(holidayOpeningText.get(ARR_HOURS)),
						TextView.BufferType.SPANNABLE);
			}
		}
	}

	/**
	 * Feiertags Öffnungszeiten
	 */
	private void setHolidayOpeningHours() {
		SparseArray<String> holidayOpenings = shopDetails.getHolidayOpenings();

		// With no entries the block is hidden; with entries it is only made visible when one
		// matches today, otherwise its visibility stays as the layout or an earlier call left it.
		if (holidayOpenings.size() == 0) {
			holidayContainerView.setVisibility(View.GONE);
		} else {
			// Feiertag anzeigen, nur wenn heute Feiertag ist
			String displayDays = "";
			String displayHours = "";
			holidayOpeningText = new SparseArray<String>();
			String compareString = Utils.getCurrentCalendarDate();

			for (int i = 0; i < holidayOpenings.size(); i++) {
				String curVal = holidayOpenings.valueAt(i);
				// Entries take the form date, colon, one more character, hours: substring(0,
				// split) is the date compared with today's, and substring(split + 2) is the hours.
				int split = curVal.indexOf(":");

				if (curVal.substring(0, split).equals(compareString)) {
					displayDays = displayDays.concat("<font color=" + openingColor
							+ curVal.substring(0, split) + "</font>" + "<br/>");
					displayHours = displayHours.concat("<font color=" + openingColor
							+ curVal.substring(split + 2, curVal.length()) + "</font>" + "<br/>");
					// On a holiday the weekly highlight is removed so only the holiday line stands
					// out; this edits openingText, so setOpeningHours must have run first.
					changeOpeningHint();
					holidayContainerView.setVisibility(View.VISIBLE);
				} else {
					displayDays = displayDays.concat(curVal.substring(0, split) + "<br/>");
					displayHours = displayHours.concat(curVal.substring(split + 2, curVal.length()) + "<br/>");
				}

				// Abstand nach Zeiten wie 12:00 - 13:00 Uhr, 17:00 - 22:00
				// Uhr
				if (curVal.substring(split + 2, curVal.length()).contains(",<br/>")) {
					displayDays = displayDays.concat("<br/>");
				}
			}
			holidayOpeningText.put(ARR_DAYS, displayDays);
			holidayOpeningText.put(ARR_HOURS, displayHours);
		}
	}

	/**
	 * entfernt die html-tags, um hervorgehobene tage wieder normal darzustellen
	 */
	private void changeOpeningHint() {
		String dayText = openingText.get(ARR_DAYS);
		String hourText = openingText.get(ARR_HOURS);

		// Because openingColor ends with '>', tag1 is the whole opening tag, so removing it and
		// every closing tag leaves plain text; it only matches tags built with the current
		// openingColor.
		String tag1 = "<font color=" + openingColor;
		String tag2 = "</font>";

		dayText = dayText.replace(tag1, "");
		dayText = dayText.replace(tag2, "");
		openingText.put(ARR_DAYS, dayText);

		hourText = hourText.replace(tag1, "");
		hourText = hourText.replace(tag2, "");
		openingText.put(ARR_HOURS, hourText);
	}

	private void setAllShopDetails() {

		if (logoImageView != null) {
			// Laden des Shop-Logos ueber den BitmapCache
			BitmapCache.getInstance().loadBitmapFromHash(shop.getShopLogoHash(),
					new BitmapRequestCompleted(logoImageView));
		}

		if (ratingImageView != null) {
			// The rating is rounded to an integer to pick the drawable, e.g. 7.6 becomes 8.
			ratingImageView
					.setImageResource(Rating.drawableFromRating((int) Math.round(shop.getUserRating())));
		}

		if (ratingTotalCountTextView != null) {
			ratingTotalCountTextView.setText(ratingTotalCountTextView.getContext().getString(
					R.string.shopinfo_ratings_sum_text, String.valueOf(shop.getOverallCount())));
		}

		if (ratingAvg != null) {
			// The rating is halved and formatted with two decimals in the default locale, e.g. 7.0
			// gives 3.50, or 3,50 under a German locale.
			ratingAvg.setText(ratingAvg.getContext().getString(R.string.shopinfo_ratings_avg,
					String.format("%.2f", shop.getUserRating() / 2.0)));
		}

		if (ratingAvgCalcTextView != null) {
			// The count passed is capped at 15: 40 ratings give 15, 8 give 8.
			ratingAvgCalcTextView.setText(ratingAvgCalcTextView.getContext().getString(
					R.string.shopinfo_ratings_avg_text,
					shop.getOverallCount() >= 15 ? 15 : shop.getOverallCount()));
		}

		if (storeNameTextView != null) {
			storeNameTextView.setText(shop.getDisplayName());
		}

		if (storeStreetTextView != null) {
			storeStreetTextView.setText(shop.getStreetAddress());
		}

		if (minOrderTextView != null) {
			minOrderTextView.setText(Utils.readablePriceString(shop
					.getMinOrderValue()));
		}

		if (deliveryCostTextView != null) {
			deliveryCostTextView.setText(Utils.readablePriceString(shop
					.getDeliveryCost()));
		}

		if (freeDeliveryTextView != null) {
			// A free-delivery value of 0 hides both the value and its title.
			if (shop.getFreeDelivery() == 0) {
				freeDeliveryTextView.setVisibility(View.GONE);
				freeDeliveryTitleView.setVisibility(View.GONE);
			} else {
				freeDeliveryTextView.setVisibility(View.VISIBLE);
				freeDeliveryTitleView.setVisibility(View.VISIBLE);
				freeDeliveryTextView.setText(Utils.readablePriceString(shop
						.getFreeDelivery()));
			}
		}

		if (onlinePayments != null) {
			// The icon appears only when the shop offers all three of PayPal, Mastercard and Visa.
			if (shop.hasPaymentMethod(PaymentMethod.PaymentMethodType.PAYPAL)
					&& shop.hasPaymentMethod(PaymentMethod.PaymentMethodType.MASTERCARD)
					&& shop.hasPaymentMethod(PaymentMethod.PaymentMethodType.VISA)) {
				onlinePayments.setVisibility(View.VISIBLE);
			} else {
				onlinePayments.setVisibility(View.GONE);
			}
		}

		if (storeCityTextView != null) {
			storeCityTextView.setText(shopDetails.getCityAndZipCode());
		}

		if (favouritesTextView != null) {
			int favVal = shop.getFavourtiesCount();

			// Icon and text are shown or hidden together; a count of zero or below hides both.
			if (favVal > 0) {
				favouritesIcon.setVisibility(View.VISIBLE);
				favouritesTextView.setVisibility(View.VISIBLE);
				favouritesTextView.setText(favouritesTextView.getContext().getResources()
						.getString(R.string.shopinfo_favourites_text, String.valueOf(favVal)));

			} else {
				favouritesIcon.setVisibility(View.GONE);
				favouritesTextView.setVisibility(View.GONE);
			}

		}

		if (recommendationsTextView != null) {
			int recVal = shop.getRecommendationCount();

			if (recVal > 0) {
				recommendationsIcon.setVisibility(View.VISIBLE);
				recommendationsTextView.setVisibility(View.VISIBLE);
				recommendationsTextView.setText(recommendationsTextView.getContext().getResources()
						.getString(R.string.shopinfo_recommendations_text, String.valueOf(recVal)));
			} else {
				recommendationsIcon.setVisibility(View.GONE);
				recommendationsTextView.setVisibility(View.GONE);
			}

		}

		if (tracking != null) {
			if (shop.hasLivetracking()) {
				tracking.setVisibility(View.VISIBLE);
			} else {
				tracking.setVisibility(View.GONE);
			}
		}

		// hours is read once and used by both the deal teaser and the ranking badges; a null or
		// empty value suppresses the teaser.
		String hours = shop.getOpeningHoursReadable();
		if (dealTeaser != null) {
			int discount;
			discount = shop.getExclusiveDiscountValue();
			if (discount > 0 && hours != null && hours.length() > 0) {
				dealTeaser.setVisibility(View.VISIBLE);
				dealTeaserPercentText.setVisibility(View.VISIBLE);
				// A discount of 25 or more gets the top-deal label, e.g. 30 uses topdealtext and
				// 10 uses dealtext.
				if (discount >= 25) {
					dealTeaserType.setText(dealTeaser.getResources().getString(R.string.topdealtext));
				} else {
					dealTeaserType.setText(dealTeaser.getResources().getString(R.string.dealtext));
				}
				dealTeaserType.setVisibility(View.VISIBLE);
				dealTeaserPercent.setText(String.format(dealTeaser.getResources().getString(
						R.string.deal_percent_value), discount));
			} else {
				dealTeaser.setVisibility(View.GONE);
				dealTeaserPercentText.setVisibility(View.GONE);
			}

		}
		// && binds tighter than ||, so all three badges are hidden whenever all three views exist,
		// and also when hours is null or empty; the switch below then shows just the badge for
		// position 1, 2 or 3.
		if (rankingFirst != null && rankingSecond != null && rankingThird != null || hours == null
				|| hours.length() <= 0) {
			rankingFirst.setVisibility(View.GONE);
			rankingSecond.setVisibility(View.GONE);
			rankingThird.setVisibility(View.GONE);
		}
		if (rankingFirst != null) {
			switch (shop.getPosition()) {
			case 1:
				rankingFirst.setVisibility(View.VISIBLE);
				break;
			case 2:
				rankingSecond.setVisibility(View.VISIBLE);
				break;
			case 3:
				rankingThird.setVisibility(View.VISIBLE);
				break;
			default:
				rankingFirst.setVisibility(View.GONE);
				rankingSecond.setVisibility(View.GONE);
				rankingThird.setVisibility(View.GONE);
				break;
			}
		}

		if (lunchoffer != null) {
			lunchoffer.setVisibility(shop.hasLunchOffer() ? View.VISIBLE : View.GONE);
		}

		// Sets openingColor before setOpeningHours embeds it in the HTML strings.
		checkShopIsClosed();

		setOpeningHours();

		setHolidayOpeningHours();

		setTextForOpeningTextViews();

		// Reveals the layout hidden in onCreateView now that its views carry the current shop.
		if (containerView != null) {
			containerView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Prueft ob ein Shop zur Zeit geschlossen ist und setzt danach die Farbe
	 * fuer die Hervorhebung der Oeffnungszeiten.
	 */
	private void checkShopIsClosed() {

		if (shop != null) {
			Shop.OpeningCategory openingCategory = shop.getOpeningCategory();

			// Every category other than CLOSED gets green; the trailing '>' closes the font tag
			// that callers open.
			if (openingCategory == Shop.OpeningCategory.CLOSED) {

				// Rot fuer geschlossene Shops
				openingColor = "#FF0000>";
			} else {
				openingColor = "#669900>";
			}
		}
	}

	/**
	 * Methode um die Argumente im Fragment zu veraendern
	 */
	@Override
	public void onNewArguments(Bundle args) {
		// The keys "shop" and "shopDetails" differ from the saved-state keys; both objects are
		// replaced and every view is refilled from them.
		shop = args.getParcelable("shop");
		shopDetails = args.getParcelable("shopDetails");
		
		
		setAllShopDetails();
	}

}
