package de.alrivel.shop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.alrivel.R;
import de.alrivel.android.CustomApplication;
import de.alrivel.android.annotations.CoreAnnotation;
import de.alrivel.android.utils.DataProvider;
import de.alrivel.android.utils.DeviceInformation;
import de.alrivel.android.utils.IDataProvider;
import de.alrivel.entity.Cart;
import de.alrivel.entity.CartItem;
import de.alrivel.entity.CartOptions;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.JsonDataObject;
import de.alrivel.entity.OrderValue;
import de.alrivel.entity.Selection;
import de.alrivel.entity.Shop;
import de.alrivel.entity.ShopConfig;
import de.alrivel.entity.ShopItem;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * This adapter class converts any true messages between the native source code
 * and the Javascript shop core. It specifies the original shop implementation
 * behavior and any cases of mutually exclusive events are handled. The core itself
 * will modify arguments and will work with any given data blocks non-locally (the
 * brain of this framework).
 */
public class CoreAdapter implements Core {

	private static final String LOG_TAG = "CoreAdapter";
	
	private static Core currentInstance = null;
	private Cart currentCart;
	private CartOptions currentCartOptions;
	private boolean initCorePending;
	private String postInitRestoreState;
	private CoreWebViewClient webViewClient;
	
	private static final int SUPPORTED_PAYMENT_METHODS[] = CustomApplication.getSupportedPaymentMethods();
	
	private int debugMask;
	private int origin;
	private String additionalReferrer;
	
	/**
	 * Maps hash keys to locks which are used for synchronization between 
	 * threads.
	 */
	private Map<String, Object> returnLocks = new HashMap<String, Object>();
	
	/**
	 * Maps hash keys (the key of this table is the same as in the above
	 * table) to lists which contain any argument passed to a JavaScript
	 * method.
	 */
	private Map<String, List<String>> jsParameter = new HashMap<String, List<String>>();
	
	/**
	 * Contains a list of all return values and synchronization locks if
	 * corresponding return values are expected.
	 */
	private Map<String, String> jsReturnValues = new HashMap<String, String>();
	
	private Map<String, Object> itemMap = new HashMap<String, Object>();
	
	private List<CoreDelegate> delegate;
	
	private Activity context;
	
	private WebView webView;
	
	/**
	 * Initializes a (singleton) web view instance which handles all events and dispatches them
	 * to the core. This web view instance must be initialized bevor the shopping activity is 
	 * started.
	 * 
	 * @param context
	 * @param delegate
	 * @return
	 */
	public static Core createNewCurrentInstance(Activity context, CoreDelegate delegate) {
		CoreAdapter.currentInstance = new CoreAdapter(context, delegate);
		return CoreAdapter.currentInstance;
	}
	
	public static Core getInstance() {
		return CoreAdapter.currentInstance;
	}
	
	private CoreAdapter(Activity context, CoreDelegate delegate) {	
		
		// The view is built on the application context, while the activity is kept for
		// runOnUiThread and finish().
		webView = new WebView(context.getApplicationContext());
		this.context = context;
		
		this.delegate = new ArrayList<CoreDelegate>();
		this.addCoreListener(delegate);
		
		// Settings come from the CoreAnnotation on the application class. Without it, debugging is
		// off, order origin 7 is used and there is no extra referrer.
		CoreAnnotation config = context.getApplicationContext().getClass().getAnnotation(CoreAnnotation.class);
		if (config != null) {
			this.debugMask = config.debugMask();
			this.origin = config.orderOrigin();
			this.additionalReferrer = config.additionalReferer();
		} else {
			this.debugMask = 0;
			this.origin = 7;
			this.additionalReferrer = null;
		}
		
		this.beginInitialization();
		DeviceInformation.createInstance(context);
	}
	
	/**
	 * Destroys this web view instance and frees all allocated resources.
	 * It also terminates the hosting activity.
	 */
	private void killWebView() {
		// Every waiting caller gets a null result and is woken, so no thread stays blocked on
		// a core call that can no longer answer, also one made after the web view is gone.
		for (String key : this.returnLocks.keySet()) {
			this.putReturnValue(key, null);
		}
		if (this.webView != null) {
			this.webView.loadUrl("about:blank");
			this.webView.clearCache(true);
			this.webView.clearHistory();
			this.webView.removeAllViews();
			this.webView.destroy();
			this.webView = null;
		}
		
		/* ... this activity is totally useless now, anyway */
		context.finish();
	}
	
	/**
	 * Invokes any public method of the shop core. If the core is invoked with a parameter pass,
	 * it is added to the method call as an argument.
	 * The invocation is carried out by a JavaScript call, which is dispatched by a native
	 * web view instance.
	 * 
	 * Above SDK level 19 the call is evaluated directly, otherwise it is loaded as a
	 * "javascript:" URL.
	 * 
	 * @param method
	 * @param parameterFragment
	 */
	private void invokeCore(String method, String parameterFragment) {
		// With the web view gone, this also finishes the hosting activity.
		if (this.webView == null) {
			killWebView();
			return;
		} else {
			String url = method;
			if (parameterFragment != null) {
				// The key is wrapped in single quotes. Keys from generateFunctionParameter contain
				// only digits and an optional minus sign, so no escaping is needed.
				url += ("('" + parameterFragment + "')");
			} else {
				url += "()";
			}
			
			try {
				// evaluateJavascript is used above SDK 19. Older versions get a "javascript:" URL
				// instead.
				if (Build.VERSION.SDK_INT > 19) {
					this.webView.evaluateJavascript(url, null);
				} else {
					this.webView.loadUrl("javascript:" + url);		
				}
			} catch (Exception e) {
				killWebView();
				return;
			}
		}
	}
	
