/*
 * Shows one order's shop, articles, price total and delivery tracking, and lets the user give or
 * view a star rating with a comment. onNewArguments takes the Rating from the fragment arguments
 * and calls refreshData, which fills every view and chooses between an editable and a read-only
 * form. onClick submits through RatingManager.addRating, and addRatingFeedback reports a success
 * to the host's EditRatingDoneListener. While an order is below the destination state, a shared
 * Timer polls getTrackingStatus, and changeDeliveryStatus maps each state to a progress image.
 * onStop writes the current stars and comment back into the Rating and the arguments.
 */
package de.alrivel.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import de.alrivel.R;
import de.alrivel.android.activities.DeliveryTrackingActivity;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.entity.Rating;
import de.alrivel.entity.RatingManager;
import de.alrivel.entity.TrackingData;
import de.alrivel.networking.BitmapCache;
import de.alrivel.networking.BitmapRequestCompleted;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingEditFragment extends ArgumentFragment implements RatingManager.AddRatingFeedbackListener, View.OnClickListener {
    /**
     * Base for tracking requests; getTrackingStatus appends "state/" and the sdid.
     */
    private static final String API_URL = "http://tracker.example/api-tracker/1/";

    /**
     * Host callback: onAttach requires the activity to implement it, and addRatingFeedback calls
     * it only after a successful save, passing true.
     */
    public interface EditRatingDoneListener {
        public void onEditRatingDone(Rating rating, boolean success);
    }

    private EditRatingDoneListener doneListener;
    private LayoutInflater inflater;
    private Button editSaveB;
    private EditText commentET;
    private RatingBar starsRB;
    private Rating rating;
    private TextView followUpTv, commentDisplayTv, commentTitle, starsTitle, shopNameTv, shopAddressTv, shopOpeninghoursTv, priceTv;
    private Button trackingBtn;
    private ImageView shopLogoIv, trackingStatusIv, commentDivider;
    private LinearLayout articleList, ratingContainer, trackingContainer;
    /**
     * Static, so all instances share one Timer: a cancel from any instance (refreshData, onDestroy
     * or the poll itself) stops the polling started by whichever instance scheduled it. A
     * cancelled java.util.Timer cannot take new tasks, which is why refreshData builds a new one
     * before scheduling.
     */
    private static Timer timer = new Timer();
    /**
     * Last delivery state drawn; the poll compares against it so it redraws only when the state
     * changes.
     */
    private int currentState = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.doneListener = (EditRatingDoneListener) activity;
        }
        catch (ClassCastException e) {
            // Rethrown with a message naming the host, so a host without the interface fails at
            // attach time instead of at the first save.
            throw new ClassCastException(activity.toString() + " must implement EditRatingDoneListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.rating_edit, container, false);

        // Kept for refreshData, which inflates one row per article later.
        this.inflater = inflater;
        this.shopLogoIv = (ImageView) v.findViewById(R.id.rating_edit_shop_logo);
        this.shopNameTv = (TextView) v.findViewById(R.id.rating_edit_shop_name);
        this.shopAddressTv = (TextView) v.findViewById(R.id.rating_edit_shop_address);
        this.shopOpeninghoursTv = (TextView) v.findViewById(R.id.rating_edit_shop_openinghours);
        this.trackingContainer = (LinearLayout) v.findViewById(R.id.rating_edit_tracking_container);
        this.trackingContainer.setVisibility(View.GONE);
        this.trackingBtn = (Button) v.findViewById(R.id.rating_edit_tracking_button);
        this.trackingBtn.setOnClickListener(this);
        this.trackingStatusIv = (ImageView) v.findViewById(R.id.rating_edit_tracking_status);
        this.articleList = (LinearLayout) v.findViewById(R.id.rating_edit_articles_list);
        this.priceTv = (TextView) v.findViewById(R.id.rating_edit_price);
        this.commentET = (EditText) v.findViewById(R.id.rating_edit_comment);
        this.commentDisplayTv = (TextView) v.findViewById(R.id.rating_edit_display_comment);
        this.commentTitle = (TextView) v.findViewById(R.id.rating_edit_comment_title);
        this.commentDivider = (ImageView) v.findViewById(R.id.rating_edit_comment_divider);
        this.starsTitle = (TextView) v.findViewById(R.id.rating_edit_stars_title);
        this.starsRB = (RatingBar) v.findViewById(R.id.rating_edit_stars);
        this.ratingContainer = (LinearLayout) v.findViewById(R.id.rating_edit_ratingcontainer);
        this.followUpTv = (TextView) v.findViewById(R.id.rating_edit_followup);
        this.editSaveB = (Button) v.findViewById(R.id.rating_edit_submit);
        this.editSaveB.setOnClickListener(this);

        super.onCreateView(inflater, container, savedInstanceState);

        return v;
    }

    private void refreshData() {

        if (rating != null) {

            BitmapCache.getInstance().loadBitmapFromHash(rating.getStore().getShopLogoHash() + "/100_opt.jpg", new BitmapRequestCompleted(this.shopLogoIv));
            this.shopNameTv.setText(rating.getStore().getDisplayName());
            this.shopAddressTv.setText(rating.getStore().getAddress());
            this.shopOpeninghoursTv.setText(rating.getStore().getOpeninghours());

            // Cancel previous timer (if any)
            timer.cancel();

            // Order delivery tracking
            if (!rating.getOrder().isTrackingEnabled() || rating.getOrder().getTrackingSig() == null || rating.getOrder().getTrackingSig().equals("")) {
                // Tracking stays hidden when it is disabled or the signature is null or empty,
                // since the sdid used by the poll and the tracking screen is built from that
                // signature.
                this.trackingContainer.setVisibility(View.GONE);
            }
            else {
                int state = rating.getOrder().getTrackingStatus();
                // Seeded before the first draw so the poll only redraws on a real change.
                currentState = state;
                this.changeDeliveryStatus(state);

                // Poll every two minutes until the order reaches a final state
                if (state < TrackingData.DELIVERY_STATE_DESTINATION) {
                    timer = new Timer();

                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            getTrackingStatus(rating.getOrder().getDid() + rating.getOrder().getTrackingSig());
                        }
                    }, 120000, 120000);
                }
            }

            JSONArray items = this.rating.getOrder().getArticles();
            // Prices are read as ints in the smallest currency unit and divided by 100 only for
            // display, formatted as German euro amounts. For example, an item price of 800 with
            // one sub-item of price 150 and count 2 gives 1100, shown as 11,00 €.
            int priceSum = 0;
            NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.GERMANY);

            for (int i = 0; i < items.length(); i++) {
                String itemText = "";
                int price = 0;

                // If a field is missing, the JSONException is only logged and the row is still
                // added with whatever name and price were read; an item without sub_items
                // therefore shows its name and base price.
                try {
                    JSONObject item = items.getJSONObject(i);

                    itemText = item.getString("name");
                    price = item.getInt("price");

                    JSONArray subItems = item.getJSONArray("sub_items");

                    for (int j = 0; j < subItems.length(); j++) {
                        JSONObject subItem = subItems.getJSONObject(j);

                        int count = subItem.optInt("count");

                        // optInt gives 0 for a missing count, so a sub-item without one counts
                        // once; a count of 3 shows "3× name" and adds three times its price.
                        if (count == 0)
                            count = 1;

                        if (count == 1) {
                            itemText += "\n + " + subItem.getString("name");
                        }
                        else {
                            itemText += "\n + " + count + "\u00d7 " + subItem.getString("name");
                        }

                        if (subItem.has("price")) {
                            price += subItem.getInt("price") * count;
                        }
                    }

                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // Rows are appended to articleList, so callers must clear it first; onNewArguments
                // does this.
                View row = this.inflater.inflate(R.layout.rating_edit_articlelist_row, this.articleList, false);
                TextView itemTv = (TextView) row.findViewById(R.id.article_text);
                itemTv.setText(itemText);
                TextView priceTv = (TextView) row.findViewById(R.id.article_price);
                priceTv.setText(nf.format(price / 100.));

                priceSum += price;

                this.articleList.addView(row);
            }

            // The total is formatted the same way and inserted into the rating_sum string.
            priceTv.setText(String.format(getString(R.string.rating_sum), nf.format(priceSum / 100.)));

            this.followUpTv.setVisibility(View.GONE);
            this.ratingContainer.setVisibility(View.VISIBLE);

            // The form is editable only when the order is not yet rated and either a rating value
            // is already set or the age is JUST_PERFECT. Follow-up orders replace the form with
            // the follow-up text.
            if (this.rating.getState() == Rating.State.NOT_RATED && (this.rating.getRating() != 0 || this.rating.getAge() == Rating.Age.JUST_PERFECT)) {

                if (rating.getOrder().isFollowup()) {
                    this.followUpTv.setText(R.string.rating_followup);
                    this.followUpTv.setVisibility(View.VISIBLE);
                    this.ratingContainer.setVisibility(View.GONE);
                }
                else {
                    this.starsTitle.setText(R.string.rating_stars_not_yet_rated);
                    // Stored ratings use twice the star count (onStop saves stars * 2), so a
                    // stored 8 shows 4 stars.
                    this.starsRB.setRating(rating.getRating() / 2);
                    this.starsRB.setEnabled(true);
                    this.editSaveB.setVisibility(View.VISIBLE);
                    this.editSaveB.setEnabled(true);
                    this.editSaveB.setText("Speichern");
                    this.editSaveB.setBackgroundColor(getResources().getColor(R.color.button_orange));

                    this.commentDisplayTv.setVisibility(View.GONE);
                    this.commentET.setVisibility(View.VISIBLE);
                    this.commentET.setText(rating.getComment());
                    this.commentET.setEnabled(true);
                }

            }
            else {
                // Read-only form: a non-zero rating counts as already rated and hides the button.
                // A zero rating keeps the button as a notice, with extra handling for TOO_OLD and
                // TOO_YOUNG.
                this.starsRB.setEnabled(false);
                this.starsRB.setRating(this.rating.getRating() / 2);

                if (this.rating.getRating() != 0) {
                    this.starsTitle.setText(R.string.rating_stars_already_rated);
                    this.editSaveB.setVisibility(View.GONE);
                }
                else {
                    this.editSaveB.setVisibility(View.VISIBLE);
                    this.editSaveB.setText("Bewertung nicht möglich");
                    if (rating.getAge() == Rating.Age.TOO_OLD) {
                        this.followUpTv.setText(R.string.rating_tooOld);
                        this.followUpTv.setVisibility(View.VISIBLE);
                        this.ratingContainer.setVisibility(View.GONE);
                    }
                    else if (rating.getAge() == Rating.Age.TOO_YOUNG) {
                        this.editSaveB.setVisibility(View.VISIBLE);
                        this.editSaveB.setEnabled(false);
                        this.editSaveB.setText(R.string.rating_tooYoung);
                        this.editSaveB.setBackgroundColor(getResources().getColor(R.color.light_grey));
                    }

                }

                // With no comment, every comment view is hidden, and a rated order still shows its
                // stars container.
                if (rating.getComment() == null || rating.getComment().equals("")) {
                    this.commentET.setVisibility(View.GONE);
                    this.commentDisplayTv.setVisibility(View.GONE);
                    this.commentTitle.setVisibility(View.GONE);
                    this.commentDivider.setVisibility(View.GONE);
                    if (this.rating.getRating() != 0) {
                        this.ratingContainer.setVisibility(View.VISIBLE);
                        this.followUpTv.setVisibility(View.GONE);
                    }
                }
                else {
                    this.ratingContainer.setVisibility(View.VISIBLE);
                    this.commentET.setVisibility(View.GONE);
                    this.commentDisplayTv.setVisibility(View.VISIBLE);
                    this.commentDisplayTv.setText(rating.getComment());
                    this.commentTitle.setVisibility(View.VISIBLE);
                    this.commentDivider.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void addRatingFeedback(int status, String message) {
        // On success the button is hidden and the host is told. On failure the stars, comment
        // field and save button become editable again, and the message is shown in a dialog and
        // logged; the host is not called.
        if (status == 0) {
            this.editSaveB.setVisibility(View.GONE);
            editSaveB.setText(R.string.rating_edit_save);
            editSaveB.setEnabled(true);

            doneListener.onEditRatingDone(rating, true);
        }
        else {
            editSaveB.setText(R.string.rating_edit_save);
            editSaveB.setEnabled(true);
            starsRB.setEnabled(true);
            editSaveB.setBackgroundColor(getResources().getColor(R.color.button_orange));

            commentET.setVisibility(View.VISIBLE);
            commentDisplayTv.setVisibility(View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
            builder.setTitle("Fehler");
            builder.setMessage(message);
            builder.setNeutralButton(android.R.string.ok, null);
            DialogBuilderFactory.showCustomDialog(builder);
            Log.e("PROFILE", "Add rating failed: " + message);
        }
    }

    @Override
    public void onNewArguments(Bundle newArguments) {
        if (newArguments != null) {
            // The Rating is taken from the fragment's own arguments; newArguments serves only as a
            // null check.
            this.rating = (Rating) this.getArguments().getParcelable("rating");

            // Cleared before refreshData appends the new article rows, otherwise rows from the
            // previous rating would remain.
            articleList.removeAllViews();

            // refreshData needs the views and resources, so it runs only while the fragment is
            // added.
            if (isAdded()) {
                refreshData();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == editSaveB) {
            String comment = commentET.getText().toString();
            // The RatingBar value is truncated to whole stars, and 0 blocks the save with a toast.
            int numStars = (int) starsRB.getRating();

            if (numStars == 0) {
                Toast.makeText(getActivity(), "Bitte vergib 1 bis 5 Sterne", Toast.LENGTH_LONG).show();
            }
            else {

                Log.d("PROFILE", "Rating saved for " + rating.getStore().getDisplayName() + "\n\tStars: " + numStars
                        + "\n\tComment: " + comment);

                RatingManager.addRating(rating, numStars, comment, this);

                // The form is locked and the comment moved into the read-only text before the
                // result arrives; addRatingFeedback later unlocks the form or hides the button.
                starsRB.setEnabled(false);
                editSaveB.setEnabled(false);
                editSaveB.setText("Bewertung wird abgegeben...");
                editSaveB.setBackgroundColor(getResources().getColor(R.color.light_grey));

                commentDisplayTv.setText(comment);
                commentDisplayTv.setVisibility(View.VISIBLE);
                commentET.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Vielen Dank f\u00fcr Deine Bewertung!", Toast.LENGTH_LONG).show();
            }
        }
        else if (v == trackingBtn) {
            // Same sdid as the poll: the delivery id followed by the tracking signature.
            String sdid = this.rating.getOrder().getDid() + this.rating.getOrder().getTrackingSig();
            Intent intent = new Intent(getSherlockActivity(), DeliveryTrackingActivity.class);
            intent.putExtra("sdid", sdid);
            startActivity(intent);
        }
    }

    /**
     * Requests the state for one sdid and redraws when it differs from currentState. Polling stops
     * once the state reaches DESTINATION or beyond, or when the reply cannot be parsed. A failed
     * request is ignored, and the next timer tick tries again.
     */
    private void getTrackingStatus(final String sdid) {
        NetworkRequest request = new NetworkRequest() {
            @Override
            public void requestFailed(Exception e) {
            }

            @Override
            public String getRequestDestination() {
                return API_URL + "state/" + sdid;
            }

            // Not from the memory cache: the poll repeats the same URL, so the state stayed as first read.
            @Override
            public CachingStrategy cachingStrategy() {
                return CachingStrategy.NONE;
            }

            @Override
            public void plainTextRequestCompleted(String content) {
                // sdid is the delivery id followed by the 8-character tracking signature
                String did = sdid.substring(0, sdid.length()-8);

                try {
                    JSONObject jo = new JSONObject(content);
                    // The reply is an object keyed by delivery id; for example, an sdid of length
                    // 11 gives its first 3 characters as did.
                    int state = jo.getJSONObject(did).getInt("delivery_state");
                    if (currentState != state) {
                        changeDeliveryStatus(state);
                        currentState = state;

                        if (state >= TrackingData.DELIVERY_STATE_DESTINATION) {
                            timer.cancel();
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    timer.cancel();
                }
            }
        };

        NetworkManager.getInstance().startAsyncNetworkRequest(request);
    }

    private void changeDeliveryStatus(int state) {
        // Each state picks a progress image and shows the tracking container. PREPARATION and
        // SCANNED share the second image, and unknown states fall back to the first.
        switch (state) {
            case TrackingData.DELIVERY_STATE_MEDIATED:
                this.trackingStatusIv.setImageResource(R.drawable.progress_01);
                this.trackingStatusIv.setVisibility(View.VISIBLE);
                this.trackingContainer.setVisibility(View.VISIBLE);
                break;

            case TrackingData.DELIVERY_STATE_PREPARATION:
            case TrackingData.DELIVERY_STATE_SCANNED:
                this.trackingStatusIv.setImageResource(R.drawable.progress_02);
                this.trackingStatusIv.setVisibility(View.VISIBLE);
                this.trackingContainer.setVisibility(View.VISIBLE);
                break;

            case TrackingData.DELIVERY_STATE_DELIVERY:
                this.trackingStatusIv.setImageResource(R.drawable.progress_03);
                this.trackingStatusIv.setVisibility(View.VISIBLE);
                this.trackingContainer.setVisibility(View.VISIBLE);
                break;

            // Final states: hide the progress image
            case TrackingData.DELIVERY_STATE_DESTINATION:
            case TrackingData.DELIVERY_STATE_FINISHED:
            case TrackingData.DELIVERY_STATE_FAILED:
                this.trackingStatusIv.setVisibility(View.GONE);
                this.trackingContainer.setVisibility(View.VISIBLE);
                break;

            default:
                this.trackingStatusIv.setImageResource(R.drawable.progress_01);
                this.trackingStatusIv.setVisibility(View.VISIBLE);
                this.trackingContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onStop() {
        // Saves the edit back into the Rating so a recreated view shows it. The comment field is
        // used first, with the read-only comment as the fallback once a submit has hidden the
        // field.
        if (this.rating != null) {
            String comment = this.commentET.getText().toString().trim();

            if (comment.equals(""))
                comment = this.commentDisplayTv.getText().toString().trim();

            int numStars = (int) starsRB.getRating();

            rating.setComment(comment);
            // Stored as twice the stars, so 3 stars become 6; refreshData halves it again.
            rating.setRating(numStars * 2);

            Bundle args = this.getArguments();

            if (args == null)
                args = new Bundle();

            // Written into the fragment's arguments when they exist, so a later onNewArguments
            // reads the edited Rating.
            args.putParcelable("rating", this.rating);
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancels the shared Timer so no poll runs after the fragment is gone.
        timer.cancel();
        super.onDestroy();
    }
}
