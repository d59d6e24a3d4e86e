/*
 * Turns the JSON ratings in ShopDetails into one list row per rating. onCreateView chooses where
 * the details come from, inflates the layout and attaches a RatingListAdapter before loadData
 * fills it. onNewArguments swaps in new details and calls loadData again on the same adapter and
 * views. RatingListAdapter creates one RatingViewHolder per row; each holder caches its child
 * views and the store display name, and setData rebinds them each time a row view is reused.
 */
package de.alrivel.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.activities.StoreListShopInfoActivity;
import de.alrivel.android.activities.StoreListUserInfoActivity;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.Rating;
import de.alrivel.entity.ShopDetails;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows a shop's ratings as a list whose rows can't be clicked; a rating's user name opens that
 * user's page (StoreListUserInfoActivity). Shop details come from saved state
 * or the hosting activity, and are replaced later by onNewArguments.
 */
public class StoreListShopInfoRatingsFragment extends ArgumentFragment {

	private View containerView;
	private ProgressBar progressBar;
	private ShopDetails shopDetails;
	
	private ListView ratingListView;
	private RatingListAdapter ratingListAdapter;

	/**
	 * Bundle key for shopDetails; onSaveInstanceState writes it and onCreateView reads it back
	 * only when savedInstanceState is non-null.
	 */
	private static String INSTANCE_STATE_SHOPDETAILS = "de.alrivel.android.fragments.StoreListShopInfoRatingsFragment.ShopDetails";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restored state takes precedence over the activity's static copy, so a recreated fragment
		// shows the details it had before.
		if (savedInstanceState != null) {
			this.shopDetails = savedInstanceState.getParcelable(INSTANCE_STATE_SHOPDETAILS);
		} else {
			this.shopDetails = StoreListShopInfoActivity.getShopDetails();
		}
		
		containerView = inflater.inflate(
				R.layout.storelist_shopinfo_ratinglist, container, false);

		progressBar = (ProgressBar) containerView
				.findViewById(R.id.shopinfo_progress);
		
		ratingListView = (ListView) containerView.findViewById(R.id.shopinfo_ratings_list);
		// The adapter must exist before loadData runs, because loadData passes the parsed list to
		// it.
		ratingListView.setAdapter(ratingListAdapter = new RatingListAdapter(containerView.getContext()));
		
		// With no details, the progress bar stays visible until onNewArguments supplies some.
		if(shopDetails != null) {
			loadData();
		}
		