	/**
	 * Instantiates the shop core with all necessary load of JS resources.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void beginInitialization() {
		
		String html = "<html><head><script type=\"text/javascript\" language=\"JavaScript\" src=\""
				+ DeviceInformation.getInstance().getCoreFileName()
				+ "\"></script></head><body></body></html>";
		
		this.webView.setWebViewClient(this.webViewClient = new CoreWebViewClient());
		this.webView.setWebChromeClient(new CoreWebChromeClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The core reaches every @JavascriptInterface method below through the name
		// "ShopCoreDelegate". Those calls arrive on a WebView background thread, not on the UI
		// thread.
		this.webView.addJavascriptInterface(this, "ShopCoreDelegate");
		// The asset base URL lets the core file name in the script tag resolve against the app's
		// assets.
		this.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
	}
	
	public int getDebugMask() {
		return this.debugMask;
	}
	
	/**
	 * Gets the stored JavaScript parameter for a given hash key (used
	 * to identify the right param call).
	 * 
	 * This method is called inside a function's native implementation
	 * when the whole parameter set of this function is accessed.
	 * 
	 * The returned value is only single-valued. Any parameter array is
	 * stringified and returned as a single string.
	 * 
	 * After the parameter list is returned, the internal storage
	 * is automatically freed. 
	 * 
	 * @param hashKey
	 * @return
	 */
	@android.webkit.JavascriptInterface
	public synchronized String getFunctionParameter(String hashKey) {

		List<String> param;
		param = this.jsParameter.get(hashKey);
		
		// Removing the entry before building the string means a key's parameters can be read only
		// once.
		this.jsParameter.remove(hashKey);
		
		String params;
		params = "[";
		// Elements are joined as they are, without quoting, so each one must already be JSON or JS
		// literal text. Example: "{}" and "{cid:'5'}" give "[{},{cid:'5'}]".
		for (int i = 0; i < param.size(); i++) {
			if (i == (param.size() - 1)) {
				params += (param.get(i) + "]");
			} else {
				params += (param.get(i) + ",");
			}
		}
		
		return params;
	}
	
	/**
	 * Generates an internal unique hash key and stores all given elements
	 * into the internal map. After the created parameter has been used by
	 * the JavaScript core, the entry is deleted.
	 * 
	 * This method is useful to pass any URL reference and a hash key to the
	 * shop core rather than passing a large parameter string.
	 * 
	 * @param params
	 * @return
	 */
	private synchronized String generateFunctionParameter(Object... params) {
		List<String> p;
		String hashKey;
		int hash;
		
		p = new ArrayList<String>(params.length);
		
		hash = 1;
		// Every parameter must be non-null, because hashCode() is called on it. Example: for "a"
		// and "b" the key is 1 + 97 + 98 = "196". If "196" is still in use, it becomes "197".
		for (Object object : params) {
			hash += object.hashCode();
			p.add(object.toString());
		}
		
		// Probing upward keeps pending keys distinct, even for identical parameters. An int
		// overflow only wraps around, and the result is still a valid key.
		while (this.jsParameter.containsKey((hashKey = String.valueOf(hash))) || this.returnLocks.containsKey(hashKey)) {
			hash++;
		}
		
		this.jsParameter.put(hashKey, p);

		/* initialize return lock */
		this.returnLocks.put(hashKey, new Object());
		
		return hashKey;
	}
	
	/**
	 * Stores a value which has been returned from a shop core method into
	 * the responding object. The given key identifies the right return
	 * value and to unblock any waiting thread.
	 * 
	 * If the return value does not match the above requirements (exists in
	 * list of return values), it is disposed.
	 * 
	 * Due to core asynchronous behavior, the same methods can be called
	 * within a thread and across threads.
	 * 
	 * @param hashKey
	 * @param result
	 */
	@android.webkit.JavascriptInterface
	public synchronized void putReturnValue(String hashKey, String result) {
		Object lock;
		// Results for keys this adapter never issued are dropped, so only callers holding a key
		// from generateFunctionParameter can be woken.
		if ((lock = this.returnLocks.get(hashKey)) != null) {
			synchronized(lock) {
				this.jsReturnValues.put(hashKey, result);
				lock.notify();
			}
		}
	}
	
	/**
	 * Allows the shop core to download a JSON string from a remote location
	 * which is immediately returned within the method. 
	 * 
	 * The passed arguments should always be dependent of each other, thus
	 * it is sufficient to fail the whole operation if data download 
	 * completely fails.
	 * 
	 * @param url
	 * @param arguments
	 * @return
	 */
	@android.webkit.JavascriptInterface
	public String getJsonDataFromUrl(String url, String arguments) {
		JSONArray jArgument;
		JSONObject argument;
		String key;
		String value;
		final List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);
		int length;
		final IDataProvider<String> data;
		final String url_final = url;
		String ret;
		
		data = DataProvider.getInstance().createDataProvider();
		
