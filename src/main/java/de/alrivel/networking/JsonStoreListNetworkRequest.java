/*
 * Abstract plain-text request that turns a JSON response into a StoreList of Shop entries plus
 * sorted recommendations, optional categories and the server time. It hands the list, or the parse
 * failure, to an asynchronous data provider exposed by getDataProvider.
 */
package de.alrivel.networking;

import de.alrivel.android.utils.DataProvider;
import de.alrivel.android.utils.IAsynchronousDataProvider;
import de.alrivel.entity.Recommendation;
import de.alrivel.entity.Shop;
import de.alrivel.entity.StoreList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonStoreListNetworkRequest extends NetworkRequest {

    private IAsynchronousDataProvider<StoreList> dataProvider = DataProvider.getInstance().createAsyncDataProvider();

    @Override
    public void plainTextRequestCompleted(String data) {

        StoreList list = new StoreList();

        try {
            JSONObject temp = new JSONObject(data);
            JSONArray result;

            // Without a stores key, recommendations, categories and servertime are all ignored and
            // an empty StoreList is published.
            if (temp.has("stores")){
                result = temp.getJSONArray("stores");

                List<Recommendation> reclist = new ArrayList<Recommendation>();

                JSONObject recommendations = temp.optJSONObject("recommendations");
                if (recommendations != null){
                    JSONArray userrec = recommendations.optJSONArray("user_recommendations");
                    JSONArray storerec = recommendations.optJSONArray("store_recommendations");

                    if (userrec != null){
                        for (int i=0; i< userrec.length(); i++){
                            reclist.add(new Recommendation(userrec.getJSONObject(i)));
                        }
                    }

                    if (storerec != null){
                        for (int i=0; i< storerec.length(); i++){
                            reclist.add(new Recommendation(storerec.getJSONObject(i)));
                        }
                    }
                }

                // Sorts newest first: the comparison is negated, so user and store recommendations
                // end up interleaved by creation time in descending order.
                Collections.sort(reclist, new Comparator<Recommendation>() {

                    @Override
                    public int compare(Recommendation lhs, Recommendation rhs) {
                        return lhs.getTimeCreated().compareTo(rhs.getTimeCreated())*-1;
                    }
                });

                list.setRecommendations(reclist);

                if (temp.has("categories")){
                    JSONObject categories = temp.optJSONObject("categories");

                    if (categories != null)
                        list.setCategories(categories);
                }

                // A missing or unparsable servertime becomes 0, which is not set on the list but
                // is still written into every shop object.
                int servertime = temp.optInt("servertime",0);

                if (servertime > 0)
                    list.setServertime(servertime);

                for (int i=0; i<result.length();i++)
                    list.add(new Shop(result.getJSONObject(i).put("servertime",servertime)));
            }

            dataProvider.setData(list);
        } catch (Exception e) {
            requestFailed(e);
        }


    }

    @Override
    public void requestFailed(Exception reason) {
        dataProvider.setNoDataException(reason);
    }

    public IAsynchronousDataProvider<StoreList> getDataProvider() {
        return dataProvider;
    }
}
