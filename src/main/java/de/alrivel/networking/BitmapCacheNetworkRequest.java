/*
 * Network request that fetches one bitmap as binary data, decodes it, stores it in the shared
 * memory cache when one is set and passes the result to every attached completion. Completions are
 * collected under the request's lock and notified from a copy. After success or failure the
 * request unregisters itself from BitmapCache.
 */
package de.alrivel.networking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.LinkedList;
import java.util.List;

class BitmapCacheNetworkRequest extends NetworkRequest {

    private final BitmapCache bitmapCache;

    private List<BitmapRequestCompleted> completionsToCall;

    private String hash;
    private String url;

    public BitmapCacheNetworkRequest(BitmapCache bitmapCache, String hash, String url){
        this.bitmapCache = bitmapCache;
        this.hash = hash;
        this.url = url;
    }


    public synchronized void addCompletionToCall(BitmapRequestCompleted completion){

        if (completionsToCall == null){
            completionsToCall = new LinkedList<BitmapRequestCompleted>();
        }

        // Duplicates are judged by BitmapRequestCompleted.equals, so a second completion for the
        // same ImageView is dropped, yet its hash tag is still set below.
        if (!completionsToCall.contains(completion))
            completionsToCall.add(completion);

        completion.setHash(getCachingIdentifier());
    }

    /** A copy, so that a completion added meanwhile does not disturb the calls. */
    private synchronized List<BitmapRequestCompleted> completions(){
        return completionsToCall != null ? new LinkedList<BitmapRequestCompleted>(completionsToCall) : new LinkedList<BitmapRequestCompleted>();
    }

    public void notifyCompletions(Bitmap bitmap){
        for (BitmapRequestCompleted completion : completions())
            completion.requestCompleted(this, bitmap);
    }


    @Override
    public CachingStrategy cachingStrategy() {
        // Memory caching is requested from the network layer only when BitmapCache has no LruCache
        // of its own.
        return bitmapCache.cache != null ? CachingStrategy.DISK_ONLY : CachingStrategy.DISK_AND_MEMORY;
    }

    @Override
    public ResponseTypeFormat getResponseTypeFormat() {
        return  ResponseTypeFormat.BINARY;
    }

    @Override
    public String toString(){
        return hash != null ? hash : url;
    }

    @Override
    public String getRequestHash() {
        return hash != null ? hash : super.getRequestHash();
    }

    @Override
    public String getRequestDestination() {
        return url != null ? url : super.getRequestDestination();
    }

    @Override
    public void binaryRequestCompleted(byte[] data) {
        Bitmap ret = BitmapFactory.decodeByteArray(data, 0, data.length);

        // A failed decode leaves ret null: nothing is cached, and completions get null, which
        // BitmapRequestCompleted ignores.
        if (bitmapCache.cache != null && ret != null)
            bitmapCache.cache.put(getCachingIdentifier(), ret);

        notifyCompletions(ret);

        // Runs after notifying, so loads that arrive meanwhile still join this request rather than
        // starting another.
        bitmapCache.requestCompleted(this);
    }

    @Override
    public void requestFailed(Exception reason) {
        reason.printStackTrace();

        for (BitmapRequestCompleted completion : completions())
            completion.requestFailed(reason);

        bitmapCache.requestCompleted(this);
    }
}