		// Arguments must be a JSON array of {key, value} objects. Entries with an empty key or
		// value are skipped. Malformed JSON returns null, and no request is started.
		if (arguments != null && arguments.length() > 0) {
			try {
				jArgument = new JSONArray(arguments);
				length = jArgument.length();
				
				for (int i = 0; i < length; i++) {
					argument = jArgument.getJSONObject(i);
	
					key = argument.optString("key");
					value = argument.optString("value");
					if (key != null && value != null && key.length() > 0 && value.length() > 0) {
						nvp.add(new BasicNameValuePair(key, value));
					}
				}
			} catch (JSONException e) {
				Log.e(CoreAdapter.LOG_TAG, e.toString());
				return null;
			}
		}
		
		NetworkRequest request = new NetworkRequest() {

			@Override
			public CachingStrategy cachingStrategy() {
				return CachingStrategy.NONE;
			}

			@Override
			public List<NameValuePair> getPayload() {
				return nvp.size() > 0 ? nvp : null;
			}

			@Override
			public String getRequestDestination() {
				return url_final;
			}

			@Override
			public void requestFailed(Exception reason) {
				data.setData(null);
				// A download failure is reported as an init failure only while initCore has not
				// yet been answered by didInitCore.
				if (CoreAdapter.this.initCorePending && CoreAdapter.this.webView != null) {
					didFailInitCore(CoreAdapter.this.webView.getContext().getString(R.string.no_connection_try_again), null);
				}
			}

			@Override
			public boolean requiresUICompletion() {
				return false;
			}

			@Override
			public void plainTextRequestCompleted(String text) {
				Log.e(CoreAdapter.LOG_TAG, text);
				data.setData(text);
			}
		};
		
		NetworkManager.getInstance().startAsyncNetworkRequest(request);
		Log.i(CoreAdapter.LOG_TAG, url);
		
		// This blocks the calling bridge thread until the request completes or fails. A failure or
		// an exception while waiting yields null.
		ret = null;
		try {
			ret = data.getData();
		} catch (Exception e) {
			; /* nothing to do */
		}

