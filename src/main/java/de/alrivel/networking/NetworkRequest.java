/*
 * Base class a caller extends to describe one request for NetworkManager, supplying a destination
 * or hash, a payload, and caching and response-format choices. Results come back through the
 * completion callbacks, and only requestFailed must be implemented.
 */
package de.alrivel.networking;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class NetworkRequest {

	public enum CachingStrategy {
		NONE, MEMORY_ONLY, DISK_AND_MEMORY, DISK_ONLY
	}

	public enum ResponseTypeFormat {
		PLAIN_TEXT, BINARY
	}

	public NetworkRequest() {

	}

	public String getRequestDestination() {
		return null;
	}

	public String getRequestHash() {
		return null;
	}

	/**
	 * Prefers the hash and falls back to the destination when the hash is null or empty;
	 * NetworkManager uses the result, with slashes replaced, as the cache key.
	 */
	public String getCachingIdentifier() {
		String h = getRequestHash();
		if (h == null || h.length() <= 0) {
			h = getRequestDestination();
		}
		return h;
	}

	public boolean secureConnection() {
		return false;
	}

	public CachingStrategy cachingStrategy() {
		// Hash requests default to disk and memory caching and others to memory only, but a
		// request with a payload is never cached.
		return (getRequestHash() != null) ? CachingStrategy.DISK_AND_MEMORY : CachingStrategy.MEMORY_ONLY;
	}

	public List<? extends NameValuePair> getPayload() {
		return null;
	}

	public HttpEntity getCustomEntity(HttpRequestBase request) {
		return null;
	}

	/**
	 * true makes the callbacks run on the UI thread after the task finishes.
	 */
	public boolean requiresUICompletion() {
		return true;
	}

	public ResponseTypeFormat getResponseTypeFormat() {
		return ResponseTypeFormat.PLAIN_TEXT;
	}

	public void plainTextRequestCompleted(String data) {

	}

	public void binaryRequestCompleted(byte[] data) {

	}

	public abstract void requestFailed(Exception error);

	@Override
	public String toString() {
		return "generic request";
	}
}
