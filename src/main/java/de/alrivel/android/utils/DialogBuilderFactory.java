package de.alrivel.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Shop;
import de.alrivel.locate.InteractiveGeoLocator;

import java.util.List;

/**
 * Factory for {@link AlertDialog} construction.
 * The methods in this class create different kind of dialogs.
 * 
 * 
 */
public class DialogBuilderFactory {

	/**
	 * Shows the dialog built by the given builder and styles its title, divider, list selector and
	 * buttons with the app's default colors.
	 *
	 * @param b {@link AlertDialog.Builder} with all the information the Dialog should display
	 * @return the dialog shown
	 */
	public static AlertDialog showCustomDialog(AlertDialog.Builder b) {
		return showCustomDialog(b, 0);
	}

	/**
	 * Shows the dialog and styles it with the given color; 0 uses the default orange style.
	 */
	public static AlertDialog showCustomDialog(AlertDialog.Builder b, int color) {
		// and shows up the dialog
		final AlertDialog dialog = b.show();
		
		// Styling runs only from API 11, and only after show(), because the dialog's view
		// hierarchy exists only then. Older versions keep the default look.
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				// The child indexes follow the platform alert layout. If a view there is of
				// another type, the ClassCastException below is printed and the dialog stays shown
				// unstyled.
				ViewGroup decorView = (ViewGroup) dialog.getWindow().getDecorView();
				ViewGroup contentView = (ViewGroup) ((ViewGroup) decorView.getChildAt(0)).getChildAt(0);
				ViewGroup parentPanel = (ViewGroup) contentView.getChildAt(0);
				ViewGroup topPanel = (ViewGroup) parentPanel.getChildAt(0);
				// Inside topPanel the title template is child 1 and the divider is child 2. The
				// title text is child 1 of the template.
				View titleDivider = topPanel.getChildAt(2);
				ViewGroup titleTemplate = (ViewGroup) topPanel.getChildAt(1);
				TextView alertTitle = (TextView) titleTemplate.getChildAt(1);

				ListView listView = dialog.getListView();

				Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

				// 0 selects the orange style from resources. Any other value is an ARGB color used
				// for the title, divider and pressed states.
				if (color == 0) {
					int titleColor = dialog.getContext().getResources().getColor(R.color.action_bar_orange);
					Drawable selectorColorOrange = dialog.getContext().getResources().getDrawable(R.drawable.white_with_states_holo);

					if (titleDivider != null && alertTitle != null) {
						alertTitle.setTextColor(titleColor);
						titleDivider.setBackgroundColor(titleColor);
					}

					if (listView != null) {
						listView.setSelector(selectorColorOrange);
					}

					if (positiveButton != null) {
						positiveButton.setBackgroundResource(R.drawable.white_with_states_holo);
					}

					if (negativeButton != null) {
						negativeButton.setBackgroundResource(R.drawable.white_with_states_holo);
					}

					if (neutralButton != null) {
						neutralButton.setBackgroundResource(R.drawable.white_with_states_holo);
					}
				} else {
					StateListDrawable selectorColor = new StateListDrawable();
					// Keeps the RGB of color and replaces its alpha with 0x27 (39 of 255, about
					// 15%). For example, 0xFFFF8800 becomes 0x27FF8800 for the pressed state.
					selectorColor.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(color & 0x00FFFFFF | 0x27000000));

					if (titleDivider != null && alertTitle != null) {
						alertTitle.setTextColor(color);
						titleDivider.setBackgroundColor(color);
					}

					if (listView != null) {
						listView.setSelector(selectorColor);
					}

					if (negativeButton != null) {
						// The negative button gets its own drawable with the same pressed color.
						// The list view uses selectorColor.
						StateListDrawable selectorColorNeg = new StateListDrawable();
						selectorColorNeg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(color & 0x00FFFFFF | 0x27000000));
						negativeButton.setBackgroundDrawable(selectorColorNeg);
					}

