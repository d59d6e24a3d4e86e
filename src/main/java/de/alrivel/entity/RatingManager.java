/*
 * Submits ratings and fetches the user's rating list through the shared NetworkManager, each as an
 * anonymous NetworkRequest run asynchronously over a secure connection. addRating reports its
 * outcome to a caller-supplied listener as one of the four status constants. listRatings has no
 * listener and instead hands the parsed list to Profile. addRating only reads the id of the Rating
 * it is given and leaves that object unchanged.
 */
package de.alrivel.entity;

import android.util.Log;

import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class RatingManager {

    /**
     * Status codes passed to AddRatingFeedbackListener: OK when accepted, SERVER when the server
     * answers with success 0, NETWORK when the request itself fails, and INTERNAL for an
     * unreadable or unexpected response.
     */
    public static final int OK = 0;
    public static final int INTERNAL = -1;
    public static final int NETWORK = -2;
    public static final int SERVER = -3;

    public interface AddRatingFeedbackListener {
        /**
         * message carries the server's error description for SERVER and is null for every other
         * code.
         */
        void addRatingFeedback(int code, String message);
    }

    public static void addRating(final Rating rating, final int numStars, final String comment,
                                 final AddRatingFeedbackListener fb) {
        NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest() {

            @Override
            public String getRequestDestination() {
                return "user/rating/submit";
            }

            @Override
            public List<NameValuePair> getPayload() {
                final List<NameValuePair> nvp = new ArrayList<>();
                final JSONStringer json = new JSONStringer();
                try {
                    json.object();
                    json.key("rating_id").value(rating.getRatingId());
                    // Stars are doubled onto the 0 to 10 scale Rating uses, so 4 stars are sent as
                    // 8.
                    json.key("rating").value(numStars * 2);
                    json.key("comment").value(comment);
                    json.endObject();
                    // The JSON object goes out as the value of a single "data" form field; if
                    // building it fails, the list stays empty and the request is sent without that
                    // field.
                    nvp.add(new BasicNameValuePair("data", JsonDataObject.asJsonString(json)));
                } catch (final JSONException e) {
                    Log.e("JSON", "JSON creation for rating-sync failed: " + e.getMessage());
                }
                return nvp;
            }

            @Override
            public boolean secureConnection() {
                return true;
            }

            @Override
            public void plainTextRequestCompleted(String data) {
                try {
                    final JSONObject json = new JSONObject(data);
                    // Each path below calls the listener exactly once; a success of 0 without a
                    // readable error description throws and is reported as INTERNAL from the
                    // catch.
                    if (json.getInt("success") == 0) {
                        fb.addRatingFeedback(SERVER, json.getJSONObject("error").getString("description"));
                    } else if (json.getInt("success") == 1) {
                        fb.addRatingFeedback( OK, null);
                    } else {
                        fb.addRatingFeedback(INTERNAL, null);
                    }
                } catch (JSONException e) {
                    Log.e("JSON", e.toString());
                    fb.addRatingFeedback(INTERNAL, null);
                }
            }

            @Override
            public void requestFailed(Exception reason) {
                Log.e("PROFILE", reason.getMessage());
                // The exception is only logged, and the listener gets NETWORK with no message.
                fb.addRatingFeedback(NETWORK, null);
            }
        });
    }

    public static void listRatings() {
        NetworkManager.getInstance().startAsyncNetworkRequest(
                new NetworkRequest() {

                    @Override
                    public String getRequestDestination() {
                        return "user/rating/list";
                    }

                    // Not from the memory cache: a repeated list would bring back the ratings as first read.
                    @Override
                    public CachingStrategy cachingStrategy() {
                        return CachingStrategy.NONE;
                    }

                    @Override
                    public void plainTextRequestCompleted(String data) {
                        // Builds a fresh list of Rating objects and hands it to Profile; if the
                        // response does not parse or lacks "ratings", setRatingList is not called.
                        final List<Rating> ratingList = new ArrayList<>();
                        try {
                            JSONObject json = new JSONObject(data);
                            final JSONArray r = json.getJSONArray("ratings");
                            if (r != null) {
                                for (int i = 0; i < r.length(); i++) {
                                    ratingList.add(new Rating(r.getJSONObject(i)));
                                }
                            }
                            Profile.get().setRatingList(ratingList);
                        } catch (JSONException e) {
                            Log.e("JSON", e.toString());
                        }
                    }

                    @Override
                    public boolean secureConnection() {
                        return true;
                    }

                    @Override
                    public void requestFailed(Exception reason) {
                        // Failures are only logged; no caller is told, and setRatingList is not
                        // called.
                        Log.e("PROFILE", reason.getMessage());
                    }
                });
    }

}
