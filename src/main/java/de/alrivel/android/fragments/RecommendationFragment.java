/*
 * Shows the recommendations for one delivery area. The area arrives as JSON through
 * onNewArguments, which sets the titles and, while no data is loaded yet, shows the loading stub
 * and starts a network request. The request callback stores the raw response in json, hides the
 * stub, parses it into a sorted list with prepareData and inflates one row per entry with
 * createRecommendationViews. onSaveInstanceState keeps json, so a recreated fragment rebuilds its
 * rows from it without fetching again. A failed request or a failed parse shows an error dialog.
 */
package de.alrivel.android.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Recommendation;
import de.alrivel.networking.BitmapCache;
import de.alrivel.networking.BitmapRequestCompleted;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendationFragment extends ArgumentFragment {

	public final static String TAG="RecommendationFragment";
	
    /**
     * Rows alternate between these two containers; the alternate one may be absent from the
     * layout, and then every row goes into the first.
     */
    private LinearLayout recommandationContainer;
    private LinearLayout recommandationContainerAlt;
	private DeliveryArea dataDeliveryArea;
    private TextView title;
    private TextView subtitle;
    private ViewStub loadingStub;
	private LayoutInflater inflater;
	private List<Recommendation> recommendations;
	/**
	 * Raw response text. A non-null value means data is loaded: onNewArguments then skips the
	 * fetch, and onSaveInstanceState stores it under "data".
	 */
	private String json;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        FakeActionBarManager fabm = FakeActionBarManager.getInstance();
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.start_recommendations, null);

        
        recommandationContainer=(LinearLayout)rootView.findViewById(R.id.recommendations_container);
        recommandationContainerAlt=(LinearLayout)rootView.findViewById(R.id.recommendations_container_alt);
        title=(TextView)rootView.findViewById(R.id.recommendations_title);
        subtitle=(TextView)rootView.findViewById(R.id.recommendations_subtitle);
        loadingStub = (ViewStub)rootView.findViewById(R.id.recommendations_loading);
        
        // The stub stays hidden until onNewArguments starts a request.
        loadingStub.setVisibility(View.GONE);
        // "..." fills the area slot until onNewArguments supplies a real area name.
        title.setText(String.format(getString(R.string.start_recommendation),"..."));
        
        // When saved data exists, rows are rebuilt at once, and because json is now set, a later
        // onNewArguments does not fetch again.
        if (savedInstanceState!=null){
        	json = savedInstanceState.getString("data");
        	if(json!=null){
        		prepareData();
        		createRecommendationViews();
        	}
        }
        
        // minimize fake action bar
        fabm.animateToMinimizedState();
		fabm.forceDisplay();
        return rootView;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("data", json);
	}
	
	private void getAllRecommedations() {
		// Copied into a final local so the anonymous request class can use it.
		final String ident=dataDeliveryArea.getAreaIdentifier();

		NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest() {
			@Override
			public String getRequestDestination() {
				return "recommendations?ident="+ident;
			}
			@Override
			public void plainTextRequestCompleted(String data) {
				// Daten liegen jetzt als String data vor
				json=data;

				// The stub is hidden on both the success path and the failure path, so it never
				// stays visible after a reply.
				loadingStub.setVisibility(View.GONE);
				
				// The list must be parsed first, because createRecommendationViews only iterates
				// the recommendations field.
				prepareData();
				
				createRecommendationViews();

			}
			@Override
			public void requestFailed(Exception reason) {
				loadingStub.setVisibility(View.GONE);
				showNoRecommendationsDialog();
			}
		});
	}
	
    private void prepareData() {

		// Starts from an empty list. If the "success" flag is missing or not 1, the list stays
		// empty, no rows are built and no dialog appears.
		recommendations=new ArrayList<Recommendation>();
		try {
			// convert plaintext into JSONObject
			JSONObject jo = new JSONObject(json);
			if (jo != null) {
				if (jo.has("success") && jo.optInt("success")==1) {
					JSONObject data = jo.optJSONObject("recommendations");
					JSONArray userRecs = data.optJSONArray("user_recommendations");
					JSONArray storeRecs = data.optJSONArray("store_recommendations");
					
					// User entries are added before store entries, but the sort below decides the
					// final order.
					for (int i=0;i<userRecs.length();i++){
						recommendations.add(new Recommendation(userRecs.getJSONObject(i)));
					}
					for (int i=0;i<storeRecs.length();i++){
						recommendations.add(new Recommendation(storeRecs.getJSONObject(i)));
					}
					
					Collections.sort(recommendations, new Recommendation.RecommendationSorter());
				}
			}
		}
		catch (Exception e) {
			
			// Any exception ends here, including a missing "recommendations" object or array,
			// since the opt methods then return null. Entries parsed before the failure remain in
			// the list.
			e.printStackTrace();
			showNoRecommendationsDialog();
		}
	}

	private void showNoRecommendationsDialog() {
		AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setTitle(R.string.error);
		b.setMessage(R.string.no_recommendations_available_area);
		b.setPositiveButton(android.R.string.ok, null);
		DialogBuilderFactory.showCustomDialog(b);
	}
	
	private void createRecommendationViews() {
		// Position parity picks the container. With five items, indices 0, 2 and 4 go to the main
		// container and 1 and 3 to the alternate one; with no alternate container, all five go to
		// the main one.
		int count=0;
		
		for (final Recommendation recommendation:recommendations){
			RelativeLayout recommandationRow;
			
			// choose which container to draw this item
			if (count%2!=0&&recommandationContainerAlt!=null){
				// The parent is passed only so the row gets its layout params; it is attached
				// later, at the matching addView.
				recommandationRow=(RelativeLayout)inflater.inflate(R.layout.recommendation_row, recommandationContainerAlt, false);
			}
			else{
				
				recommandationRow=(RelativeLayout)inflater.inflate(R.layout.recommendation_row, recommandationContainer, false);
			}
			
			final ImageView image=(ImageView)recommandationRow.findViewById(R.id.recommendation_row_image);
			final TextView username=(TextView)recommandationRow.findViewById(R.id.recommendation_row_username);
			final TextView usernameSub=(TextView)recommandationRow.findViewById(R.id.recommendation_row_username_sub);
			TextView title=(TextView)recommandationRow.findViewById(R.id.recommendation_row_title);
			TextView comment=(TextView)recommandationRow.findViewById(R.id.recommendation_row_comment);
			
			// if recommendation is from store, show store as creator
			if (recommendation.isUserRecommendation()){
				// User entries read "<username> empfiehlt:" on one line. Store entries show the
				// full name and put "von <store> empfiehlt:" on a second, visible line.
				username.setText(recommendation.getUsername()+" empfiehlt:");	
				usernameSub.setVisibility(View.GONE);
			}
			else{
				username.setText(recommendation.getFullname());
				usernameSub.setText("von "+recommendation.getStoreDisplayname()+" empfiehlt:");
				usernameSub.setVisibility(View.VISIBLE);
			}

			username.setCompoundDrawablePadding(3);
			// Places the rank icon to the left of the name, 3 pixels from the text.
			username.setCompoundDrawablesWithIntrinsicBounds(recommendation.getUserRankImageRes(), 0, 0, 0);
			
			title.setText(recommendation.getRecommendationTitle());
			// Wraps the text in German low-high quotation marks.
			comment.setText("„"+recommendation.getRecommendationText()+"“");
			
			// define user image or group logo
			image.setImageDrawable(null);
			
			// The image is cleared first so a reused view shows nothing until the bitmap arrives.
			// The URL is a fixed host prefix plus the entry's relative image path.
			BitmapCache.getInstance().loadBitmapFromUrl("http://shop.example/"+recommendation.getUserImageURI(), new BitmapRequestCompleted(image));
			
			
			recommandationRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap enters the shop through the hosting activity, carrying this
					// recommendation.
					recommendation.enterShopWithRecommendation(getSherlockActivity());
				}
			});
			
			// Repeats the test used at inflation, so each row lands in the container it was
			// inflated against.
			if (count%2!=0&&recommandationContainerAlt!=null){
				recommandationContainerAlt.addView(recommandationRow);
			}
			else{
				recommandationContainer.addView(recommandationRow);
			}
			
			count++;
		}
	}

	@Override
	public void onNewArguments(Bundle args) {
		if (args != null){
			// The area is carried as a JSON string under "KEY_AREA".
			DeliveryArea newDeliveryArea=DeliveryArea.fromJsonString(args.getString("KEY_AREA"));
			
			// If the selected delivery area changed, update titles
			if (dataDeliveryArea == null || !dataDeliveryArea.equals(newDeliveryArea)) {
				dataDeliveryArea = newDeliveryArea;
				
				title.setText(String.format(getString(R.string.start_recommendation),dataDeliveryArea.getDisplayString()));
				subtitle.setText(String.format(getString(R.string.recommendation_page_subtitle),dataDeliveryArea.getCity()));
				
				// no data loaded yet
				if (json==null){
					
					// Shown here and hidden again by either request callback.
					loadingStub.setVisibility(View.VISIBLE);
					getAllRecommedations();
				}
			}
		}
	}

}
