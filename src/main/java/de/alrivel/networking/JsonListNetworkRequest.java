/*
 * Abstract plain-text request that parses a JSON object into a list of T built by reflection. It
 * publishes the list, or the failure, through an asynchronous data provider that callers obtain
 * from getDataProvider.
 */
package de.alrivel.networking;

import de.alrivel.android.utils.DataProvider;
import de.alrivel.android.utils.IAsynchronousDataProvider;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonListNetworkRequest<T> extends NetworkRequest {

    private IAsynchronousDataProvider<List<T>> dataProvider = DataProvider.getInstance().createAsyncDataProvider();

    /**
     * T must have a public constructor taking a JSONObject; otherwise getConstructor throws and
     * the request is reported as failed.
     */
    private Class<T> resultClass;

    public JsonListNetworkRequest(Class<T> resultClass){
        this.resultClass = resultClass;
    }

    @Override
    public void plainTextRequestCompleted(String data) {

        ArrayList<T> list = new ArrayList<T>();

        try {
            JSONObject temp = new JSONObject(data);
            JSONArray result;
            Constructor<T> constructor;

            if (temp.has("delivery_areas")){
                result = temp.getJSONArray("delivery_areas");
                constructor = resultClass.getConstructor(JSONObject.class);

                for (int i=0; i<result.length();i++)
                    list.add(constructor.newInstance(result.getJSONObject(i)));
            }else if (temp.has("stores")){
                result = temp.getJSONArray("stores");
                // Each store object gets the top-level servertime copied in before construction;
                // getString throws if it is missing, failing the whole list.
                String servertime = temp.getString("servertime");

                constructor = resultClass.getConstructor(JSONObject.class);

                for (int i=0; i<result.length();i++)
                    list.add(constructor.newInstance(result.getJSONObject(i).put("servertime",servertime)));
            }

            // A response with neither key yields an empty list, not a failure.
            dataProvider.setData(list);
        } catch (Exception e) {
            requestFailed(e);
        }


    }

    @Override
    public void requestFailed(Exception reason) {
        dataProvider.setNoDataException(reason);
    }

    public IAsynchronousDataProvider<List<T>> getDataProvider() {
        return dataProvider;
    }
}
