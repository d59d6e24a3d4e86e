/*
 * Keeps the user's favorite stores, held either in the logged-in profile's list or, when nobody is
 * logged in, in a local list stored as JSON in a private app file. It is a singleton:
 * createInstance must first be called with a non-null Context, because getInstance passes null and
 * the constructor throws if it has to build the instance then. addFavorite and delFavorite change
 * the list from getFavorites in place. They then either send an async add/remove request, whose
 * success triggers updateFavorites to replace the profile list from the server, or rewrite the
 * local file. Registered listeners are told synchronously after each successful change.
 */
package de.alrivel.entity;

import android.content.Context;
import android.util.Log;

import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class FavoriteManager {

	/**
	 * Private-storage file name; its content has the form {"favorites":[...]}, written by
	 * syncLocalFavorite and read by loadLocalFavorites.
	 */
	private static final String FILENAME = "local_favorites";
	
	public static final int INTERNAL = -1;
	public static final int NETWORK  = -2;
	public static final int SERVER	 = -3;
	public static final int OK			 = 0;
	/**
	 * Used only while no profile is logged in; filled once in the constructor and written back
	 * after every local change.
	 */
	private List<Favorite> localFavorites;
	/**
	 * Application context, needed to open the favorites file.
	 */
	private Context context;
	private static FavoriteManager theInstance = null;
	
	public interface FavoriteListener {
		void onFavoriteAdded(int storeId);
		void onFavoriteDeleted(int storeId);
	}
	/**
	 * Notified after a successful add or delete. Being a set, the same listener registered twice
	 * is called once.
	 */
	private Set<FavoriteListener> listeners;
	
	
	/**
	 * Throws if the first creation gets no Context; otherwise loads the stored local favorites
	 * right away.
	 */
	private FavoriteManager(Context c) {
		listeners = new HashSet<FavoriteListener>();
		localFavorites = new ArrayList<>();
		this.context = null;
		
		if (c == null) {
			throw new IllegalStateException("First FavoriteManager call has to provide Context! Setup correctly.");
		}
		
		this.context = c;
		loadLocalFavorites();
	}

	/**
	 * Only works after createInstance has been given a Context; before that it reaches the
	 * constructor with null and throws IllegalStateException.
	 */
	public static FavoriteManager getInstance () {
		return createInstance(null);
	}
	
	public static FavoriteManager createInstance(Context context) {
        // Keeps the application context rather than the given one, so the singleton does not hold
        // an Activity; once the instance exists, later contexts are ignored.
        if(theInstance == null) theInstance = new FavoriteManager(context == null ? null : context.getApplicationContext());
        return theInstance;
	}
	
	public void addListener(FavoriteListener fl) {
		listeners.add(fl);
	}
	
	public void removeListener(FavoriteListener fl) {
		listeners.remove(fl);
	}
	
	public final List<Favorite> getFavorites() {
		// The source is chosen on each call, so it follows login state; callers change the
		// returned list directly.
		return (Profile.isLoggedIn() ? Profile.get().getFavoriteList() : localFavorites);
	}
	
	public List<Integer> getFavoritesByStoreId() {
		List<Integer> list = new ArrayList<>();
		for(Favorite f : getFavorites()) {
			list.add(f.getStoreId());
		}
		return list;
	}
	
	public boolean isFavorite(int storeId) {
		for(Favorite f : getFavorites()) {
			if(f.getStoreId() == storeId) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A store already present returns false with no request and no listener call.
	 */
	public boolean addFavorite(int storeId) {
		if(isFavorite(storeId)) {
			// item already on the list, ignoring
			return false;
		}
		
		// Added before any server reply, so isFavorite is true at once even if the server later
		// rejects it.
		getFavorites().add(new Favorite(storeId));
		if(Profile.isLoggedIn()) {
			addProfileFavorite(storeId);
		}
		else {
			syncLocalFavorite();
		}
		
		for(FavoriteListener l : listeners) {
			l.onFavoriteAdded(storeId);
		}
		
		return true;
	}
	
	/**
	 * Removes every entry for the store, including duplicates. Matches are collected first and
	 * removed afterwards, because removing from a list while its iterator is running would throw
	 * ConcurrentModificationException.
	 */
	public boolean delFavorite(int storeId) {

		List<Favorite> favorites = getFavorites();
		List<Favorite> todelete = new ArrayList<>();
		Iterator<Favorite> i = favorites.iterator();

		while(i.hasNext()) {
			Favorite fav = i.next();
			if(fav.getStoreId() == storeId) {
				todelete.add(fav);
			}
		}

		Iterator<Favorite> j = todelete.iterator();
		while(j.hasNext()) {
			favorites.remove(j.next());
		}
		
		// Nothing matched: no request, no file write, no listener call.
		if(todelete.isEmpty()) {
			return false;
		}
		else {
			if(Profile.isLoggedIn()) {
				deleteProfileFavorite(storeId);
			}
			else {
				syncLocalFavorite();
			}
			
			for(FavoriteListener l : listeners) {
				l.onFavoriteDeleted(storeId);
			}
			
			return true;
		}
	}
	
	/**
	 * Sends an uncached request such as user/favorite/add?store_id=42. A reply with success 1
	 * reloads the whole list from the server; success 0 or a failure is only logged, and the entry
	 * added locally stays.
	 */
	private void addProfileFavorite(final int storeId) {
		NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest() {
			
			@Override
			public String getRequestDestination() {
				return "user/favorite/add?store_id=" + storeId;
			}

			@Override
			public CachingStrategy cachingStrategy() {
				return CachingStrategy.NONE;
			}
			
			@Override
			public void plainTextRequestCompleted(String data) {
				Log.d("PROFILE", "Add result: " + data);
				
				try {
					JSONObject json = new JSONObject(data);
					
					if(json.getInt("success") == 0) {
						Log.d("PROFILE", "Add result SERVER: " + json.getJSONObject("error").getString("description"));
					}
					else if(json.getInt("success") == 1) {
						updateFavorites();
					}
				} catch(JSONException e) {
					Log.e("JSON", e.toString());
				}
			}
			
			@Override
			public void requestFailed(Exception reason) {
				Log.e("PROFILE", "add error: " + reason.getMessage());
			}
		});
	}
	
	/**
	 * Same flow as addProfileFavorite, but against user/favorite/remove; only a success of 1
	 * triggers the list reload.
	 */
	private void deleteProfileFavorite(final int storeId) {
		NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest() {
			
			@Override
			public String getRequestDestination() {
				return "user/favorite/remove?store_id=" + storeId;
			}

			@Override
			public CachingStrategy cachingStrategy() {
				return CachingStrategy.NONE;
			}
			
			@Override
			public void plainTextRequestCompleted(String data) {
				Log.d("PROFILE", "Delete result: " + data);
				
				try {
					JSONObject json = new JSONObject(data);
					
					if(json.getInt("success") == 0) {
						Log.d("PROFILE", "Delete result SERVER: " + json.getJSONObject("error").getString("description"));
					}
					else if(json.getInt("success") == 1) {
						updateFavorites();
					}
				} catch(JSONException e) {
					Log.e("JSON", e.toString());
				}
			}
			
			@Override
			public void requestFailed(Exception reason) {
				Log.e("PROFILE", "delete error: " + reason.getMessage());
			}
		});
	}

	/**
	 * Builds a new list from the reply's "favorites" array (a missing array gives an empty list)
	 * and sets it on the profile, replacing what the optimistic add or delete left.
	 */
	private void updateFavorites() {
		NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest() {
			
			@Override
			public String getRequestDestination() {
				return "user/favorite/list";
			}

			@Override
			public CachingStrategy cachingStrategy() {
				return CachingStrategy.NONE;
			}
			
			@Override
			public void plainTextRequestCompleted(String data) {
				Log.d("PROFILE", "List result: " + data);
				
				try {
					JSONObject json = new JSONObject(data);
					
					if(json.getInt("success") == 0) {
						Log.d("PROFILE", "List result SERVER: " + json.getJSONObject("error").getString("description"));
					}
					else if(json.getInt("success") == 1) {
						JsonDataObject jsonHelper = new JsonDataObject(json);
						List<Favorite> favoriteList = new ArrayList<>();
						
						JSONArray fav = jsonHelper.getJson().optJSONArray("favorites");
						if (fav != null) {
							for(int i = 0; i < fav.length(); ++i) {
								favoriteList.add(new Favorite(fav.getJSONObject(i)));
							}
						}
						
						Profile.get().setFavoriteList(favoriteList);
					}
				} catch(JSONException e) {
					Log.e("JSON", e.toString());
				}
			}
			
			@Override
			public void requestFailed(Exception reason) {
				Log.e("PROFILE", "List error: " + reason.getMessage());
			}
		});
	}
	
	/**
	 * Serializes the whole local list and overwrites the file, because MODE_PRIVATE replaces
	 * existing content. The finally block closes the stream even when the write fails.
	 */
	private void syncLocalFavorite() {
		JSONStringer s = new JSONStringer();
		
		try {
			s.object().key("favorites").array();
			for(Favorite f : localFavorites) {
				s.value(f.getJson());
			}
			s.endArray().endObject();
			
			FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			try {
				// getBytes uses the platform default charset.
				fos.write(s.toString().getBytes());
			} finally {
				fos.close();
			}
			
			Log.e("PROFILE", "syncLocalFavorites: " + s.toString());
		} catch(IOException e) {
			Log.e("PROFILE", e.getMessage());
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins all lines without line breaks, then parses them. A missing file gives an empty list.
	 * Because the list is reset before parsing, a malformed file leaves it empty or holding only
	 * the entries read before the error.
	 */
	private void loadLocalFavorites() {
		try {
			FileInputStream instream = context.openFileInput(FILENAME);
			
			String buf = "";
			try {
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				
				for(String line = buffreader.readLine(); line != null; line = buffreader.readLine()) {
					buf += line;
				}
			} finally {
				instream.close();
			}
			
			Log.e("PROFILE", "loadLocalFavorites: " + buf);
			
			localFavorites = new ArrayList<>();
			JSONObject json = new JSONObject(buf);
			JSONArray fav = json.getJSONArray("favorites");
			
			for(int i = 0, len = fav.length(); i < len; ++i) {
				Favorite f = new Favorite((JSONObject) fav.get(i));
				localFavorites.add(f);
			}
		} catch(FileNotFoundException e) {
			// file doesnt exist yet.
			localFavorites = new ArrayList<>();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
}
