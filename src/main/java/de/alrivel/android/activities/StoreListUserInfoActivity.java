/*
 * Shows a user's name, rank badge and recent ratings, loaded from the user details endpoint.
 * onCreate takes the user name from the intent, wires the views and the list adapter, and starts
 * loadData. The response fills the adapter with Rating objects, sets the rank icon beside the name
 * and hides the progress bar. activityStarted is set in onResume and cleared in onPause, so a
 * failed request shows its dialog only while the activity is in the foreground. The nested adapter
 * and view holder draw each rating as a read-only row.
 */
package de.alrivel.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.entity.Rating;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreListUserInfoActivity extends PizzaOverlayActivity
{
	public static final String INTENT_EXTRA_USER = "de.alrivel.android.UserInfo.User";
	
	
	
	private String username;
	private TextView userInfoName;
	private TextView userInfoText;
	private ProgressBar progressBar;
	private ListView ratingListView;
	private RatingListAdapter ratingListAdapter;
	/**
	 * True only between onResume and onPause.
	 */
	private boolean activityStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.storelist_userinfo);
	
		Intent intent = getIntent();
		// The name is shown as given and also placed unchanged into the request path.
		username = intent.getStringExtra(INTENT_EXTRA_USER);

		userInfoText = (TextView) findViewById(R.id.userinfo_last);
		userInfoName = (TextView) findViewById(R.id.userinfo_username);
		userInfoName.setText(username);
		progressBar = (ProgressBar) findViewById(R.id.userinfo_progress);
		ratingListView = (ListView) findViewById(R.id.userinfo_ratinglist);
		ratingListAdapter = new RatingListAdapter(this);
		ratingListView.setAdapter(ratingListAdapter);
		// Stays visible until the response is parsed, or until a failure is handled while in the
		// foreground.
		progressBar.setVisibility(View.VISIBLE);
		loadData();
	}
	
	
	private void loadData()
	{
		NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest()
		{
			@Override
			public String getRequestDestination()
			{
				return "details/user?user_name=" + username;
			}
			
			@Override
			public void requestFailed(Exception reason)
			{
				// While paused, the failure is dropped and the progress bar keeps spinning.
				if (activityStarted)
				{
					DialogBuilderFactory.showNoNetworkDialog(StoreListUserInfoActivity.this);		
					progressBar.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void plainTextRequestCompleted(String data)
			{
				try
				{
					JSONObject rate= new JSONObject(data);
					// A missing "ratings" array or "rank" value throws JSONException, which is
					// handled as a failed request. If only "rank" is missing, the ratings have
					// already been handed to the adapter.
					JSONArray ratings = rate.getJSONArray("ratings");
					List<Rating> r = new ArrayList<Rating>();
					for (int i = 0; i < ratings.length(); i++)
						r.add(new Rating(ratings.getJSONObject(i)));
					
					ratingListAdapter.setData(r);
					
					int rank = rate.getInt("rank");
					// The rank bitmap is drawn to the left of the user name, with 3 pixels of
					// padding.
					userInfoName.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), getUserRank(rank)), null, null, null);
					userInfoName.setCompoundDrawablePadding(3);

					
					// The count line changes only for two or more ratings; with zero or one, the
					// layout's own text stays.
					if (r.size() > 1)
						userInfoText.setText("Die letzten " + r.size() + " Bewertungen");
					
					progressBar.setVisibility(View.GONE);
				}
				catch (JSONException e)
				{
					requestFailed(e);
				}
			}
		});
	}
	
	
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		activityStarted = true;
	}
	

	@Override
	protected void onPause()
	{
		super.onPause();
		activityStarted = false;
	}

	/**
	 * Maps rank 0 to 4 to the badges ua_01 to ua_05. Any other rank, for example 7 or -1, keeps
	 * the ua_01 default.
	 */
	private Bitmap getUserRank(int rank)
	{
		int id = R.drawable.ua_01;
		
		switch (rank)
		{
			case 0:
				id =  R.drawable.ua_01;
				break;
			case 1:
				id =  R.drawable.ua_02;
				break;
			case 2:
				id =  R.drawable.ua_03;
				break;
			case 3:
				id =  R.drawable.ua_04;
				break;
			case 4:
				id =  R.drawable.ua_05;
				break;
		}
		
		return BitmapFactory.decodeResource(getResources(), id);
	}
	
	/**
	 * Rows are not clickable because isEnabled returns false for every position. One holder type
	 * serves every view type.
	 */
	private static class RatingListAdapter extends BaseListAdapter<Rating>
	{
		public RatingListAdapter(Context context)
		{
			super(context);
		}

		@Override
		public ViewHolder<? extends Rating> getViewHolderForViewType(int viewType)
		{
			return new RatingViewHolder();
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}	
		
		/**
		 * Holds the views of one rating row; initLayout finds them once and setData fills them for
		 * each item.
		 */
		private static class RatingViewHolder implements ViewHolder<Rating>
		{
			private ImageView imageView;
			private TextView storeNameTextView;
			private TextView dateTextView;
			private TextView commentTextView;
			private TextView storeCommentTextView;
			
			@Override
			public View initLayout(LayoutInflater inflater)
			{
				View v = inflater.inflate(R.layout.rating_row, null);
				imageView = (ImageView) v.findViewById(R.id.ratingrow_image);
				storeNameTextView = (TextView) v.findViewById(R.id.ratingrow_user);
				dateTextView = (TextView) v.findViewById(R.id.ratingrow_date);
				commentTextView = (TextView) v.findViewById(R.id.ratingrow_text);
				storeCommentTextView = (TextView) v.findViewById(R.id.ratingrow_comment);
				
				return v;
			}
	
			/**
			 * The store comment view keeps its own colours; only the name, date and comment views
			 * are recoloured.
			 */
			@Override
			public void setBackgroundColor(int color)
			{
				storeNameTextView.setBackgroundColor(color);
				dateTextView.setBackgroundColor(color);
				commentTextView.setBackgroundColor(color);
			}
	
			@Override
			public void setForegroundColor(int color)
			{
				storeNameTextView.setTextColor(color);
				dateTextView.setTextColor(color);
				commentTextView.setTextColor(color);
			}
	
			@Override
			public void setData(BaseListAdapter<Rating> adapter, Rating data)
			{
				imageView.setImageResource(Rating.drawableFromRating(data.getRating()));
				storeNameTextView.setText(data.getStore().getDisplayName());
				// The date is formatted as a German medium date with a short time, followed by
				// "Uhr". With no date the field is set empty instead of keeping earlier text.
				if (data.getRateDate() != null)
					dateTextView.setText(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT, Locale.GERMAN).format(data.getRateDate()) + " Uhr");
				else
					dateTextView.setText("");
				
				String comment = data.getComment();
				// A null comment and an empty comment both hide the view.
				if (comment != null && comment.length() > 0)
				{
					commentTextView.setText(comment);
					commentTextView.setVisibility(View.VISIBLE);
				}
				else
					commentTextView.setVisibility(View.GONE);
				
				String storeComment = data.getStoreComment();
				if (storeComment != null && storeComment.length() > 0)
				{
					// The store name is set in bold and the reply in quotes. Both are escaped
					// before insertion, so they are shown as plain text by Html.fromHtml.
					storeComment = "<b>" + TextUtils.htmlEncode(data.getStore().getDisplayName()) + ":</b> \"" + TextUtils.htmlEncode(storeComment) + "\"";
					storeCommentTextView.setText(Html.fromHtml(storeComment));
					storeCommentTextView.setVisibility(View.VISIBLE);
				}
				else
					storeCommentTextView.setVisibility(View.GONE);
			}
		}
	}
}
