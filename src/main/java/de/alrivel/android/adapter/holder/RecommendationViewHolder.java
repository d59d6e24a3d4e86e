/*
 * Shows one recommendation: who recommends it, their rank icon, a title, the quoted comment and an
 * avatar fetched through BitmapCache. setData chooses between two header styles depending on
 * whether it is a user recommendation, and the color setters only touch the comment text.
 */
package de.alrivel.android.adapter.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.entity.Recommendation;
import de.alrivel.networking.BitmapCache;
import de.alrivel.networking.BitmapRequestCompleted;

public class RecommendationViewHolder implements ViewHolder<Recommendation>
{
	private View				rowView;
	/**
	 * Protected, unlike the other views, so subclasses can reach the avatar view.
	 */
	protected ImageView	imageView;
	private TextView		commentTextView;
	private TextView		usernameTextView;
	private TextView		usernameSubTextView;
	private TextView		titleTextView;

	@Override
	public View initLayout(LayoutInflater inflater)
	{
		rowView = inflater.inflate(R.layout.recommendation_row, null);
		imageView = (ImageView) rowView.findViewById(R.id.recommendation_row_image);
		commentTextView = (TextView) rowView.findViewById(R.id.recommendation_row_comment);
		usernameTextView = (TextView) rowView.findViewById(R.id.recommendation_row_username);
		usernameSubTextView = (TextView) rowView.findViewById(R.id.recommendation_row_username_sub);
		titleTextView = (TextView) rowView.findViewById(R.id.recommendation_row_title);

		return rowView;
	}

	@Override
	public void setBackgroundColor(int color) {
		commentTextView.setBackgroundColor(color);
	}

	@Override
	public void setForegroundColor(int color) {
		commentTextView.setTextColor(color);
	}

	@Override
	public void setData(BaseListAdapter<Recommendation> adapter, Recommendation item) {
		
		// A user recommendation fits on one line with the username. Otherwise the full name goes
		// on the first line and the store name on a second line, which is made visible again
		// because a previous item may have hidden it.
		if (item.isUserRecommendation()) {
			
			usernameTextView.setText(item.getUsername() + " empfiehlt:");
			usernameSubTextView.setVisibility(View.GONE);
		} else {
			
			usernameTextView.setText(item.getFullname());
			usernameSubTextView.setText("von " + item.getStoreDisplayname() + " empfiehlt:");
			usernameSubTextView.setVisibility(View.VISIBLE);
		}
		
		// Places the rank drawable to the left of the name, 3 pixels from the text.
		usernameTextView.setCompoundDrawablePadding(3);
		usernameTextView.setCompoundDrawablesWithIntrinsicBounds(item.getUserRankImageRes(), 0, 0, 0);
		titleTextView.setText(item.getRecommendationTitle());
		commentTextView.setText("„" + item.getRecommendationText() + "“");

		// Cleared first so the row does not keep showing a previous avatar while the new one
		// loads.
		imageView.setImageDrawable(null);
		BitmapCache.getInstance().loadBitmapFromUrl("http://images.example/" + item.getUserImageURI(), new BitmapRequestCompleted(imageView));
	}

	public View getRowView() {
		return rowView;
	}
}
