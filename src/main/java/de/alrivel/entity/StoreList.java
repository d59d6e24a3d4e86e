/*
 * Holds a list of Shop entries together with a categories JSON object, a recommendation list and a
 * server time, and carries all of them through Android Parcels. writeToParcel writes shops,
 * recommendations, server time and the categories string in that order, and the private Parcel
 * constructor reads them back in the same order. getAllocationSize estimates memory from the
 * string lengths of every part and caches the sum, which setCategories and setRecommendations
 * reset to zero so the next call recomputes it.
 */
package de.alrivel.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreList extends ArrayList<Shop> implements List<Shop>, Parcelable {

	private static final long serialVersionUID = 1L;
	private JSONObject categories;
	private List<Recommendation> recommendations;
	private int servertime;
	/**
	 * Cached estimate from getAllocationSize; zero means it has not been computed yet.
	 */
	private int allocationSize;

	public static final Parcelable.Creator<StoreList> CREATOR = new Parcelable.Creator<StoreList>() {
		public StoreList createFromParcel(Parcel in) {
			return new StoreList(in);
		}

		public StoreList[] newArray(int size) {
			return new StoreList[size];
		}
	};

	/**
	 * Default-Constructor
	 */
	public StoreList() {
	}

	/**
	 * creates a storelist version of the given list
	 * 
	 * @param l
	 *            list to be copied
	 */
	public StoreList(List<Shop> l) {
		// Adds each element one by one, so the new list holds the same Shop references as l;
		// categories and recommendations stay null and servertime stays 0.
		for (Shop item : l) {
			add(item);
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this);
		dest.writeList(recommendations);
		dest.writeInt(servertime);
		// Writes "{}" when categories is null, so the reading constructor gets parsable JSON and
		// ends up with an empty object instead of null.
		dest.writeString(categories != null ? categories.toString() : "{}");
	}

	@SuppressWarnings("unchecked")
	private StoreList(Parcel in) {
		// Reads in exactly the order writeToParcel writes; changing the order on one side only
		// breaks unparceling.
		in.readList(this, Shop.class.getClassLoader());
		recommendations = new ArrayList<Recommendation>();
		in.readList(recommendations, Recommendation.class.getClassLoader());

		this.servertime = in.readInt();
		try {
			// If the string is not valid JSON, the exception is printed and categories stays null.
			this.categories = new JSONObject(in.readString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getServertime() {
		return servertime;
	}

	public void setServertime(int servertime) {
		this.servertime = servertime;
	}

	public JSONObject getCategories() {
		return categories;
	}

	public void setCategories(JSONObject categories) {
		this.categories = categories;
		allocationSize = 0;
	}

	public List<Recommendation> getRecommendations() {
		return recommendations;
	}

	public void setRecommendations(List<Recommendation> recommendations) {
		this.recommendations = recommendations;
		allocationSize = 0;
	}

	/**
	 * @return the estimated memory allocation of this structure in byte (two times of the stringsize)
	 */
	public int getAllocationSize() {
		// A zero sum is recomputed on every call, so an empty list with nothing set is counted
		// again each time. Example: categories "{}" (2 chars, 4 bytes) plus one shop whose
		// toString has 10 chars (20 bytes) gives 24.
		if (allocationSize == 0) {
			if (categories != null) {
				allocationSize += categories.toString().length() * 2;
			}

			if (recommendations != null) {
				for (Recommendation rec : recommendations) {
					allocationSize += rec.toString().length() * 2;
				}
			}

			for (Shop shop : this) {
				allocationSize += shop.toString().length() * 2;
			}
		}
		return allocationSize;
	}
}
