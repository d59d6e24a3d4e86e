/*
 * Hosts two child fragments, a rating list and a rating editor, and switches between one-pane and
 * two-pane behaviour by checking whether the inflated layout contains ratingEditFragmentContainer.
 * In two-pane mode the editor sits hidden beside the list until a rating is chosen. In one-pane
 * mode, choosing a rating replaces the list with a new editor pushed onto the child back stack. It
 * implements the list's EditRatingListener, so list clicks come back here, and it saves the rating
 * being edited so editing reopens after recreation.
 */
package de.alrivel.android.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.alrivel.R;
import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.entity.Rating;

public class RatingFragment extends ArgumentFragment implements RatingListFragment.EditRatingListener {
    public static final String RATING_LIST = "RatingFragment.RatingListFragment";
    public static final String RATING_EDIT = "RatingFragment.RatingEditFragment";

    private View view;
    private RatingEditFragment ratingEditFragment;
    private RatingListFragment ratingListFragment;
    private Rating currentEditingRating;

    @Override
    public void onNewArguments(Bundle bundle) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.rating_fragment, container, false);
        FragmentManager fm = getChildFragmentManager();
        FakeActionBarManager fabm = FakeActionBarManager.getInstance();

        // Looks up children by tag first, so fragments the child manager restored after recreation
        // are reused instead of duplicated.
        ratingListFragment = (RatingListFragment) fm.findFragmentByTag(RATING_LIST);
        ratingEditFragment = (RatingEditFragment) fm.findFragmentByTag(RATING_EDIT);

        if (ratingListFragment == null)
            ratingListFragment = new RatingListFragment();

        if (ratingEditFragment == null) {
            ratingEditFragment = new RatingEditFragment();
        }

        // Pops the top child back-stack entry, such as an editor pushed in one-pane mode, so the
        // list replace below starts from the base state; with an empty back stack this does
        // nothing.
        fm.popBackStackImmediate();
        fm.beginTransaction().replace(R.id.ratingListFragmentContainer, ratingListFragment, RATING_LIST).commit();
        View editContainer = this.view.findViewById(R.id.ratingEditFragmentContainer);
        // A non-null container means the two-pane layout is in use.
        if (editContainer != null) {
            fm.beginTransaction().replace(R.id.ratingEditFragmentContainer, ratingEditFragment, RATING_EDIT)
                    .commit();
            // The editor stays hidden until onEditRating makes it visible.
            editContainer.setVisibility(View.GONE);
        }

        // The key can be present with a null value, because onSaveInstanceState always stores
        // currentEditingRating; onEditRating(null) then only clears the field.
        if (savedInstanceState != null && savedInstanceState.containsKey("rating")) {
            Rating rating = savedInstanceState.getParcelable("rating");
            this.onEditRating(rating);
        }

        fabm.animateToMinimizedState();
        fabm.forceDisplay();


        return this.view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("rating", currentEditingRating);
    }

    @Override
    public void onEditRating(Rating rating) {
        // Stored even when null, so passing null also clears what onSaveInstanceState saves.
        this.currentEditingRating = rating;
        if (rating != null) {
            Bundle args = new Bundle();
            args.putParcelable("rating", rating);

            // One-pane layout: the editor takes the list's container.
            if (this.view.findViewById(R.id.ratingEditFragmentContainer) == null) {
                FragmentManager fm = this.getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // A new editor is created for each rating and receives the rating through its
                // arguments.
                ratingEditFragment = new RatingEditFragment();
                ratingEditFragment.setArguments(args);
                ft.replace(R.id.ratingListFragmentContainer, ratingEditFragment, RATING_EDIT);
                // The back-stack entry lets Back return to the list; onCreateView pops this entry
                // again on recreation.
                ft.addToBackStack(RATING_EDIT);
                ft.commit();
            } else {
                // Two-pane layout: the existing editor gets the new arguments and its container is
                // revealed.
                ratingEditFragment.setArguments(args);
                this.view.findViewById(R.id.ratingEditFragmentContainer).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onChangeMarkerPosition(Rating rating) {
        // Lets the list move its marker arrow to the chosen row.
        ratingListFragment.updateMarkerArrowPosition(rating);
    }
}
