/*
 * Shows the logged-in profile's ratings in a ListView whose position 0 is a title row, plus a
 * loading panel, a login prompt or an empty-list text depending on the profile state. A selected
 * rating is tracked and marked by an arrow image and an orange row background, repositioned after
 * every scroll. Row clicks call the EditRatingListener, which onAttach finds in the activity's
 * fragment manager under the ORDERS tag, and the adapter receives that listener when the view is
 * created. The fragment stays registered for profile refreshes from attach to detach, reloads its
 * list on every resume and on each refresh that is not logged out, and keeps the selection across
 * recreation through saved state.
 */
package de.alrivel.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.alrivel.R;
import de.alrivel.android.activities.LoginRegisterActivity;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.android.utils.NavigationState;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.Profile;
import de.alrivel.entity.Rating;
import de.alrivel.entity.RatingManager;
import de.alrivel.networking.BitmapCache;
import de.alrivel.networking.BitmapRequestCompleted;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RatingListFragment extends SherlockFragment implements Profile.ProfileRefreshListener, TitledFragment,
        AbsListView.OnScrollListener {
    private static final String KEY_SELECTED_RATING = "KEY_SELECTED_RATING";

    private TextView ratingsTV;
    private View loggedOutView;
    private View loadingLayout;
    private ListView ratingsLV;
    private ImageView listMarkerArrowImage;
    private RatingListAdapter listAdapter;
    /**
     * Holds the root view inflated in onCreateView, which also serves as the reference view for
     * the screen positions computed in updateMarkerArrowPosition.
     */
    private View context;
    private EditRatingListener editRatingListener;
    /**
     * Last non-null rating passed to updateMarkerArrowPosition; that method never resets it to
     * null.
     */
    private Rating selectedRating;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        FragmentManager fm = getSherlockActivity().getSupportFragmentManager();


        try {
            // findFragmentByTag returns null when no fragment has this tag, and the listener is
            // then null; a fragment of another type makes the cast throw, and the exception is
            // rethrown with a message.
            editRatingListener = (EditRatingListener) fm.findFragmentByTag(NavigationState.UiType.ORDERS.getFragmentTag());
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EditRatingListener");
        }

        // Paired with the removal in onDetach, so only an attached fragment receives refreshes.
        Profile.addProfileRefreshListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Profile.removeProfileRefreshListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = inflater.inflate(R.layout.ratings, container, false);

        setHasOptionsMenu(true);

        // Ratings ListView befüllen
        ratingsLV = (ListView) context.findViewById(R.id.ratings_listview);
        // The adapter keeps the listener found in onAttach, which runs before onCreateView.
        listAdapter = new RatingListAdapter(getActivity(), editRatingListener);
        ratingsLV.setAdapter(listAdapter);
        ratingsLV.setOnScrollListener(this);

        ratingsTV = (TextView) context.findViewById(R.id.ratings_listtext);
        ratingsTV.setText(R.string.last_orders_none_info);
        // Hidden at first; reloadList decides whether it is shown.
        ratingsTV.setVisibility(View.GONE);

        loadingLayout = context.findViewById(R.id.ratings_loadingLayout);
        loggedOutView = context.findViewById(R.id.ratings_loggedOutScrollView);

        listMarkerArrowImage = ((ImageView) context.findViewById(R.id.ratings_list_marker));

        Profile.ProfileState state = Profile.getState();

        // Shows the loading panel only while login is pending and the login prompt only when
        // logged out.
        loadingLayout.setVisibility(state == Profile.ProfileState.LOGIN_PENDING ? View.VISIBLE : View.GONE);
        loggedOutView.setVisibility(state == Profile.ProfileState.LOGGED_OUT ? View.VISIBLE : View.GONE);

        Button loginButton = (Button) context.findViewById(R.id.login_button);
        // The button is optional in the layout.
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LoginRegisterActivity.class);
                    intent.setAction(Intent.ACTION_PICK);
                    // Started on the host activity, so the login result arrives at the activity
                    // rather than at this fragment.
                    getActivity().startActivityForResult(intent,
                            getResources().getInteger(R.integer.request_code_login_from_main));
                }
            });
        }

        if (savedInstanceState != null) {
            this.selectedRating = savedInstanceState.getParcelable(KEY_SELECTED_RATING);
            // isVisible() is still false while the view is being created, so this call only
            // restores selectedRating; the arrow is placed by later reloads and scrolls.
            this.updateMarkerArrowPosition(this.selectedRating);
        }

        return context;
    }


    @Override
    public void onResume() {
        super.onResume();

        reloadList();
    }

    public void reloadList() {
        // Posted to the view's message queue, so the list work runs later on the UI thread.
        ratingsTV.post(new Runnable() {
            public void run() {
                final List<Rating> data;

                if (Profile.isLoggedIn()) {
                    RatingManager.listRatings();
                    // Copy ratings
                    data = new ArrayList<>(Profile.get().getRatingList());
                } else {
                    data = new ArrayList<>();
                }

                // Measured before the placeholder is inserted, otherwise the size would be at
                // least 1; for example, a logged-out user with the loading panel hidden gets size
                // 0 and sees the empty text.
                boolean isEmpty = loadingLayout.getVisibility() != View.VISIBLE && data.size() == 0;
                ratingsTV.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

                // A null entry at index 0 becomes the title row, because getItemViewType maps
                // position 0 to type 0; real ratings start at index 1.
                data.add(0, null);
                listAdapter.setData(data);

                final Fragment editFragment = getFragmentManager().findFragmentByTag(
                        RatingFragment.RATING_EDIT);

                // Auto-selects the first real rating only when nothing is selected, at least one
                // rating exists (size above 1 because of the placeholder) and the editor is
                // visible; for data [null, r1, r2] this opens r1.
                if (selectedRating == null && data.size() > 1 && (editFragment != null && editFragment.isVisible())) {
                    Rating firstRating = data.get(1);
                    listAdapter.editRatingListener.onEditRating(firstRating);
                    updateMarkerArrowPosition(firstRating);
                } else {
                    // Passing null keeps the current selection and only repositions the arrow.
                    updateMarkerArrowPosition(null);
                }
            }
        });
    }

    public void updateMarkerArrowPosition(Rating rating) {
        // Null never clears the selection; it only means "redraw for the current selection".
        if (rating != null)
            this.selectedRating = rating;

        if (listMarkerArrowImage != null && this.selectedRating != null &&
                this.isVisible()) {
            int index = this.listAdapter.getItemPosition(this.selectedRating);
            // Converts the adapter position into an index among the visible children: with
            // firstVisiblePosition 5, no header views and the rating at position 7, the child
            // index is 2.
            int first = ratingsLV.getFirstVisiblePosition() - ratingsLV.getHeaderViewsCount();
            index -= first;

            // The row is scrolled out of view, so the arrow is hidden.
            if (index >= 0 && index < ratingsLV.getChildCount()) {
                Rect rowPosition = Utils.getViewScreenPosition(this.context, ratingsLV.getChildAt(index), true);
                Rect listPosition = Utils.getViewScreenPosition(this.context, ratingsLV, false);
                // The row's top is above the list's top (partly scrolled off), so the arrow is
                // hidden instead of drawn outside the list.
                if (rowPosition.top >= listPosition.top) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listMarkerArrowImage.getLayoutParams();
                    // Centres the arrow on the row's top edge; for a row top of 300 and an arrow
                    // 40 high the top margin becomes 280.
                    params.setMargins(0, rowPosition.top - (int) ((listMarkerArrowImage.getHeight() / 2.0)), 0, 0);
                    listMarkerArrowImage.setLayoutParams(params);

                    listMarkerArrowImage.setVisibility(View.VISIBLE);
                    // Paints the selected row directly; setData repaints every bound row, so
                    // recycled views lose this colour on the next bind.
                    ratingsLV.getChildAt(index).setBackgroundResource(R.color.background_light_orange);
                } else {
                    listMarkerArrowImage.setVisibility(View.GONE);
                }
            } else {
                listMarkerArrowImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called by Profile for each registered listener; the work is posted, so the view changes run
     * on the UI thread.
     */
    public void onProfileRefresh() {
        loadingLayout.post(new Runnable() {
            public void run() {

                Profile.ProfileState state = Profile.getState();

                // When logged out nothing changes, so the login prompt chosen in onCreateView
                // stays visible.
                if (state != Profile.ProfileState.LOGGED_OUT) {
                    reloadList();

                    loadingLayout.setVisibility(View.GONE);
                    loggedOutView.setVisibility(View.GONE);
                }

            }
        });
    }

    public String getTitle() {
        return getString(R.string.rating_lastOrders);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Deferred so the arrow is placed after the list has laid out the scrolled children.
        view.post(new Runnable() {
            @Override
            public void run() {
                updateMarkerArrowPosition(null);
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Implemented by the fragment that receives list clicks; onChangeMarkerPosition is called
     * before onEditRating for each click.
     */
    public interface EditRatingListener {
        public void onEditRating(Rating rating);

        public void onChangeMarkerPosition(Rating rating);
    }

    private class RatingListAdapter extends BaseListAdapter<Rating> {
        private EditRatingListener editRatingListener;

        @Override
        public int getViewTypeCount() {
            // Type 0 is the title row at position 0 and type 1 is every rating row.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        public RatingListAdapter(Context context, EditRatingListener editRatingListener) {
            super(context);
            this.editRatingListener = editRatingListener;
        }

        @Override
        public ViewHolder<? extends Rating> getViewHolderForViewType(int type) {
            return type == 0 ? new TitleRowHolder() : new RatingViewHolder(editRatingListener);
        }

        @Override
        public boolean isEnabled(int position) {
            // Every position is disabled, so the ListView's own item click and selection do not
            // run; clicks come only from the listener set on each row view in setData.
            return false;
        }


        /**
         * The title is hidden when the profile has no ratings; this is decided only when the row
         * is inflated.
         */
        private class TitleRowHolder implements ViewHolder<Rating> {
            public View initLayout(LayoutInflater inflater) {
                View v = inflater.inflate(R.layout.titlerow, null);
                TextView tv = (TextView) v.findViewById(R.id.title);

                if (Profile.get().getRatingList().size() != 0) {
                    tv.setText(R.string.rating_mine);
                } else {
                    // hide empty titlebar when no orders exist
                    tv.setVisibility(View.GONE);
                }

                return v;
            }

            /**
             * The title row ignores colours and data.
             */
            public void setBackgroundColor(int color) {
            }

            public void setForegroundColor(int color) {
            }

            @Override
            public void setData(BaseListAdapter<Rating> adapter, Rating data) {
            }
        }

        private class RatingViewHolder implements ViewHolder<Rating> {
            private TextView shopTV, dateTV, orderTV;
            private ImageView shopIV, trackingIV, starsIV;

            private View v;
            private EditRatingListener editRatingListener;

            public RatingViewHolder(EditRatingListener editRatingListener) {
                this.editRatingListener = editRatingListener;
            }

            public View initLayout(LayoutInflater inflater) {
                v = inflater.inflate(R.layout.rating_list_row, null);
                shopIV = (ImageView) v
                        .findViewById(R.id.rating_row_iv_shoplogo);
                shopTV = (TextView) v.findViewById(R.id.rating_row_tv_shop);
                dateTV = (TextView) v.findViewById(R.id.rating_row_tv_date);
                orderTV = (TextView) v.findViewById(R.id.rating_row_tv_order);
                starsIV = (ImageView) v
                        .findViewById(R.id.rating_row_iv_stars);
                trackingIV = (ImageView) v
                        .findViewById(R.id.rating_row_iv_tracking);
                return v;
            }

            /**
             * Colours only the three text views, not the images.
             */
            public void setBackgroundColor(int color) {
                shopTV.setBackgroundColor(color);
                dateTV.setBackgroundColor(color);
                orderTV.setBackgroundColor(color);
            }

            public void setForegroundColor(int color) {
                shopTV.setTextColor(color);
                dateTV.setTextColor(color);
                orderTV.setTextColor(color);
            }

            @Override
            public void setData(BaseListAdapter<Rating> adapter, final Rating data) {
                // A new listener is set on each bind, so a recycled row reports the rating it
                // currently shows.
                this.v.setOnClickListener(new RateButtonClickListener(data, this.editRatingListener));

                Fragment editFragment = RatingListFragment.this.getFragmentManager().findFragmentByTag(RatingFragment.RATING_EDIT);

                // The highlight applies only while the editor is visible, and the selection is
                // matched by reference.
                if (editFragment != null && editFragment.isVisible()) {
                    if (data == selectedRating) {
                        this.v.setBackgroundColor(RatingListFragment.this.getResources().getColor(R.color.background_light_orange));
                    } else {
                        this.v.setBackgroundColor(RatingListFragment.this.getResources().getColor(R.color.white));
                        int pos = adapter.getItemPosition(data);

                        if (pos > 0 && pos == adapter.getItemPosition(selectedRating) - 1) {
                        }
                    }
                } else {
                    // Resets recycled rows to white, including rows painted orange by
                    // updateMarkerArrowPosition.
                    this.v.setBackgroundColor(RatingListFragment.this.getResources().getColor(R.color.white));
                }

                // Loads the shop logo into shopIV through BitmapCache, using the logo hash plus a
                // fixed suffix; nothing is loaded when the hash is null.
                if (shopIV != null && data.getStore().getShopLogoHash() != null) {
                    BitmapCache.getInstance().loadBitmapFromHash(
                            data.getStore().getShopLogoHash() + "/100_opt.jpg",
                            new BitmapRequestCompleted(shopIV));
                }
                shopTV.setText(data.getStore().getDisplayName());
                if (data.getOrderDate() != null) {
                    // Formats the date as a German long date with a short time and appends a fixed
                    // suffix.
                    dateTV.setText(SimpleDateFormat
                            .getDateTimeInstance(SimpleDateFormat.LONG,
                                    SimpleDateFormat.SHORT, Locale.GERMANY)
                            .format(data.getOrderDate())
                            + " Uhr");
                } else {
                    // Cleared so a recycled row does not keep an earlier date.
                    dateTV.setText("");
                }
                // Joins article lines with ", " and removes the trailing comma: "Pizza\nCola\n"
                // becomes "Pizza, Cola, " and then "Pizza, Cola".
                orderTV.setText(data
                        .getOrder()
                        .getArticleText()
                        .replace("\n", ", ")
                        .replaceAll(",\\s*$",
                                ""));
                if (data.getOrder().isTrackingEnabled()) {
                    trackingIV.setVisibility(View.VISIBLE);
                } else {
                    trackingIV.setVisibility(View.GONE);
                }
                // Chooses the star icon from the rating state; states other than ACTIVE and
                // NOT_RATED leave the icon invisible, which keeps its space.
                switch (data.getState()) {
                    case ACTIVE:
                        starsIV.setImageResource(R.drawable.order_rated);
                        starsIV.setVisibility(View.VISIBLE);
                        break;
                    case NOT_RATED:
                        // Follow-up orders show neither stars nor the tracking icon, overriding
                        // the tracking visibility set just above.
                        if (data.getOrder().isFollowup()) {
                            starsIV.setVisibility(View.GONE);
                            trackingIV.setVisibility(View.GONE);
                            break;
                        }
                        switch (data.getAge()) {
                            // Ratings that are too old or too young share the same icon; only
                            // JUST_PERFECT shows the not-rated icon.
                            case TOO_OLD:
                                starsIV.setImageResource(R.drawable.order_no_rating);
                                starsIV.setVisibility(View.VISIBLE);
                                break;
                            case TOO_YOUNG:
                                starsIV.setImageResource(R.drawable.order_no_rating);
                                starsIV.setVisibility(View.VISIBLE);
                                break;
                            case JUST_PERFECT:
                                starsIV.setImageResource(R.drawable.order_not_rated);
                                starsIV.setVisibility(View.VISIBLE);
                                break;
                            default:
                                Log.d("PROFILE", "Strange age of rating");
                                starsIV.setVisibility(View.INVISIBLE);
                                break;
                        }
                        break;
                    default:
                        starsIV.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }
    }

    private class RateButtonClickListener implements View.OnClickListener {
        private EditRatingListener editRatingListener;
        private Rating rating;

        public RateButtonClickListener(Rating rating, EditRatingListener editRatingListener) {
            this.rating = rating;
            this.editRatingListener = editRatingListener;
        }

        @Override
        public void onClick(View v) {
            // Moves the marker first, which sets selectedRating through RatingFragment, so the
            // rebind below highlights the clicked row.
            this.editRatingListener.onChangeMarkerPosition(this.rating);
            this.editRatingListener.onEditRating(this.rating);

            // Rebinds the visible rows, so setData repaints the old and new selection.
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // May store null; on restore, getParcelable then returns null and no selection is
        // restored.
        outState.putParcelable(KEY_SELECTED_RATING, this.selectedRating);
    }
}