		return ret;
	}
	
	@android.webkit.JavascriptInterface
	public String chooseDeliveryAreaForShop(String shop, String availableDAs) {
		List<DeliveryArea> das;
		DeliveryArea selected;
		
		selected = null;
		das = new ArrayList<DeliveryArea>();
		
		try {
			JSONArray array = new JSONArray(availableDAs);
			for (int i = 0; i < array.length(); i++) {
				DeliveryArea da;
				JSONObject obj;
				
				obj = new JSONObject(array.getString(i));
				da = new DeliveryArea(obj);
				das.add(da);
			}
			
			// Delegates are asked in registration order, and the first non-null choice wins. If no
			// delegate chooses, or the JSON cannot be parsed, null goes back to the core.
			for (CoreDelegate d : this.delegate) {
				if ((selected = d.chooseDeliveryAreaForShop(new Shop(new JSONObject(shop)), das)) != null) {
					break;
				}
			}
			
			return selected != null ? selected.getJson().toString() : null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@android.webkit.JavascriptInterface
	public String offerAlternativesForShopItem(String shopItem, String availableAlternatives) {
		List<ShopItem> alternatives;
		ShopItem item;
		ShopItem selectedItem;
		
		selectedItem = null;
		alternatives = new ArrayList<ShopItem>();
		
		try {
			JSONArray array = new JSONArray(availableAlternatives);
			for (int i = 0; i < array.length(); i++) {
				alternatives.add(new ShopItem(array.getJSONObject(i)));
			}

			item = new ShopItem(new JSONObject(shopItem));
			
			// The first delegate to return an alternative wins. If none does, or parsing fails,
			// null is returned.
			for (CoreDelegate d : this.delegate) {
				if ((selectedItem = d.offerAlternativesForShopItem(item, alternatives)) != null) {
					break;
				}
			}
			
			return selectedItem != null ? selectedItem.getJson().toString() : null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Initializes this shop instance and the associated core with a remote
	 * command stream.
	 * 
	 * @param shop
	 * @param deviceInformation
	 * @param replayState
	 */
	@Override
	public void initCore(Object shop, DeviceInformation deviceInformation, String replayState) {
		JSONObject devInfoJson;
		String refId;
		String method;
		String hashKey;
		
		this.initCorePending = true;
		
		devInfoJson = deviceInformation.getAsJson();
		
		refId = devInfoJson.optString("ref_id", "");
		// The configured referrer is appended with ";". Example: "abc" and "x" give "abc;x", while
		// an empty ref_id becomes just "x".
		if (this.additionalReferrer != null && this.additionalReferrer.length() > 0) {
			if (refId.length() > 0) {
				refId += (";" + this.additionalReferrer);
			} else {
				refId = this.additionalReferrer;
			}
		}
		
		try {
			devInfoJson.put("order_origin", this.origin);
			
			{ /* set payment methods */
				JSONArray sPM;
				
				sPM = new JSONArray();
				
				for (int method_ : CoreAdapter.SUPPORTED_PAYMENT_METHODS) {
					sPM.put(method_);
				}
				
				devInfoJson.put("supported_payment_methods", sPM);
			}
			
			devInfoJson.put("debug_mask", this.debugMask);
			devInfoJson.put("menues_supported", 1);
			
			if (refId != null && refId.length() > 0) {
				devInfoJson.put("ref_id", refId);
			}
		} catch (JSONException e) {
			Log.e(CoreAdapter.LOG_TAG, e.toString());
		}
		
		/* call shop core */
		hashKey = this.generateFunctionParameter(shop, "{}", "{}", devInfoJson);
		method = "initCore";
		
		this.postInitRestoreState = replayState;
		// This uses the same monitor as the synchronized CoreWebViewClient callbacks. The
		// page-finished check and the queuing of the call therefore cannot interleave with
		// onPageFinished.
		synchronized (webViewClient) {
			if (webViewClient.pageFinished) {
				invokeCore(method, hashKey);
			} else {
				// The call is queued as a "javascript:" URL and loaded once by onPageFinished. A
				// later initCore before that overwrites it.
				webViewClient.loadOnPageFinished = "javascript:" + method + "('" + hashKey + "');"; 
			}
		}
	}
	
	/**
	 * Requests all direct descendents of a shop object and returns it. If
	 * a JSON parse error occurs, or the computation is aborted, null is
	 * returned to indicate malformed item request.
	 * 
	 * @param shopItemJson - The JSON string sent to the core
	 * @return The ShopItem if a result has been returned
	 */
	private ShopItem getShopItems(final String shopItemJson) {
		JSONObject result;
		Object lock;
		
		final String hash = this.generateFunctionParameter(shopItemJson);
		
		lock = this.returnLocks.get(hash);
		// The lock is taken before the call is posted to the UI thread, and putReturnValue must
		// take the same lock before it can notify. So the notify cannot arrive before wait() has
		// released the lock, and no wake-up is lost.
		synchronized(lock) {
			try {
				this.context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						invokeCore("getShopItems", hash);
					}
				});
				lock.wait();
			} catch (InterruptedException e) {
				
			} catch (NullPointerException e) {
				this.killWebView();
			}
		}

		result = null;
		String returnVal = this.jsReturnValues.get(hash);
		if (returnVal != null) {
			try {
				result = new JSONObject(returnVal);
			} catch (JSONException e) {
				/* ignore this exception, as null does fine */
			}
		}
		
		return result != null ? new ShopItem(result) : null;
	}


	/**
	 * Returns all items as peers of a shop group. If the current group object
	 * is set to <code>null</code>, the shop item list is returned.
	 * 
	 * The method call is performed on the same thread as called.
	 * 
	 * @param currentGroup
	 */
	@Override
	public ShopItem getShopItems(ShopItem currentGroup) {

		String jsonRequest;
		
		jsonRequest = "";
		if (currentGroup != null) {
			// The request is a JS object literal with an unquoted key. Example: skey 12 gives
			// {skey:"12"}. An empty string requests the top level.
			jsonRequest = "{skey:" + JSONObject.quote(String.valueOf(currentGroup.getSkey())) + "}";
		}
		
		return this.getShopItems(jsonRequest);
	}
	
	/**
	 * Allows asynchronous invocation of the getShopItems(ShopItem) method
	 * to get all items of a shop group. The result is delegated to the
	 * given listener block.
	 * 
	 * @param currentGroup
	 */
	@Override
	public void getShopItems(final ShopItem currentGroup, final AsyncResult<ShopItem> result) {
		new AsyncTask<Void, Void, ShopItem>() {
			@Override
			protected ShopItem doInBackground(Void... params) {
				return getShopItems(currentGroup);
			}

			@Override
			protected void onPostExecute(ShopItem data) {
				// A null result is dropped, so the listener is not called when the request fails.
				if (result != null && data != null) {
					result.onResult(data);
				}
			}
			
		}.execute();
	}
	
	/**
	 * Returns all items as peers on the level where an item of the specified
	 * ID resides.
	 * @param cid - The ID of the item
	 */
	@Override
	public void getShopItemsByCid(final Integer cid, final AsyncResult<ShopItem> result) {
		new AsyncTask<Integer, Void, ShopItem>() {

			@Override
			protected ShopItem doInBackground(Integer... cids) {
				// Because parameters are joined without quoting, this one string becomes two array
				// elements in the core call: "[{},{cid:'5'}]" for cid 5.
				return getShopItems("{},{cid:'" + cids[0] + "'}");
			}

			@Override
			protected void onPostExecute(ShopItem shopItem) {
				// This is called even with a null result, so the result listener must not be null.
				result.onResult(shopItem);
			}
			
		}.execute(cid);
	}
	
	/**
	 * Starts adding a shop item to cart. This allows the core to ask
	 * for parameters and potential item alternatives.
	 * The result of this method is provided by didEndAddShopItemToCart
	 * with the associated cart item, which refers to the provided
	 * shop item.
	 * 
	 * Due to the method being a primarily asynchronous event trigger,
	 * and the remote core is designed to do the same, the whole operation
	 * is performed by the called thread and the control flow is returned
	 * immediately.
	 * 
	 * @param item
	 */
	@Override
	public void beginAddShopItemToCart(ShopItem item) {
		String params;
		final String hash;
		
		// Items are recorded by id so that didEndAddShopItemToCart and didFailAddShopItemToCart
		// can hand back this same instance. Alternatives are recorded too, because the core may
		// report one of them instead.
		this.itemMap.put(item.getId(), item);
		if (item.hasAlternatives()) {
			for (ShopItem alt : item.getAlternatives()) {
				this.itemMap.put(alt.getId(), alt);
			}
		}
		
		params = "{id:" + item.getId() + "}";
		
		hash = this.generateFunctionParameter(params, "");
		
		this.invokeCore("beginAddShopItemToCart", hash);
	}

	
	/**
	 * Completes the parameter negotiation triggered by beginAddShopItemToCart.
	 * 
	 * At the time the UI closes without completing selection (via back button),
	 * invoking this method will complete the add shop item to cart task with 
	 * -1 set as selectionId. This indicates that add shop item to cart should 
	 * fail.
	 * 
	 * This method can either be invoked by a main thread or the UI thread itself.
	 * It is not allowed to wait for another CoreAdapter's method to return in
	 * order to prevent dead locks.
	 * 
	 * @param selection
	 */
	@Override
	public int commitItemSelection(List<Selection> selection) {
		JSONStringer json;
		int selectionId;
		
		// The method always returns -1. The outcome arrives later through the core's delegate
		// callbacks.
		selectionId = -1;
		json = new JSONStringer();
		
		try {
			json.object().key("items").array();
			
			for (Selection s : selection) {
				json.object();
				
				json.key("id").value(s.getId());
				json.key("items").array();
				
				for (ShopItem i : s.getItems()) {
					json.object();
					
					json.key("id").value(i.getId());
					json.key("cur_count").value(s.getSelectionCount(i));
					
					json.endObject();
				}
				json.endArray().endObject();
			}
			json.endArray().endObject();
			
			String json_string = JsonDataObject.asJsonString(json);
			String hashKey = this.generateFunctionParameter(json_string);
			Log.d(CoreAdapter.LOG_TAG, json_string);
			this.invokeCore("commitItemSelection", hashKey);
		} catch (JSONException e) {
			Log.e(CoreAdapter.LOG_TAG, "Could not build item commit JSON: " + e.toString());
		}
		
		return selectionId;
	}
	
	/**
	 * Cancels either one of the 'addShopItemToCart' process or the
	 * 'editCartItem' process.
	 */
	@Override
	public void cancelEditCurrentCartItem() {
		this.invokeCore("cancelEditCurrentCartItem", null);
	}
	
	/**
	 * Removes an item from customers shopping basket.
	 *  
	 * @param item
	 */
	@Override
	public void removeItemFromCart(CartItem item) {
		String params;
		String hashKey;
		
		this.itemMap.put(item.getId(), item);
		
		params = "{id:" + item.getId() + "}";
		
		hashKey = this.generateFunctionParameter(params);
		this.invokeCore("removeItemFromCart", hashKey);
	}
	
	/**
	 * Request item selection to the core. This ensures that all interdependent
	 * dependency calculations are performed correctly.
	 * 
	 * @param item
	 * @return
	 */
	@Override
	public List<Selection> updateItemSelection(Selection item) {
		JSONStringer sel;
		JSONArray array;
		List<Selection> selection;
		
		selection = new ArrayList<Selection>();
		sel = new JSONStringer();
		
		try {
			
			sel.object();
			
			sel.key("id").value(item.getId());
			sel.key("items").array();
			
			for (ShopItem i : item.getItems()) {
				sel.object();
				
				sel.key("id").value(i.getId());
				sel.key("cur_count").value(item.getSelectionCount(i));
				
				sel.endObject();
			}
			
			sel.endArray();
			sel.endObject();
			
			String json_string = JsonDataObject.asJsonString(sel);
			final String hash = this.generateFunctionParameter(json_string);
			
			Log.d(CoreAdapter.LOG_TAG, json_string);
			
			Object lock = this.returnLocks.get(hash);
			synchronized (lock) {
				try {
					this.context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CoreAdapter.this.invokeCore("updateItemSelection", hash);
						}
					});
					lock.wait();
				} catch (InterruptedException e) {
					
				} catch (NullPointerException e) {
					this.killWebView();
					return null;
				}
			}
			
			String json = this.jsReturnValues.get(hash);
			if (json == null) {
				return null;
			}
			// The core must answer with a JSON array of selections. A null or malformed result
			// makes this method return null.
			array = new JSONArray(json);
			
			for (int i = 0; i < array.length(); i++) {
				selection.add(new Selection(array.getJSONObject(i)));
			}
			
			Log.d(CoreAdapter.LOG_TAG, json);

		} catch (JSONException e) {
			Log.e(CoreAdapter.LOG_TAG, "Could not interpret JSON format: " + e.toString());
			selection = null;
		}		
		
		return selection;
	}
	
	@Override
	public void setCartOptions(CartOptions options) {
		String hashKey;
		
		Log.e(CoreAdapter.LOG_TAG, options.toString());
		hashKey = this.generateFunctionParameter(options.toString());
		this.invokeCore("setCartOptions", hashKey);
	}
	
	@Override
	public void checkoutCart() {
		this.invokeCore("checkoutCart", null);
	}
	
	@Override
	public void setCheckoutOutcome(String outcomeDescription, boolean success) {
		String hashKey;
		String escapedDescription;
		
		escapedDescription = JSONObject.quote(String.valueOf(outcomeDescription));
		hashKey = this.generateFunctionParameter(escapedDescription, success ? 1 : 0);
		this.invokeCore("setCheckoutOutcome", hashKey);
	}
	
	/**
	 * Starts editing a CartItem. After an item selection interaction has been provided
	 * by the panel controller, it should commit its selection back to the calling
	 * shop core by 'commitItemSelection'.
	 * 
	 * @param item
	 */
	@Override
	public void beginEditCartItem(CartItem item) {
		String hashKey;
		String params;
		
		this.itemMap.put(item.getId(), item);
		
		params = "{id:" + item.getId() + "}";
		hashKey = this.generateFunctionParameter(params);
		
		this.invokeCore("beginEditCartItem", hashKey);
	}
	
	/**
	 * Returns the replayable state which can be stored by the user and replayed
	 * by the replayState-method.
	 */
	@Override
	public void getReplayableState(AsyncResult<String> result) {
		final String hashKey;
		
		hashKey = this.generateFunctionParameter("");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String data;
				Object lock;
				
				lock = returnLocks.get(hashKey);
				synchronized (lock) {
					try {
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								invokeCore("getReplayableState", hashKey);
							}
						});
						lock.wait();
					} catch (InterruptedException e) {
						
					} catch (NullPointerException e) {
						killWebView();
					}
				}
				
				data = jsReturnValues.get(hashKey);
				
				// An empty state from the core is reported as null.
				return (data != null && data.length() == 0) ? null : data; 
			}
			@Override
			protected void onPostExecute(String data) {
				if (result != null) {
					result.onResult(data);
				}
			}
		}.execute();
	}
	
	/**
	 * Replays a state on a newly-initialized shop core instance.
	 */
	@Override
	public void replayState(String replayState, AsyncResult<Boolean> result) {
		final String hashKey;
		
		hashKey = this.generateFunctionParameter(JSONObject.quote(String.valueOf(replayState)));
		
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				String data;
				Object lock;
				
				lock = returnLocks.get(hashKey);
				synchronized (lock) {
					try {
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								invokeCore("replayState", hashKey);
							}
						});
						lock.wait();
					} catch (InterruptedException e) {
						
					} catch (NullPointerException e) {
						killWebView();
					}
				}
				
				data = jsReturnValues.get(hashKey);
				
				// Anything other than "true", ignoring case, counts as false. This includes a null
				// result after teardown.
				return Boolean.parseBoolean(data); 
			}
			@Override
			protected void onPostExecute(Boolean data) {
				if (result != null) {
					result.onResult(data);
				}
			}
		}.execute();
	}
	
	@Override
	public void addCoreListener(CoreDelegate listener) {
		// A listener is registered only once, and delegates are notified in registration order.
		if (!this.delegate.contains(listener)) {
			this.delegate.add(listener);
		}
	}
	
	@Override
	public void removeCoreListener(CoreDelegate listener) {
		this.delegate.remove(listener);
		// Removing the last listener destroys the web view and finishes the activity.
		if (this.delegate.size() == 0) {
			this.killWebView();
		}
	}
	
	@Override
	public Cart getCoreCart() {
		return this.currentCart;
	}
	
	@Override
	public CartOptions getCoreCartOptions() {
		return this.currentCartOptions;
	}
	
	
	/* delegate methods as remote invocation from JS interface */
	/**
	 * Reports to the native core that shop initialization has finished successfully.
	 * After thise message has been delivered by the shop, its data can be accessed
	 * by the framework.
	 * 
	 * Might be also called asynchronously.
	 * 
	 * @param res A string constants map
	 * @param conf Any given shop configuration
	 * @param initData The shop's init data
	 */
	@android.webkit.JavascriptInterface
	public void didInitCore(String res, String conf, String initData) {
		JSONObject json_resources = null;
		JSONObject json_config = null;
		JSONObject json_initData = null;
		
		try {
			json_resources = new JSONObject(res);
			json_config = new JSONObject(conf);
			json_initData = new JSONObject(initData);
		} catch (JSONException e) {
			this.didFailInitCore(e.toString(), null);
			return;
		}
		
		Map<String, String> resources;
		resources = null;
		if (json_resources != null) {
			resources = new HashMap<String, String>();
			// Only keys listed by Shop.getAllResourceConstants are passed on. Any other keys sent
			// by the core are ignored.
			for (String key : Shop.getAllResourceConstants()) {
				if (json_resources.has(key)) {
					try {
						resources.put(key, json_resources.getString(key));
					} catch (JSONException e) {
						/* shouldn't happen */
					}
				}
			}
		}
		
		final Map<String, String> r_resources = resources;
		
		ShopConfig config = null;
		if (json_config != null) {
			config = new ShopConfig(json_config);
		}
		
		final ShopConfig r_config = config;

		Map<String, String> initDataMap = null;
		if (json_initData != null) {
			initDataMap = new HashMap<String, String>();
			try {
				JSONObject store;
				
				store = json_initData.getJSONObject("store");
				
				for (String init : Shop.getAllInitConstants()) {
					if (store.has(init)) {
						initDataMap.put(init, store.getString(init));
					}
				}
			} catch (JSONException e) {
				/* shouldn't happen */
			}
			
		}
		
		final Map<String, String> r_initDataMap = initDataMap;
		
		// Once this flag is cleared, later download failures are no longer reported as init
		// failures.
		this.initCorePending = false;
		
		this.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (CoreDelegate d : delegate) {
					d.didInitCore(r_resources, r_config, r_initDataMap);
				}
			}
		});
		
		// This is posted after the delegates' didInitCore, so the UI thread replays the saved
		// state only after every delegate has been notified.
		if (this.postInitRestoreState != null && this.postInitRestoreState.length() > 0) {
			this.context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CoreAdapter.this.replayState(CoreAdapter.this.postInitRestoreState, null);
					CoreAdapter.this.postInitRestoreState = null;
				}
			});
		}
	}
	
	/**
	 * Reports to the native core that shop initialization has finished with an error.
	 * An exception handler should deliver any error classification derived from the
	 * given error string.
	 * 
	 * This method might be called in JavaScript on another thread than the UI thread.
	 * 
	 * @param reason
	 * @param errorObject
	 */
	@android.webkit.JavascriptInterface
	public void didFailInitCore(final String reason, String errorObject) {
		if (errorObject != null) {
			Log.e(CoreAdapter.LOG_TAG, errorObject);
		}
		
		// Reasons may arrive on a non-UI thread, so the delegates are notified on the UI thread.
		this.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (CoreDelegate d : delegate) {
					d.didFailInitCore(reason);
				}
			}
		});
	}
	
	/**
	 * Reports to the core that a shop item has been successfully added to carts. 
	 * This delegate method returns the associated cart item which has been added.
	 * 
	 * @param shopItemJson
	 * @param cartItemJson
	 */
	@android.webkit.JavascriptInterface
	public void didEndAddShopItemToCart(String shopItemJson, String cartItemJson) {
		ShopItem shopItem;
		CartItem cartItem;
		String skey;
		
		skey = null;
		shopItem = null;
		cartItem = null;
		try {
			skey = new JSONObject(shopItemJson).getString("id");
			// The id in the core's JSON must match the key stored by beginAddShopItemToCart. If it
			// does not, no delegate is notified.
			shopItem = (ShopItem) this.itemMap.get(skey);
			cartItem = new CartItem(new JSONObject(cartItemJson));
		} catch (JSONException e) {
			/* error processing json data */
			Log.e(CoreAdapter.LOG_TAG, "didEndAddShopItemToCart: " + e.toString());
		}
				
		if (shopItem != null && cartItem != null) {
			final ShopItem s = shopItem;
			final CartItem c = cartItem;
			
			this.context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (CoreDelegate d : delegate) {
						d.didEndAddShopItemToCart(s, c);
					}
				}
			});
		}
	}
	
	/**
	 * Reports to the core that a shop item could not be added to cart.
	 * 
	 * @param shopItemJson - The shop item which could have been added to cart
	 * @param reason - The reason for a failure
	 */
	@android.webkit.JavascriptInterface
	public void didFailAddShopItemToCart(String shopItemJson, final String reason, String errorObject) {
		ShopItem shopItem;
		
		shopItem = null;
		try {
			String key;
			key = new JSONObject(shopItemJson).getString("id");
			shopItem = (ShopItem) this.itemMap.get(key);
		} catch (JSONException e) {
			Log.e(CoreAdapter.LOG_TAG, "Add shop item to cart did fail but could not get affected shop item: " + e.toString());
		} 
				
		if (shopItem != null) {
			final ShopItem i = shopItem;
			
			this.context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (CoreDelegate d : delegate) {
						d.didFailAddShopItemToCart(i, reason);
					}
				}
			});
		}
	}
	
	@android.webkit.JavascriptInterface
	public void didChangeCartOptions(String jsonCartOptions) {
		try {
			JSONObject options;
			
			options = new JSONObject(jsonCartOptions);
			this.currentCartOptions = new CartOptions(options);
			
			this.context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (CoreDelegate d : delegate) {
						d.didChangeCartOptions(CoreAdapter.this.currentCartOptions);
					}
				}
			});
		} catch (JSONException e) {
			
		}
		
		Log.e(CoreAdapter.LOG_TAG, jsonCartOptions);
	}
	
	/**
	 * Notifies the core that a certain cart has changed.
	 * 
	 * @param jsonCart
	 * @param jsonOrderValues
	 */
	@android.webkit.JavascriptInterface
	public void didChangeCart(String jsonCart, String jsonOrderValues) {
		JSONObject jCart;
		JSONArray jOrderValues;
		
		jCart = null;
		jOrderValues = null;
		
		try {
			jCart = new JSONObject(jsonCart);
			jOrderValues = new JSONArray(jsonOrderValues);
		} catch (JSONException e) {
			/* If an error occurs while reading json info, the cart change is dropped */
			Log.e(CoreAdapter.LOG_TAG, "Could not read changed cart: " + e.toString());
			return;
		}

		Cart cart;
		List<OrderValue> values;
		
		cart = new Cart(jCart);
		values = cart.getOrderValues();
		
		// The cart's own order values are replaced by the separately passed array. Entries that
		// fail to parse are skipped.
		values.clear();
		
		// add all additional order values
		for (int i = 0; i < jOrderValues.length(); i++) {
			try {
				values.add(new OrderValue(jOrderValues.getJSONObject(i)));
			} catch (JSONException e) {
				// continue here
				Log.e(CoreAdapter.LOG_TAG, "Could not add additional order value: " + e.toString());
			}
		}
		
		// The cart is stored before the UI thread is notified, so getCoreCart returns the new cart
		// from this point on.
		this.currentCart = cart;
		
		this.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (CoreDelegate d : delegate) {
					d.didChangeCart(CoreAdapter.this.currentCart);
				}
			}
		});
	}
	
	/**
	 * Passes the selections the core requires for a shop item to all delegates.
	 * 
	 * @param shopItemJson
	 * @param itemSelectionJson
	 * @param requirement
	 */
	@android.webkit.JavascriptInterface
	public void provideSelectionForShopItem(String shopItemJson, String itemSelectionJson, String requirement) {
		try {
			ShopItem item;
			final ShopItem sItem;
			final List<Selection> selection;
			final String s;
			
			item = new ShopItem(new JSONObject(shopItemJson));
			// A recorded instance is preferred over the freshly parsed copy, so delegates receive
			// the object they passed in.
			if (this.itemMap.containsKey(item.getId())) {
				item = (ShopItem) this.itemMap.get(item.getId());
			}
			
			selection = new ArrayList<Selection>();
			// The prompt is read only when a requirement is given. An object without "prompt"
			// fails, and the whole selection is then skipped.
			s = requirement != null && requirement.length() > 0 ? new JSONObject(requirement).getString("prompt") : null;
			
			JSONArray arr = new JSONArray(itemSelectionJson);
			for (int i = 0; i < arr.length(); i++) {
				selection.add(new Selection(arr.getJSONObject(i)));
			}
			sItem = item;
			this.context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (CoreDelegate d : delegate) {
						d.provideSelectionForShopItem(sItem, selection, s);
					}
				}
			});
		} catch (JSONException e) {
			Log.e(CoreAdapter.LOG_TAG, "Could not provide item selection caused by missing items: " + e.toString());
		} 
	}
	
	@android.webkit.JavascriptInterface
	public boolean shouldAddShopItemToCart(String shopItem, String cartItem, boolean selectionCompleted, boolean subsequentSelections) {
		boolean answer;
		
		answer = false;
		
		try {
			ShopItem sItem;
			CartItem cItem;
			
			sItem = new ShopItem(new JSONObject(shopItem));
			if (this.itemMap.containsKey(sItem.getId())) {
				sItem = (ShopItem) this.itemMap.get(sItem.getId());
			}
			
			cItem = null;
			// The core may send the text "null" instead of a missing cart item. Both cases leave
			// cItem as null.
			if (cartItem != null && !cartItem.equalsIgnoreCase("null")) {
				cItem = new CartItem(new JSONObject(cartItem));
			}
			
			// Delegates are called on the bridge thread, not the UI thread. The first one to
			// answer true wins, and false is returned if none does or the JSON cannot be parsed.
			for (CoreDelegate d : this.delegate) {
				answer = d.shouldAddShopItemToCart(sItem, cItem, selectionCompleted, subsequentSelections);
				if (answer) {
					break;
				}
			}
			
		} catch (JSONException e) {
			Log.e(CoreAdapter.LOG_TAG, e.toString());
		} 
		
		return answer;
	}

	@android.webkit.JavascriptInterface
	public boolean shouldProcessCheckout() {
		boolean answer = false;
		
		// The first delegate to answer true allows the checkout. With no delegates the answer is
		// false.
		for (CoreDelegate d : this.delegate) {
			answer = d.shouldProcessCheckout();
			
			if (answer) {
				break;
			}
		}
		
		return answer;
	}
	
	@android.webkit.JavascriptInterface
	public void didFailCheckout(final String errorString, String errorObject) {
		
		this.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (CoreDelegate d : delegate) {
					d.didFailCheckout(errorString);
				}
			}
		});
	}
	
	@android.webkit.JavascriptInterface
	public void log(String description, String errorDescription) {
		Log.e(CoreAdapter.LOG_TAG, description + ": " + errorDescription);
	}
	
	/**
	 * @param state
	 * @param dictionaryJson
	 */
	@android.webkit.JavascriptInterface
	public void didUpdateCheckoutState(final String state, String dictionaryJson) {
		Map<String, String> details;
		JSONObject json;
		
		Log.i(CoreAdapter.LOG_TAG, state + ": " + dictionaryJson);
		
		try {
			json = new JSONObject(dictionaryJson);
			
			details = new HashMap<String, String>();
			
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String k;
				k = keys.next();
				// Values are kept as strings, with nested objects and arrays in their JSON text
				// form.
				details.put(k, json.optString(k));
			}
		
			final Map<String, String> m = details;
			
			this.context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (CoreDelegate d : delegate) {
						d.didUpdateCheckoutState(state, m);
					}
				}
			});
		} catch (JSONException e) {
			Log.e(CoreAdapter.LOG_TAG, "Could not update checkout state: " + e.toString());
		}
	}
	
	private class CoreWebViewClient extends WebViewClient {
		private String loadOnPageFinished;
		private boolean pageFinished;
		
		CoreWebViewClient() {
			this.loadOnPageFinished = null;
			this.pageFinished = false;
		}
		
		@Override
		public synchronized void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A reload resets the flag, so initCore defers its call again until the new page has
			// loaded the core script.
			this.pageFinished = false;
			
			super.onPageStarted(view, url, favicon);
		}

		@Override
	    public synchronized void onPageFinished(WebView view, String url) {
			this.pageFinished = true;
			
	        super.onPageFinished(view, url);
	        
	        if (this.loadOnPageFinished != null && this.loadOnPageFinished.length() > 0) {
	        	// The queued call runs once and is then cleared, so later page loads do not repeat
	        	// it.
	        	CoreAdapter.this.webView.loadUrl(this.loadOnPageFinished);
	        	this.loadOnPageFinished = null;
	        }
		}
	}
	
    private class CoreWebChromeClient extends WebChromeClient {
    	 @Override
         public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    		Log.e(CoreAdapter.LOG_TAG, consoleMessage.toString());
    	 	// Returning false lets the default console handling continue after logging.
    	 	return false;
         }
    }
}
