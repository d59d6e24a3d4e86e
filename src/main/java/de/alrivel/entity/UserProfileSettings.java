/*
 * Wraps a user profile JSON object from JsonDataObject. Four notification flags are read as
 * integers where only 1 means true, and the matching setters take an int and write it into the
 * JSON object from getJson under the same key the getter reads. The e-mail address is read from
 * the same object.
 */
package de.alrivel.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileSettings extends JsonDataObject {

	public UserProfileSettings(JSONObject json) {
		super(json);
	}

	public boolean getRemiderRatingMailStatus() {
		// Any stored value other than 1, such as 0 or 2, yields false.
		int status = getIntegerFromJson("reminder_rating");
		return (status == 1) ? true : false;
	}

	public boolean getNewsletterStatus() {
		int status = getIntegerFromJson("newsletter");
		return (status == 1) ? true : false;
	}

	public boolean getDiscountNewsletterStatus() {
		int status = getIntegerFromJson("discount_newsletter");
		return (status == 1) ? true : false;
	}

	public boolean getRatingMessageNotificationStatus() {
		int status = getIntegerFromJson("rating_message_notification");
		return (status == 1) ? true : false;
	}

	public void setRemiderRatingMailStatus(int remiderRatingMailStatus) {
		try {
			// Any int is accepted, but only 1 reads back as true from the matching getter; a
			// JSONException is printed and the value is not stored.
			getJson().put("reminder_rating", remiderRatingMailStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setNewsletterStatus(int newsletterStatus) {
		try {
			getJson().put("newsletter", newsletterStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setDiscountNewsletterStatus(int discountNewsletterStatus) {
		try {
			getJson().put("discount_newsletter", discountNewsletterStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setRatingMessageNotificationStatus(int ratingMessageNotificationStatus) {
		try {
			getJson().put("rating_message_notification", ratingMessageNotificationStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the "email" key through getStringFromJson.
	 */
	public String getEmail() {
		return getStringFromJson("email");
	}

}
