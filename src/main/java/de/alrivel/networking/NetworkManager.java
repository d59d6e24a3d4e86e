/*
 * Singleton that runs HTTP GET or POST requests described by NetworkRequest objects through one
 * shared Apache HttpClient, with a two-level cache in front of it. The first level is an in-memory
 * LRU of response bytes, backed by an LRU of files in the app cache directory. Both levels are
 * keyed by the request's caching identifier with slashes turned into dashes, and a memory miss
 * falls through to the file cache, which looks on disk. Asynchronous requests check the cache,
 * fetch on a miss, store successful bodies according to the request's caching strategy, optionally
 * turn the bytes into text, and report back through the request's callbacks. createInstance with a
 * Context must run before getInstance.
 */
package de.alrivel.networking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;

import de.alrivel.android.utils.DeviceInformation;
import de.alrivel.android.utils.Utils;
import de.alrivel.networking.NetworkRequest.CachingStrategy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetworkManager {

	/**
	 * Default threadpool size for the network manager
	 */
	private static final int CORE_POOL_SIZE = 5;

	/**
	 * Maximum threadpool size for the network manager
	 */
	private static final int MAXIMUM_POOL_SIZE = 256;

	private static final long KEEP_ALIVE = 1L;

	/**
	 * Size of the threadpool queue for the network manager
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(MAXIMUM_POOL_SIZE);

	/**
	 * default log tag
	 */
	public static final String LOG_TAG = "NetworkManager";

	/**
	 * singleton
	 */
	private static NetworkManager instance = null;

	/**
	 * default encoding used
	 */
	private static String DEFAULT_ENCODING = "UTF-8";

	/**
	 * default remote location used as a namespace if no absolute url given
	 */
	private static String DEFAULT_REMOTE_LOCATION = "http://api.example/api/2/";
	/**
	 * Prefix joined to a request hash to form the URL; a hash takes precedence over the request's
	 * destination.
	 */
	public static final String DEFAULT_HASH_LOCATION = "http://api.example/0_hash/";

	/**
	 * Bodies longer than this many bytes skip the memory cache even when the strategy asks for it.
	 */
	private static int MAX_MEMCACHE_BYTE_PER_FILE = 20000;
	/**
	 * Byte budget of the file LRU; since sizeOf counts file length, more than 2,097,152 cached
	 * bytes evicts the least recently used files and deletes them.
	 */
	private static int MAX_FILECACHE_OVERALL = 1024 * 1024 * 2;
	/**
	 * Byte budget of the memory LRU, counted by array length.
	 */
	private static int MAX_MEMCACHE_OVERALL = 1024 * 1024 * 2;

	/**
	 * currently active connection manager
	 */
	private ClientConnectionManager connManager;

	/**
	 * http client used for network requests
	 */
	private DefaultHttpClient httpClient;

	/**
	 * File caching
	 */
	private File cacheDir;
	/**
	 * Maps cache keys to files in cacheDir, weighted by file size.
	 */
	private LruCache<String, File> fileCache;

	/**
	 * simple memory cache
	 */
	private LruCache<String, byte[]> memoryCache;

	/**
	 * private standard ctor
	 */
	private NetworkManager(Context ctx) {
		// sets up instance wide caches:
		cacheDir = ctx.getCacheDir();

		fileCache = new LruCache<String, File>(MAX_FILECACHE_OVERALL) {

			@Override
			protected int sizeOf(String key, File value) {
				// File length narrowed to int is each entry's weight toward MAX_FILECACHE_OVERALL.
				return (int) value.length();
			}

			@Override
			protected File create(String key) {
				// On a miss the key is looked up as a file name in cacheDir, so files written by
				// writeToDisk are found without being put; a missing or unreadable file leaves the
				// miss as null.
				File file = new File(cacheDir, key);
				return (file != null && file.exists() && file.canRead()) ? file : null;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, File oldValue, File newValue) {
				// Only evictions for space delete the file; remove and replacement leave it on
				// disk, which is why deleteFromCache deletes the returned file itself.
				if (evicted) {
					oldValue.delete();
				}
			}
		};

		File[] cachedFiles = cacheDir.listFiles();
		// Oldest-first order means the oldest files are put first and so become least recently
		// used, so they are evicted first if the directory exceeds the budget.
		Arrays.sort(cachedFiles, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return (lhs.lastModified() < rhs.lastModified()) ? -1 : ((lhs.lastModified() > rhs.lastModified()) ? 1 : 0);
			}
		});

		// Preload all files in cache for faster lookup. if a file is not inside
		// the range it's automatically deleted
		for (File f : cachedFiles) {
			// Directories are skipped.
			if (f.isFile()) {
				fileCache.put(f.getName(), f);
			}
		}

		memoryCache = new LruCache<String, byte[]>(MAX_MEMCACHE_OVERALL) {

			@Override
			protected int sizeOf(String key, byte[] value) {
				return value.length;
			}

			@Override
			protected byte[] create(String key) {
				// A memory miss reads the whole file found by the file cache into an array, which
				// LruCache then stores under the key; an IOException is logged and the miss stays
				// null.
				File file = fileCache.get(key);
				if (file != null) {
					try {
						byte[] buffer = new byte[1024];
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), 8192);
						try {
							int n = 0;
							while ((n = bis.read(buffer)) > 0) {
								bos.write(buffer, 0, n);
							}
						} finally {
							bis.close();
						}
						return bos.toByteArray();
					} catch (IOException e) {
						Log.e(LOG_TAG, e.toString());
					}
				}
				return null;
			}
		};

		// Client settings: HTTP/1.1, UTF-8 content charset, the device's user agent, a 5 s connect
		// timeout and a 10 s read timeout.
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUserAgent(params, DeviceInformation.createInstance(ctx).getUserAgent());
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// A thread-safe connection manager lets the one client serve several AsyncTasks at once.
		connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpClient = new DefaultHttpClient(connManager, params);
	}

	/**
	 * Builds the singleton on the first call only; later calls return it and ignore ctx. Because
	 * getInstance passes null, it returns the instance only after a Context has been given here.
	 */
	public static NetworkManager createInstance(Context ctx) {
		if (instance == null) {
			DeviceInformation.createInstance(ctx);

			if (ctx == null) {
				throw new IllegalArgumentException("Must call createInstance with Context first!");
			}

			instance = new NetworkManager(ctx);
		}
		return instance;
	}

	public static NetworkManager getInstance() {
		return NetworkManager.createInstance(null);
	}

	private byte[] readFromCache(NetworkRequest request) {
		// Slashes become dashes so the key is a plain file name in cacheDir; writeToCache and
		// writeToDisk apply the same mapping, so all three must stay in step.
		return memoryCache.get(request.getCachingIdentifier().replace("/", "-"));
	}

	private void writeToDisk(byte[] data, NetworkRequest request) {
		try {
			// An existing file of the same name is overwritten; a failed write deletes the partial
			// file and rethrows so the outer catch logs it.
			File file = new File(cacheDir, request.getCachingIdentifier().replace("/", "-"));
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data);
			} catch (IOException e) {
				file.delete();
				throw e;
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, e.toString());
		}
	}

	private void writeToCache(byte[] result, NetworkRequest request) {

		NetworkRequest.CachingStrategy caching = request.cachingStrategy();

		// requests with payload are never cached
		if (request.getPayload() != null) {
			caching = CachingStrategy.NONE;
		}

		// Null or empty bodies are never cached.
		if (result != null && result.length > 0) {
			if (caching == CachingStrategy.MEMORY_ONLY || caching == CachingStrategy.DISK_AND_MEMORY) {
				// The memory entry gets its own copy, so in-place decoding of the caller's array
				// in getStringFromEncryptedBytes does not alter it.
				byte[] r = new byte[result.length];
				System.arraycopy(result, 0, r, 0, result.length);
				// Example: a 30,000-byte body exceeds 20,000 and stays out of memory, though with
				// DISK_AND_MEMORY it is still written to disk.
				if (r.length <= MAX_MEMCACHE_BYTE_PER_FILE) {
					memoryCache.put(request.getCachingIdentifier().replace("/", "-"), r);
				}
			}

			if (caching == CachingStrategy.DISK_AND_MEMORY || caching == CachingStrategy.DISK_ONLY) {
				writeToDisk(result, request);
			}
		}
	}

	/**
	 * Example: with no hash, a destination of "user/1" gets the default API location prepended,
	 * while absolute http or https URLs pass unchanged; a null destination without a hash throws.
	 */
	private String getDestinationByRequest(NetworkRequest request) {
		String destination;

		String hash = request.getRequestHash();
		if (hash != null) {
			destination = NetworkManager.DEFAULT_HASH_LOCATION + hash;
		} else {
			destination = request.getRequestDestination();
			if (destination == null) {
				throw new IllegalArgumentException("No request destination specified.");
			} else {
				if (!(destination.startsWith("http://") || destination.startsWith("https://"))) {
					destination = NetworkManager.DEFAULT_REMOTE_LOCATION + destination;
				}
			}
		}

		if (request.secureConnection()) {
			// Only the first "http:" is rewritten, so an https URL is left as is.
			destination = destination.replaceFirst("http:", "https:");
		}

		return destination;
	}

	/**
	 * enumerator to store possible encryption types from old app/server
	 */
	private enum EncryptionType {
		NONE, OLD, ASCII
	}

	/**
	 * Chooses the decoding from a three-byte header; shorter input or any other header counts as
	 * plain text.
	 */
	private EncryptionType getEncryptionType(byte[] bytes) {
		if (bytes.length >= 3) {
			if (bytes[0] == 0x5E && bytes[1] == 0x01 && bytes[2] == (byte) 0xEE) {
				return EncryptionType.OLD;
			} else {
				if (bytes[0] == 0x7 && bytes[1] == 0x8 && bytes[2] == 0x7) {
					return EncryptionType.ASCII;
				}
			}
		}
		return EncryptionType.NONE;

	}

	/**
	 * OLD decodes the given array in place; ASCII works on a widened copy and returns an empty
	 * string for input of three bytes or fewer.
	 */
	private String getStringFromEncryptedBytes(byte[] bytes, NetworkManager.EncryptionType type) {
		String result = null;

		if (type == EncryptionType.OLD) {
			byte[] rbytes = bytes;
			byte last = 0;
			for (int i = 0; i < bytes.length; i++) {
				// Swaps bit 0 and bit 6, keeping the rest (mask 190 covers bits 1 to 5 and 7);
				// e.g. 0x01 becomes 0x40.
				bytes[i] = (byte) (((bytes[i] & 1) << 6) | ((bytes[i] & 64) >> 6) | (bytes[i] & 190));
				// Swaps the two nibbles.
				bytes[i] = (byte) (((bytes[i] & 15) << 4) | ((bytes[i] & 240) >> 4));
				bytes[i] ^= 251;
				// Adds the previous decoded byte, so each output depends on all the bytes before
				// it and decoding must run front to back.
				bytes[i] = (byte) ((bytes[i] + last) % 256);
				last = bytes[i];
				if (i >= 3) {
					// Shifts each decoded byte three places left so that the header drops out.
					rbytes[i - 3] = bytes[i];
				}
			}

			if (rbytes.length >= 3) {
				try {
					// length - 3 leaves out the three trailing positions, which still hold bytes
					// from before the shift.
					result = new String(rbytes, 0, rbytes.length - 3, DEFAULT_ENCODING);
					rbytes[rbytes.length - 1] = (byte) ' ';
					rbytes[rbytes.length - 2] = (byte) ' ';
					rbytes[rbytes.length - 3] = (byte) ' ';
				} catch (UnsupportedEncodingException e) {
					result = "";
				}
			} else {
				result = "";
			}
		} else if (type == EncryptionType.ASCII) {

			if (bytes.length <= 3) {
				return "";
			}

			// Drops the three header bytes and widens the rest to unsigned values from 0 to 255.
			int[] rbytes = new int[bytes.length - 3];
			for (int i = 3; i < bytes.length; i++) {
				rbytes[i - 3] = bytes[i] & 0xff;
			}

			// The first value is a seed that is added into the running value and is never output;
			// both loops start at index 1.
			int start = rbytes[0];
			int last = start;

			for (int i = 1; i < rbytes.length; i++) {
				int tmp = rbytes[i];
				// Values above 127 move down by 32 into a range 223 wide, the previous running
				// value is subtracted modulo 223, and the result moves back up afterwards.
				if (tmp > 127) {
					tmp -= 32;
				}
				tmp--;
				tmp = tmp - last;
				while (tmp < 0) {
					tmp = tmp + 223;
				}
				last = tmp + start;
				if (tmp > 127) {
					tmp = tmp + 32;
				}
				tmp++;
				rbytes[i] = tmp;
			}

			// Twice the input size always suffices: a plain value yields at most two bytes, and an
			// escape consumes 2 + len values for len bytes.
			byte[] obytes = new byte[rbytes.length * 2];
			int i, j;
			for (i = 1, j = 0; i < rbytes.length; i++) {
				// A backslash followed by x starts an escaped UTF-8 sequence whose lead value,
				// from 194 to 244, sets len to 2, 3 or 4.
				if (rbytes[i] == '\\' && i + 1 < rbytes.length && rbytes[i + 1] == 'x') {
					i += 2;
					// With the lead out of range or missing, the escape is dropped, and the loop's
					// i++ steps past the lead.
					if (i >= rbytes.length || rbytes[i] < 194 || rbytes[i] >= 245) {
						continue;
					} else {
						int len = 2;
						if (rbytes[i] >= 224 && rbytes[i] < 240) {
							len = 3;
						} else if (rbytes[i] >= 240) {
							len = 4;
						}

						// A sequence cut short by the end of the input stops decoding.
						if (i + len > rbytes.length) {
							break;
						}

						for (int k = 0; k < len; k++) {
							// Values from 128 to 159 lose 64, those below 128 gain 64, and others
							// pass through unchanged.
							if ((rbytes[i + k] > 127) && (rbytes[i + k] <= 159)) {
								obytes[j++] = (byte) (rbytes[i + k] - 64);
							} else {
								if (rbytes[i + k] < 128) {
									obytes[j++] = (byte) (rbytes[i + k] + 64);
								} else {
									obytes[j++] = (byte) rbytes[i + k];
								}
							}
						}
						// Together with the loop's i++, this lands just after the last consumed
						// value.
						i += (len - 1);
					}
				} else {
					// Plain values are written as UTF-8: below 128 as one byte, 128 to 191 as 0xC2
					// then the value, and 192 to 255 as 0xC3 then the value minus 64; e.g. 233
					// becomes 0xC3 0xA9.
					if (rbytes[i] < 128) {
						obytes[j++] = (byte) rbytes[i];
					} else {
						if (rbytes[i] < 192) {
							obytes[j++] = -62;
							obytes[j++] = (byte) rbytes[i];
						} else {
							obytes[j++] = -61;
							obytes[j++] = (byte) (rbytes[i] - 64);
						}
					}
				}
			}

			result = "";
			try {
				// Only the first j bytes of obytes are filled.
				result = new String(obytes, 0, j, DEFAULT_ENCODING);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return result;

	}

	/**
	 * Plain bodies are read as UTF-8, and encoded ones go to the decoder, which in OLD mode
	 * changes the passed array.
	 */
	private String getStringFromBytes(byte[] data) {

		EncryptionType encryption = getEncryptionType(data);

		if (encryption != EncryptionType.NONE) {
			return getStringFromEncryptedBytes(data, encryption);
		} else {
			String result = "";
			try {
				result = new String(data, DEFAULT_ENCODING);
			} catch (UnsupportedEncodingException e) {
			}
			return result;
		}

	}

	/**
	 * The key is used as given, without the slash-to-dash mapping.
	 */
	public void deleteFromCache(String cachingKey) {
		if (cachingKey != null) {
			memoryCache.remove(cachingKey);
			File f = fileCache.remove(cachingKey);
			if (f != null) {
				f.delete();
			}
		}
	}

	/**
	 * doInBackground leaves the outcome in data or error, and onResult hands it to the request's
	 * callbacks, either on the background thread or on the UI thread through onPostExecute,
	 * depending on requiresUICompletion.
	 */
	private class AsyncRequest extends AsyncTask<NetworkRequest, Void, Boolean> {

		private Object data;
		private Exception error;
		private NetworkRequest request;

		public AsyncRequest() {
			super();

			Utils.asssertAsyncTaskPrepared();
		}

		private void onResult(Boolean result) {
			if (result == true) {
				if (request.getResponseTypeFormat() == NetworkRequest.ResponseTypeFormat.PLAIN_TEXT) {
					// data holds a String for PLAIN_TEXT and a byte array otherwise, matching how
					// doInBackground fills it.
					request.plainTextRequestCompleted((String) data);
				} else {
					request.binaryRequestCompleted((byte[]) data);
				}
			} else {
				request.requestFailed(error);
			}
		}

		@Override
		protected Boolean doInBackground(NetworkRequest... params) {
			request = params[0];
			// This call sits outside the try, so its IllegalArgumentException is not passed to
			// requestFailed.
			String destination = getDestinationByRequest(request);

			try {

				byte[] data = readFromCache(request);

				if (data == null) {

					List<? extends NameValuePair> payload = request.getPayload();
					HttpRequestBase finalRequest;

					// A payload means POST, using the request's custom entity if one is given and
					// otherwise the pairs as a URL-encoded form; without a payload it is a GET.
					if (payload != null) {
						finalRequest = new HttpPost(destination);
						HttpEntity customEntity = request.getCustomEntity(finalRequest);
						if (customEntity != null) {
							((HttpPost) finalRequest).setEntity(customEntity);
						} else {
							((HttpPost) finalRequest).setEntity(new UrlEncodedFormEntity(payload));
						}
					} else {
						finalRequest = new HttpGet(destination);
					}

					HttpResponse response = httpClient.execute(finalRequest);
					HttpEntity entity = response.getEntity();
					int status = response.getStatusLine().getStatusCode();

					if (entity != null) {
						data = EntityUtils.toByteArray(entity);
						// An error answer is handed on but not cached.
						if (status >= 200 && status < 300) {
							writeToCache(data, request);
						}
					} else {
						// With no entity, data stays null, so control reaches the failure path
						// carrying this error.
						error = new NullPointerException("Response Entity is undefined");
					}

				}

				if (data != null) {
					if (request.getResponseTypeFormat() == NetworkRequest.ResponseTypeFormat.PLAIN_TEXT) {
						this.data = getStringFromBytes(data);
					} else {
						this.data = data;
					}

					// When UI completion is not required, callbacks run here on the background
					// thread; otherwise onPostExecute runs them.
					if (!request.requiresUICompletion()) {
						onResult(true);
					}

					return true;
				}

			} catch (Exception e) {
				Log.e(LOG_TAG, e.toString());
				error = e;
			}

			if (!request.requiresUICompletion()) {
				onResult(false);
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (request.requiresUICompletion()) {
				onResult(result);
			}
		}
	}

	/**
	 * From Honeycomb on, AsyncTask runs tasks one at a time by default, so the thread pool
	 * executor is chosen explicitly to let requests run in parallel.
	 */
	@SuppressLint("NewApi")
	public void startAsyncNetworkRequest(NetworkRequest request) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			new AsyncRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		} else {
			new AsyncRequest().execute(request);
		}
	}

	/**
	 * Answers only from the cache, on the calling thread: a hit calls the completion callback and
	 * returns true, and a miss returns false when cachedOnly is set and throws Error otherwise.
	 */
	public boolean startSyncNetworkRequest(NetworkRequest request, boolean cachedOnly) {
		byte[] data = readFromCache(request);
		if (data != null) {
			if (request.getResponseTypeFormat() == NetworkRequest.ResponseTypeFormat.PLAIN_TEXT) {
				request.plainTextRequestCompleted(getStringFromBytes(data));
			} else {
				request.binaryRequestCompleted(data);
			}
		} else {
			if (cachedOnly) {
				return false;
			} else {
				throw new Error("sync network request without cached only are currently not supported!");
			}
		}
		return true;
	}

	public void clearCookies() {
		// Cookies live in the shared client, so clearing them affects every later request.
		httpClient.getCookieStore().clear();
	}

}