					if (positiveButton != null) {
						StateListDrawable selectorColorPos = new StateListDrawable();
						selectorColorPos.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(color & 0x00FFFFFF | 0x27000000));
						positiveButton.setBackgroundDrawable(selectorColorPos);
					}
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
		return dialog;
	}

	/**
	 * Builds a dialog prompting the user to update his application to the newest version.
	 *
	 * @param c Android context
	 * @return Builder
	 */
	public static AlertDialog.Builder buildVersionRequirementDialog(final Context c) {
		AlertDialog.Builder b = new AlertDialog.Builder(c);

		b.setIcon(android.R.drawable.ic_dialog_info);
		// Not cancelable, so only the two buttons close this dialog.
		b.setCancelable(false);
		b.setTitle(R.string.info);
		b.setMessage(R.string.update_required);
		b.setNegativeButton(android.R.string.cancel, null);

		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends the installed version name as a query parameter. DeviceInformation must
				// have been created with a Context before this click.
				String url = "http://shop.example/mobile/getapp?outdated=" + DeviceInformation.getInstance().getAppVersion();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				c.startActivity(intent);

			}
		});

		return b;
	}


	/**
	 * Builds a dialog informing the user about the lack of internet / data connection and prompting
	 * him to try again.
	 *
	 * @param c Android context
	 * @return Builder
	 */
	private static AlertDialog.Builder buildNoNetworkDialog(Context c) {
		AlertDialog.Builder b = new AlertDialog.Builder(c);

		b.setIcon(android.R.drawable.ic_dialog_info);
		b.setCancelable(true);
		b.setTitle(R.string.error);
		b.setPositiveButton(android.R.string.ok, null);
		b.setMessage(R.string.no_connection_try_again);

		return b;
	}

	public static void showNoNetworkDialog(Context c) {
		try {
			// Any exception while building or showing is printed and swallowed, so callers never
			// see a failure here.
			showCustomDialog(buildNoNetworkDialog(c));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a dialog informing the user about an pending exception / crash and prompting him for the right
	 * to send it back to the developers.
	 *
	 * @param c        Android context
	 * @param listener
	 * @return Builder
	 */
	public static AlertDialog.Builder buildShouldSendCrashDialog(Context c, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(c);

		b.setIcon(android.R.drawable.ic_dialog_info);
		b.setCancelable(false);

		b.setTitle(R.string.error_reporting_title);
		b.setMessage(R.string.error_reporting_message);

		b.setNegativeButton(android.R.string.no, listener);
		b.setPositiveButton(android.R.string.yes, listener);

		// The dialog is already shown here; calling show() on the returned builder again would
		// open a second dialog.
		showCustomDialog(b);

		return b;
	}


	/**
	 * If the preorder is disabled the dialog doesn't show a preorder button, on top of that, it shows
	 * a predefined text.
	 *
	 * @param c        Android context
	 * @param shop     {@link Shop} Object
	 * @param listener
	 * @return Builder
	 */
	public static AlertDialog.Builder buildPeorderDialog(final Context c, final Shop shop,
														 final DialogInterface.OnClickListener listener) {
		String note;
		boolean showPreorder = false;
		// -1 leads to the messages without a preorder option. Any other value selects a preorder
		// message by its size.
		int opensIn = shop.getWillOpenIn();

		if (opensIn == -1) {
			// An active shop gets the no-orders-today text. An inactive one shows the first
			// non-empty value of the unavailable note and the closed reason, else a generic text.
			if (shop.isActive()) {
				note = c.getString(R.string.store_no_orders_today);
			} else {
				if (shop.getUnavailableNote() != null && shop.getUnavailableNote().length() > 0) {
					note = shop.getUnavailableNote();
				} else if (shop.getClosedReasonText() != null && shop.getClosedReasonText().length() > 0) {
					note = shop.getClosedReasonText();
				} else {
					note = c.getString(R.string.store_no_orders_currently);
				}
			}
		} else {
			if (shop.isPreorderDisabled()) {
				note = c.getString(R.string.store_no_orders_currently_without_preorder, shop.getOpeningHoursReadable());
			} else {
				showPreorder = true;

				// Below 5 uses the few-minutes text, 5 to 45 inserts the number (30 gives the
				// couple-minutes text with 30), and above 45 shows the opening hours.
				if (opensIn < 5) {
					note = c.getString(R.string.store_opening_few_minutes_with_preorder);
				} else if (opensIn <= 45) {
					note = c.getString(R.string.store_opening_couple_minutes_with_preorder, opensIn);
				} else {
					note = c.getString(R.string.store_opening_future_with_preorder, shop.getOpeningHoursReadable());
				}
			}
		}

		AlertDialog.Builder b = new AlertDialog.Builder(c);

		b.setIcon(android.R.drawable.ic_dialog_info);
		b.setTitle(shop.getDisplayName());
		b.setMessage(note);

		// Cancel and preorder share one listener, which must tell them apart by the button id it
		// receives.
		b.setNegativeButton(android.R.string.cancel, listener);

		// The preorder button appears only when opensIn is not -1 and preorder is enabled.
		if (showPreorder) {
			b.setPositiveButton(R.string.preorder, listener);
		}

		return b;
	}


	/**
	 * Creates a simple AlertDialog.
	 *
	 * @param c             Android context
	 * @param message       the dialog message
	 * @param positiveTitle the title of the positive button
	 * @param negativeTitle the title of the negative button
	 * @param listener      event listener for pressing the buttons
	 * @return Builder
	 */
	public static AlertDialog.Builder createAlertDialog(Context c, int message, int positiveTitle,
														int negativeTitle, final DialogInterface.OnClickListener listener) {
		return createAlertDialog(c, 0, 0, message, positiveTitle, negativeTitle, listener);
	}

	/**
	 * Creates a simple AlertDialog.
	 *
	 * @param c             Android context
	 * @param icon          id for the icon, 0 results in not showing an icon
	 * @param title         id for the title text, 0 results in not showing a title
	 * @param message       id for the message text, 0 results in not showing a message
	 * @param positiveTitle the title of the positive button
	 * @param negativeTitle the title of the negative button
	 * @param listener      event listener for pressing the buttons
	 * @return Builder
	 */
	public static AlertDialog.Builder createAlertDialog(Context c, int icon, int title, int message,
														int positiveTitle, int negativeTitle, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(c);

		// Ids of 0 or below leave that part out; the five-argument overload passes 0 for icon and
		// title.
		if (icon > 0) {
			b.setIcon(icon);
		}

		if (title > 0) {
			b.setTitle(title);
		}

		if (message > 0) {
			b.setMessage(message);
		}

		if (positiveTitle > 0) {
			b.setPositiveButton(positiveTitle, listener);
		}

		if (negativeTitle > 0) {
			b.setNegativeButton(negativeTitle, listener);
		}

		return b;
	}

	/**
	 * Builds the dialog allowing the user to add or remove a {@link Shop} to his favorites.
	 *
	 * @param c          Android context
	 * @param isFavorite indicator if the shop is already in the favorites list
	 * @param shop       {@link Shop} object
	 * @param listener
	 * @return Builder
	 */
	public static AlertDialog.Builder buildFavoriteDialog(Context c, Boolean isFavorite, Shop shop, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setIcon(android.R.drawable.ic_dialog_info);
		b.setTitle(shop.getDisplayName());
		b.setNeutralButton(android.R.string.cancel, listener);

		// isFavorite is unboxed here, so it must not be null.
		if (isFavorite) {
			b.setPositiveButton(R.string.delete, listener);
			b.setMessage("Aus der Favoritenliste entfernen");
		} else {
			b.setPositiveButton(R.string.add, listener);
			b.setMessage("Zu den Favoriten hinzufügen");
		}

		return b;
	}


	/**
	 * This dialog informs the user about the fact, that we finished to sent out an email to him which contains
	 * a link to reset his password.
	 *
	 * @param c        Android context
	 * @param email    {@link String} containing the email of the user
	 * @param listener {@link DialogInterface.OnClickListener}
	 * @return Builder
	 */
	public static AlertDialog.Builder buildForgotPasswordDialog(Context c, String email, DialogInterface.OnClickListener listener) {

		AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setIcon(android.R.drawable.ic_dialog_info);
		b.setCancelable(false);
		b.setTitle("Passwort zurücksetzen");
		b.setPositiveButton("OK", listener);
		b.setMessage("Eine E-Mail mit Informationen zum Zurücksetzen Ihres Passworts wurde soeben an " + email
				+ " verschickt und sollte in wenigen Minuten bei Ihnen eintreffen.");

		return b;
	}


	/**
	 * This is the dialog to inform the user about the lack of GPS enhancement for his mobile.
	 *
	 * @param c {@link Context}
	 * @return {@link AlertDialog.Builder}
	 */
	public static AlertDialog.Builder buildNoGpsDialog(Context c) {

		final AlertDialog.Builder b = new AlertDialog.Builder(c);

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(R.string.location_title);
		builder.setMessage(R.string.location_no_gps);
		builder.setNeutralButton(android.R.string.ok, null);

		return builder;

	}

	/**
	 * Builds an individual dialog based on the results passed by parameters.
	 *
	 * @param c                {@link Context}
	 * @param areas            the areas detected by our application
	 * @param time             the age of the location result
	 * @param selectionListener
	 * @param refreshListener
	 * @return {@link AlertDialog.Builder}
	 */
	public static AlertDialog.Builder buildGeoLocatorResult(Context c, List<DeliveryArea> areas, long time, DialogInterface.OnClickListener selectionListener,
															DialogInterface.OnClickListener refreshListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(R.string.location_title);

		Resources resources = c.getResources();
		// One list entry per area, formatted as "zipcode city subDisplayname", with clicks going
		// to selectionListener.
		if (areas.size() > 0) {
			String items[] = new String[areas.size()];

			for (int i = 0; i < areas.size(); i++) {
				DeliveryArea area = areas.get(i);
				items[i] = area.getZipcode() + " " + area.getCity() + " " + area.getSubDisplayname();
			}

			builder.setTitle(R.string.location_multiple_matches);
			builder.setItems(items, selectionListener);
		}

		// 3 * 60 * 1000 = 180000 ms, so results older than three minutes offer a new location
		// request.
		if (time > 3 * 60 * 1000) {
			if (areas.size() > 0) {
				// With areas, the age text replaces the title so the item list stays visible.
				// Without areas, it becomes the message.
				builder.setTitle(resources.getString(R.string.location_older_than, InteractiveGeoLocator.getTimeString(time)));
			} else {
				builder.setMessage(resources.getString(R.string.location_older_than_no_results, InteractiveGeoLocator.getTimeString(time)));
			}

			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setPositiveButton(R.string.location_request_new, refreshListener);
		} else {
			// A fresh result with no areas only shows the no-match message with a single OK
			// button.
			if (areas.size() == 0) {
				builder.setMessage(R.string.location_no_matches);
				builder.setNeutralButton(android.R.string.ok, null);
			} else {
				builder.setTitle(R.string.location_multiple_matches);
			}
		}

		return builder;
	}


	/**
	 * This displays an error that occurred while loading an image.
	 *
	 * @param c        {@link Context}
	 * @param message  {@link String} message
	 * @param title    {@link String} title
	 * @param listener {@link DialogInterface.OnClickListener}
	 * @return {@link AlertDialog.Builder}
	 */
	public static AlertDialog.Builder buildLoadedImageErrorDialog(Context c, String message, String title, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(c);

		b.setIcon(android.R.drawable.ic_dialog_info);
		b.setCancelable(false);
		b.setTitle(title);
		b.setPositiveButton("OK", listener);
		b.setMessage(Utils.formatTextGerman(message));

		return b;

	}

}
