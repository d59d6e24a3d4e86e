/*
 * Coordinates bitmap loads keyed by a hash or, failing that, a URL. A caller's completion is
 * attached to a running request for the same key, answered at once from the optional in-memory
 * LruCache, or handed to a new network request. The shared singleton keeps the map of running
 * requests. Each request clears its entry through requestCompleted once it finishes or fails, so
 * later loads for that key start anew.
 */
package de.alrivel.networking;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * To add in-memory caching for Bitmaps call setBitmapCache.
 *
 * A request for a hash that is already running reuses that request and its completions.
 */
public class BitmapCache {

    private static BitmapCache instance = null;

    /**
     * Package-visible so requests can read and fill it; null means no memory caching.
     */
    LruCache<String,Bitmap> cache;

    private ConcurrentHashMap<String,BitmapCacheNetworkRequest> runningRequests  = new ConcurrentHashMap<String,BitmapCacheNetworkRequest>();

    private BitmapCache(){

    }

    public static BitmapCache getInstance(){
        if (instance == null)
            instance = new BitmapCache();

        return instance;
    }

    public boolean hasBitmapCache(){
        return (cache != null);
    }

    public void setBitmapCache(LruCache<String,Bitmap> cache){
        this.cache = cache;
    }

    public boolean  loadBitmapFromHash(String hash, BitmapRequestCompleted onComplete){
        return loadBitmapFromHashOrUrl(hash, null, onComplete);
    }

    @SuppressLint("NewApi")
    public boolean loadBitmapFromUrl(String url, BitmapRequestCompleted onComplete){
        return loadBitmapFromHashOrUrl(null, url,onComplete);
    }

    /**
     * Returns true only when the bitmap came from the memory cache, in which case onComplete has
     * already run on the calling thread; false means it joined a running request or a new one was
     * started.
     */
    public synchronized boolean loadBitmapFromHashOrUrl(String hash, String url, BitmapRequestCompleted onComplete){
        String identifier = hash!=null ? hash : url;

        BitmapCacheNetworkRequest request = runningRequests.get(identifier);

        if (request != null){
            request.addCompletionToCall(onComplete);
            return false;
        }
        request = new BitmapCacheNetworkRequest(this, hash, url);

        request.addCompletionToCall(onComplete);

        if (!handleBitmapRequestLocally(request)){
            runningRequests.put(identifier,request);
            NetworkManager.getInstance().startAsyncNetworkRequest(request);
            return false;
        }else return true;
    }

    boolean handleBitmapRequestLocally(BitmapCacheNetworkRequest request){
        boolean handled = false;

        final BitmapCacheNetworkRequest r = request;

        if (cache != null) {
            Bitmap ret = cache.get(request.getCachingIdentifier());

            if (ret != null) {
                r.notifyCompletions(ret);
                handled = true;
            }
        }

        return handled;
    }

    public void requestCompleted (BitmapCacheNetworkRequest request){
        runningRequests.remove(request.getCachingIdentifier());
    }
}
