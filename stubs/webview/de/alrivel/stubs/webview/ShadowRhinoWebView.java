package de.alrivel.stubs.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in (test code): Robolectric's WebView runs no JavaScript, so this shadow of
 * android.webkit.WebView runs a page's scripts with Rhino. Registered for all tests in
 * src/test/resources/robolectric.properties. A page (loadDataWithBaseURL, loadUrl of a
 * file:///android_asset/ page, or of an http(s) page, which is fetched; {@link #submitForm} sends
 * the page's form as its submit button would) gets a fresh global scope with the addJavascriptInterface objects
 * (only their @JavascriptInterface methods, as in WebView), then its &lt;script&gt; elements run in
 * order (src resolved against the base URL; file:///android_asset/ reads the app's assets). The
 * WebViewClient's onPageStarted/onLoadResource/onPageFinished (none after destroy) and the callbacks of
 * evaluateJavascript arrive on the main looper; script errors go to the WebChromeClient as console
 * messages. All JavaScript runs on one JS thread per view, so bridge methods may block waiting for
 * the UI thread.
 */
@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {

	private static final Pattern SCRIPT = Pattern.compile("<script([^>]*)>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern FORM = Pattern.compile("<form([^>]*)>(.*?)</form>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern INPUT = Pattern.compile("<input([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern SRC = Pattern.compile("src\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

	@RealObject
	private WebView realView;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Map<String, Object> interfaces = new LinkedHashMap<>();
	private final ExecutorService jsThread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "WebView JS");
		t.setDaemon(true);
		return t;
	});
	private volatile ScriptableObject scope;
	private volatile String pageUrl = "about:blank", pageHtml = "";

	@Implementation
	@Override
	protected void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
		interfaces.put(name, object);
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		loadPage(baseUrl != null ? baseUrl : "about:blank", () -> data);
	}

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		super.loadUrl(url, additionalHttpHeaders);
		if (url.startsWith("javascript:")) {
			run(url.substring("javascript:".length()), null);
		} else if (url.startsWith("http:") || url.startsWith("https:")) {
			loadPage(url, () -> fetch(url, null));
		} else {
			String html = url.startsWith("file:") ? read(url) : "";
			loadPage(url, () -> html);
		}
	}

	/** The text of the page shown last (for tests). */
	public String getPageHtml() {
		return pageHtml;
	}

	/**
	 * Submits the first form of the page shown, as a tap on its submit button would: its inputs'
	 * values, with fields over them, go to its action (GET or POST); the answer is the next page.
	 */
	public void submitForm(Map<String, String> fields) {
		Matcher form = FORM.matcher(pageHtml);
		if (!form.find()) throw new IllegalStateException("no form on " + pageUrl);
		Map<String, String> values = new LinkedHashMap<>();
		Matcher input = INPUT.matcher(form.group(2));
		while (input.find()) {
			String name = attribute(input.group(1), "name");
			if (name != null) values.put(name, attribute(input.group(1), "value") != null ? attribute(input.group(1), "value") : "");
		}
		values.putAll(fields);
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet()) {
			query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		String action = URI.create(pageUrl).resolve(attribute(form.group(1), "action") != null ? attribute(form.group(1), "action") : "").toString();
		boolean post = "post".equalsIgnoreCase(attribute(form.group(1), "method"));
		String target = post ? action : action.replaceAll("\\?.*$", "") + "?" + query;
		loadPage(target, () -> fetch(target, post ? query.toString() : null));
	}

	private static String attribute(String tag, String name) {
		Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	/** The body of an http(s) page (a form POST when form is given), read on the JS thread. */
	private String fetch(String url, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		String agent = realView.getSettings().getUserAgentString();
		if (agent != null) c.setRequestProperty("User-Agent", agent);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
		super.evaluateJavascript(script, resultCallback);
		run(script, resultCallback);
	}

	@Implementation
	@Override
	protected void destroy() {
		super.destroy();
		jsThread.shutdownNow();
	}

	private void loadPage(String url, Callable<String> content) {
		final WebViewClient client = getWebViewClient();
		jsThread.execute(() -> {
			main.post(() -> {
				if (client != null && !wasDestroyCalled()) client.onPageStarted(realView, url, null);
			});
			String html;
			try {
				html = content.call();
			} catch (Exception e) {
				System.err.println("WebView: cannot load " + url + ": " + e);
				html = "";
			}
			pageUrl = url;
			pageHtml = html;
			main.post(() -> {
				if (client != null && !wasDestroyCalled()) client.onLoadResource(realView, url);
			});
			Context cx = enter();
			try {
				ScriptableObject page = cx.initStandardObjects();
				for (Map.Entry<String, Object> e : interfaces.entrySet()) {
					ScriptableObject.putProperty(page, e.getKey(), bridge(page, e.getValue()));
				}
				scope = page;
				Matcher m = SCRIPT.matcher(html);
				while (m.find()) {
					Matcher src = SRC.matcher(m.group(1));
					if (src.find()) {
						String file = URI.create(url).resolve(src.group(1)).toString();
						eval(cx, read(file), file);
					} else {
						eval(cx, m.group(2), url);
					}
				}
			} finally {
				Context.exit();
			}
			main.post(() -> {
				if (client != null && !wasDestroyCalled()) client.onPageFinished(realView, url);
			});
		});
	}

	private void run(String script, ValueCallback<String> callback) {
		jsThread.execute(() -> {
			Context cx = enter();
			try {
				if (scope == null) scope = cx.initStandardObjects();
				Object result = eval(cx, script, "javascript");
				if (callback != null) {
					Object json = result == null ? null : NativeJSON.stringify(cx, scope, result, null, null);
					String value = json instanceof String ? (String) json : "null";
					main.post(() -> callback.onReceiveValue(value));
				}
			} finally {
				Context.exit();
			}
		});
	}

	private static Context enter() {
		Context cx = Context.enter();
		cx.setLanguageVersion(Context.VERSION_ES6);
		cx.setOptimizationLevel(-1);
		return cx;
	}

	/** Runs a script; an uncaught error becomes an error console message, as in a WebView. */
	private Object eval(Context cx, String source, String name) {
		try {
			return cx.evaluateString(scope, source, name, 1, null);
		} catch (RhinoException e) {
			System.err.println("WebView JS: " + e.details() + " (" + name + ":" + e.lineNumber() + ")\n" + e.getScriptStackTrace());
			final WebChromeClient chrome = getWebChromeClient();
			final ConsoleMessage message = new ConsoleMessage("Uncaught " + e.details(), name, e.lineNumber(), ConsoleMessage.MessageLevel.ERROR);
			main.post(() -> {
				if (chrome != null) chrome.onConsoleMessage(message);
			});
			return null;
		}
	}

	/** The text behind a file: URL; file:///android_asset/... comes from the app's assets. */
	private String read(String url) {
		String path = URI.create(url).getPath();
		try (InputStream in = path.startsWith("/android_asset/")
				? realView.getContext().getAssets().open(path.substring("/android_asset/".length()))
				: Files.newInputStream(Paths.get(path))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.err.println("WebView: cannot load " + url + ": " + e);
			return "";
		}
	}

	/** A JS object with one function per @JavascriptInterface method of the object. */
	private static Scriptable bridge(ScriptableObject page, Object target) {
		NativeObject object = new NativeObject();
		object.setParentScope(page);
		object.setPrototype(ScriptableObject.getObjectPrototype(page));
		Map<String, List<Method>> methods = new LinkedHashMap<>();
		for (Method m : target.getClass().getMethods()) {
			if (m.isAnnotationPresent(JavascriptInterface.class)) {
				methods.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m);
			}
		}
		for (Map.Entry<String, List<Method>> e : methods.entrySet()) {
			object.put(e.getKey(), object, new JavaMethod(target, e.getValue()));
		}
		return object;
	}

	/** Calls the Java method (the overload with as many parameters as arguments) on the JS thread. */
	private static final class JavaMethod extends BaseFunction {
		private final Object target;
		private final List<Method> overloads;

		JavaMethod(Object target, List<Method> overloads) {
			this.target = target;
			this.overloads = overloads;
		}

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			Method method = overloads.get(0);
			for (Method m : overloads) {
				if (m.getParameterCount() == args.length) method = m;
			}
			Class<?>[] types = method.getParameterTypes();
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				values[i] = toJava(i < args.length ? args[i] : Undefined.instance, types[i]);
			}
			Object result;
			try {
				method.setAccessible(true);
				result = method.invoke(target, values);
			} catch (InvocationTargetException e) {
				e.getCause().printStackTrace();
				throw new WrappedException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new WrappedException(e);
			}
			if (method.getReturnType() == void.class) return Undefined.instance;
			return result == null || result instanceof String || result instanceof Boolean || result instanceof Number ? result
					: Context.javaToJS(result, scope);
		}

		private static Object toJava(Object value, Class<?> type) {
			if (type == String.class) return value == null || value == Undefined.instance ? null : Context.toString(value);
			if (type == boolean.class || type == Boolean.class) return Context.toBoolean(value);
			if (type == int.class || type == Integer.class) return (int) Context.toNumber(value);
			if (type == long.class || type == Long.class) return (long) Context.toNumber(value);
			if (type == double.class || type == Double.class) return Context.toNumber(value);
			return Context.jsToJava(value, type);
		}
	}
}
