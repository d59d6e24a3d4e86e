/*
 * Shows a shop's user and store recommendations in one list, newest first. onCreateView inflates
 * the layout, attaches a RecommendationListAdapter and calls loadData when ShopDetails are
 * present; onNewArguments supplies new details and loads again. loadData parses both JSON arrays,
 * sorts them, hands them to the adapter and switches the progress bar and the empty placeholder.
 * The adapter marks rows as disabled and gives each row view its own click listener, which enters
 * the shop through the recommendation and the fragment's activity.
 */
package de.alrivel.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.alrivel.R;
import de.alrivel.android.activities.StoreListShopInfoActivity;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.adapter.holder.RecommendationViewHolder;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.Recommendation;
import de.alrivel.entity.ShopDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreListShopInfoRecommendationsFragment extends ArgumentFragment {

	private View containerView;
	private ProgressBar progressBar;
	private ShopDetails shopDetails;

	private ListView recommendationListView;
	private RecommendationListAdapter recommendationListAdapter;
	
	/**
	 * Bundle key under which onSaveInstanceState stores shopDetails.
	 */
	private static String INSTANCE_STATE_SHOPDETAILS = "de.alrivel.android.fragments.StoreListShopInfoRecommendationsFragment.ShopDetails";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		if (savedInstanceState != null) {
			this.shopDetails = savedInstanceState.getParcelable(INSTANCE_STATE_SHOPDETAILS);
		}
		
		containerView = inflater.inflate(
				R.layout.storelist_shopinfo_recommendations, container, false);

		progressBar = (ProgressBar) containerView
				.findViewById(R.id.shopinfo_progress);
		
		recommendationListView = (ListView) containerView.findViewById(R.id.shopinfo_recommendations_list);
		recommendationListView.setAdapter(recommendationListAdapter = new RecommendationListAdapter(containerView.getContext()));
		
		this.shopDetails = StoreListShopInfoActivity.getShopDetails();

		// With no details, nothing is loaded and the progress bar stays visible.
		if(shopDetails != null) {
			loadData();
		}
		
		return containerView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(INSTANCE_STATE_SHOPDETAILS, shopDetails);
	}
	
	/**
	 * Shows a recommendations page
	 */
	private void loadData() {
		
		// A single entry that fails to parse aborts the whole load, so the list stays as it was,
		// while the progress bar is hidden and the placeholder shown.
		try {
			JSONObject recommendations = shopDetails.getRecommendationsForFragment();
			// optJSONArray gives null when the key is missing or holds no array, so either group
			// may be absent; the null checks below let the other group still load.
			JSONArray userrec = recommendations.optJSONArray("user_recommendations");
			JSONArray storerec = recommendations.optJSONArray("store_recommendations");

			List<Recommendation> r = new ArrayList<Recommendation>();
			if(userrec != null && userrec.length() > 0) {
				for(int j = 0; j < userrec.length(); j++) {
					// User recommendations are added before store recommendations.
					// Collections.sort is stable, so entries with equal creation times keep that
					// order.
					r.add(new Recommendation(userrec.getJSONObject(j)));
				}
			}
			
			if(storerec != null && storerec.length() > 0) {
				for(int j = 0; j < storerec.length(); j++) {
					r.add(new Recommendation(storerec.getJSONObject(j)));
				}
			}
			
			// Sort by creation time, newest first
			Collections.sort(r, new Comparator<Recommendation>() {
				@Override
				public int compare(Recommendation lhs, Recommendation rhs) {
					// Multiplying by -1 reverses the natural order: if lhs is newer, compareTo
					// returns a positive value, which becomes negative and puts lhs first.
					return lhs.getTimeCreated().compareTo(rhs.getTimeCreated())*-1;
				}
			});
			
			recommendationListAdapter.setData(r);
			
			progressBar.setVisibility(View.GONE);

			View emptylist_placeholder = containerView.findViewById(R.id.shopinfo_recommendations_emptylist);
			if(emptylist_placeholder != null) {
				emptylist_placeholder.setVisibility(r.size() == 0 ? View.VISIBLE : View.GONE);
			}
		}  catch (JSONException e) {
			// The placeholder is shown whatever the list held before, so the screen reads as empty
			// even if older rows remain in the adapter.
			e.printStackTrace();
			progressBar.setVisibility(View.GONE);
			View emptylist_placeholder = containerView.findViewById(R.id.shopinfo_recommendations_emptylist);
			if(emptylist_placeholder != null) {
				emptylist_placeholder.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onNewArguments(Bundle args) {
		this.shopDetails = args.getParcelable("shopDetails");
		// loadData reads views created in onCreateView, so this must not run before the view
		// exists.
		loadData();
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * An inner class rather than a static one, because onViewHolderPrepared reaches both the
	 * fragment's adapter field and its activity.
	 */
	private class RecommendationListAdapter extends BaseListAdapter<Recommendation> {
		
		public RecommendationListAdapter(Context context) {
			super(context);
		}

		@Override
		public ViewHolder<? extends Recommendation> getViewHolderForViewType(
				int viewType) {
			return new RecommendationViewHolder() {
				// Null until the first bind; the margin is captured right after super.setData and
				// before this holder changes it, so later binds can restore it.
				private Integer defaultTopMargin;

				@Override
				public void setData(
						BaseListAdapter<Recommendation> adapter,
						Recommendation data) {
					super.setData(adapter, data);
					if(defaultTopMargin == null) {
						defaultTopMargin = ((RelativeLayout.LayoutParams)imageView.getLayoutParams()).topMargin;
					}
					// Only the row holding the first element of the original data gets a 10 dp top
					// margin; its right margin is kept, while left and bottom become 0. Other rows
					// go back to the captured default.
					if(data == RecommendationListAdapter.this.getOriginalData().get(0)) {
						((RelativeLayout.LayoutParams)imageView.getLayoutParams()).setMargins(0, Utils.dp(10), 
								((RelativeLayout.LayoutParams)imageView.getLayoutParams()).rightMargin, 0);
					} else {
						((RelativeLayout.LayoutParams)imageView.getLayoutParams()).topMargin = defaultTopMargin;
					}
				}
			};
		}

		@Override
		protected void onViewHolderPrepared(ViewHolder<? extends Recommendation> viewHolder, int viewType, final int position) {
			super.onViewHolderPrepared(viewHolder, viewType, position);
			
			// The item is looked up by position each time a holder is prepared for a row, so the
			// listener below always matches the recommendation now shown.
			final Recommendation recommendation = recommendationListAdapter.getItem(position);
			
			((RecommendationViewHolder)viewHolder).getRowView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each click calls the enterShopWithRecommendation method of the captured
					// recommendation, passing the activity that currently hosts the fragment.
					recommendation.enterShopWithRecommendation(StoreListShopInfoRecommendationsFragment.this.getSherlockActivity());
				}
			});
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabled rows skip the ListView's item handling; clicks reach only the row view's
			// own listener set in onViewHolderPrepared.
			return false;
		}
	}
}