		return containerView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// If shopDetails is null, null is stored under the key.
		outState.putParcelable(INSTANCE_STATE_SHOPDETAILS, shopDetails);
	}

	/**
	 * Shows the ratings
	 */
	private void loadData() {
		
		JSONArray ratings = shopDetails.getRatingsForFragment();
		
		List<Rating> ratingList = new ArrayList<Rating>();
		
		// An entry that fails to parse is logged and skipped while the rest still show; for
		// example, five entries with one malformed give four rows.
		for(int i = 0; i < ratings.length(); i++) {
			try {
				ratingList.add(new Rating(ratings.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		ratingListAdapter.setData(ratingList);

		progressBar.setVisibility(View.GONE);

		// The placeholder is only shown when nothing was parsed. The null check allows a
		// layout without it.
		View v = containerView.findViewById(R.id.shopinfo_ratings_emptylist);
		if(v != null) {
			v.setVisibility(ratingList.size() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onNewArguments(Bundle args) {
		// loadData uses progressBar, containerView and the adapter, so this only works after
		// onCreateView has run.
		this.shopDetails = args.getParcelable("shopDetails");
		loadData();
	}

	private static class RatingListAdapter extends BaseListAdapter<Rating> {
		
		public RatingListAdapter(Context context) {
			super(context);
		}

		@Override
		public ViewHolder<? extends Rating> getViewHolderForViewType(
				int viewType) {
			return new RatingViewHolder();
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are disabled, so the ListView gives no selection or item-click feedback; only
			// the username's own click listener reacts.
			return false;
		}
		
		private class RatingViewHolder implements ViewHolder<Rating> {
			private ImageView imageView;
			private TextView usernameTextView;
			private TextView dateTextView;
			private TextView commentTextView;
			private TextView storeCommentTextView;
			private ImageView userRank;
			private String storeDisplayName;
			private int defaultTopMargin;

			@Override
			public View initLayout(LayoutInflater inflater) {
				View v = inflater.inflate(R.layout.rating_row, null);

				imageView = (ImageView) v.findViewById(R.id.ratingrow_image);
				// Read before any bind changes the margin, so a reused row can go back to the
				// layout's value.
				defaultTopMargin = ((RelativeLayout.LayoutParams) imageView.getLayoutParams()).topMargin;
				usernameTextView = (TextView) v
						.findViewById(R.id.ratingrow_user);
				dateTextView = (TextView) v.findViewById(R.id.ratingrow_date);
				commentTextView = (TextView) v.findViewById(R.id.ratingrow_text);
				storeCommentTextView = (TextView) v.findViewById(R.id.ratingrow_comment);
				userRank = (ImageView) v.findViewById(R.id.ratingrow_userrank);

				// The cast requires the host activity to be a StoreListShopInfoActivity; the name
				// is read once per holder and reused for every row it binds.
				storeDisplayName = ((StoreListShopInfoActivity)v.getContext()).getStoreDisplayName();
				
				return v;
			}

			@Override
			public void setBackgroundColor(int color) {
				// Only the three text views are coloured; the store comment and both images keep
				// their own look.
				usernameTextView.setBackgroundColor(color);
				dateTextView.setBackgroundColor(color);
				commentTextView.setBackgroundColor(color);
			}
						
			@Override
			public void setForegroundColor(int color) {
				usernameTextView.setTextColor(color);
				dateTextView.setTextColor(color);
				commentTextView.setTextColor(color);
			}

			@Override
			public void setData(final BaseListAdapter<Rating> adapter, Rating data) {
				// The identity check against the first element of the original data gives only the
				// first row a 10 dp top margin; setMargins also sets the left, right and bottom
				// margins to 0. The else branch is needed because a view reused from the first row
				// would otherwise keep the larger margin.
				if(data == RatingListAdapter.this.getOriginalData().get(0)) {
					((RelativeLayout.LayoutParams)imageView.getLayoutParams()).setMargins(0, Utils.dp(10), 0, 0);
				} else {
					((RelativeLayout.LayoutParams)imageView.getLayoutParams()).topMargin = defaultTopMargin;
				}
				
				imageView.setImageResource(Rating.drawableFromRating(data
						.getRating()));

				usernameTextView.setText(data.getUsername());
				// The listener captures this row's Rating and is set again on every bind, so a
				// reused view opens the user now shown rather than the previous one.
				usernameTextView.setOnClickListener(v -> v.getContext().startActivity(new Intent(v.getContext(), StoreListUserInfoActivity.class)
						.putExtra(StoreListUserInfoActivity.INTENT_EXTRA_USER, data.getUsername())));
				if (data.getOrderDate() != null) {
					dateTextView.setText("Bestellung vom "
							+ SimpleDateFormat.getDateTimeInstance(
									DateFormat.MEDIUM, DateFormat.SHORT,
									Locale.GERMAN).format(data.getOrderDate())
							+ " Uhr");
				} else {
					// Clearing the text keeps a reused row from showing the previous rating's
					// order date.
					dateTextView.setText("");
				}

				
				String comment = data.getComment();
				// A null or empty comment hides the view instead of showing an empty pair of
				// quotes.
				if (comment != null && comment.length() > 0) {
					commentTextView.setText("\u201e" + comment + "\u201c"); // „comment“
					commentTextView.setVisibility(View.VISIBLE);
				} else {
					commentTextView.setVisibility(View.GONE);
				}
				
				comment = data.getStoreComment();
				if (comment != null && comment.length() > 0) {
					// The store name and the comment are escaped before insertion, so they are shown as
					// plain text by Html.fromHtml.
					comment = "<b>"+TextUtils.htmlEncode(storeDisplayName)+":</b> \"" + TextUtils.htmlEncode(comment) + "\""; //<b>Store:</b> "comment"
					storeCommentTextView.setText(Html.fromHtml(comment));
					storeCommentTextView.setVisibility(View.VISIBLE);
				} else {
					storeCommentTextView.setVisibility(View.GONE);
				}
				
				// Ranks 0 to 4 map to ua_01 to ua_05 in order, so rank 2 shows ua_03; any other
				// value leaves whatever image the view already had.
				switch (data.getUserRank()) {
				case 0:
					userRank.setImageResource(R.drawable.ua_01);
					break;
				case 1:
					userRank.setImageResource(R.drawable.ua_02);
					break;
				case 2:
					userRank.setImageResource(R.drawable.ua_03);
					break;
				case 3:
					userRank.setImageResource(R.drawable.ua_04);
					break;
				case 4:
					userRank.setImageResource(R.drawable.ua_05);
					break;
				}				
				
			}
		}
	}	
}
