package de.alrivel.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replacement server (test code, JDK only): stands in for the app's servers. It serves http on
 * port 80 and https on port 443 for every host in stubs/hosts (the app reaches it through
 * -Djdk.net.hosts.file=stubs/hosts), dispatching on the Host header and the path through a
 * {@link Router}; each area of endpoints is a class with a register(Router) method
 * ({@link StoreApi} for the searches and store lists). Answers are computed from
 * stubs/server/data.json ({@link StubData}) and from state kept in memory.
 *
 * <p>Run it alone: {@code java -cp target/test-classes de.alrivel.stubs.server.StubServer}
 * (from the project directory, as root for ports 80/443). Tests call {@link #ensureStarted()}.
 * System properties: stubs.keystore (default target/stubs/server.jks, password changeit; without
 * it only http runs), stubs.http.port (80), stubs.https.port (443), stubs.bind (127.0.0.1),
 * stubs.data (path of the data file), stubs.verbose (log each request; on when run alone).
 */
public final class StubServer {

	/** The hosts whose /api/2/ and /0_hash/ paths are the app's API. */
	public static final String API_HOSTS = "api.example shop-service.example";

	private static StubServer running;

	public final StubData data;
	public final Router router = new Router();
	/** Accounts and sessions, shared by the endpoints that need the caller's account. */
	public final Accounts accounts = new Accounts();
	/** Profile settings and avatars on the accounts. */
	public final ProfileApi profiles = new ProfileApi(accounts);
	/** The orders that order/submit took, for the ratings and tracking endpoints. */
	public final Orders orders = new Orders();
	/** order/submit, the payment pages and the survey. */
	public final OrderApi orderApi;
	/** Delivery tracking of the orders. */
	public final TrackingApi tracking;
	/** The contact form's feedback and the shop suggestions. */
	public final FormApi forms = new FormApi();
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService pool;
	private final boolean verbose = Boolean.getBoolean("stubs.verbose");

	public StubServer(StubData data) {
		this.data = data;
		new StoreApi(data).register(router);
		new AccountApi(accounts).register(router);
		profiles.register(router);
		new AddressApi(accounts, data).register(router);
		(orderApi = new OrderApi(data, accounts, orders)).register(router);
		new VoucherApi(data, accounts).register(router);
		new FavoriteApi(accounts, data).register(router);
		(tracking = new TrackingApi(data, orders)).register(router);
		new RatingApi(data, accounts, orders, tracking).register(router);
		forms.register(router);
		router.get("*", "/__stubs/crashreports", req -> Reply.json(Json.obj("success", 1, "reports", data.crashReports)));
	}

	/** Binds http (and https when the key store exists; port -1 skips one) on the address. */
	public void start(String bind, int httpPort, int httpsPort, String keystore) throws IOException {
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		try {
			if (httpPort >= 0) {
				http = HttpServer.create(new InetSocketAddress(bind, httpPort), 50);
				http.createContext("/", ex -> handle(ex, false));
				http.setExecutor(pool);
				http.start();
			}
			if (httpsPort >= 0 && new File(keystore).isFile()) {
				https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
				https.createContext("/", ex -> handle(ex, true));
				https.setExecutor(pool);
				https.start();
			} else if (httpsPort >= 0) {
				System.err.println("StubServer: no key store at " + keystore + " (mvn -o generate-test-resources makes it): https is off");
			}
		} catch (IOException | RuntimeException e) {
			stop();
			throw e;
		}
	}

	public void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		if (pool != null) pool.shutdownNow();
		http = null;
		https = null;
	}

	private static SSLContext sslContext(String keystore) throws IOException {
		try (InputStream in = new FileInputStream(keystore)) {
			char[] pw = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(in, pw);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("key store " + keystore + ": " + e, e);
		}
	}

	private void handle(HttpExchange ex, boolean secure) throws IOException {
		Reply reply;
		Request req = null;
		try {
			req = new Request(ex, secure);
			reply = router.dispatch(req);
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.error(500, 500, "Serverfehler: " + e);
		}
		if (verbose) System.err.println("StubServer: " + req + " -> " + reply.status + " (" + reply.body.length + " B)");
		ex.getResponseHeaders().set("Content-Type", reply.type);
		for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
		boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
		ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!head) out.write(reply.body);
		}
	}

	/**
	 * Starts the server once per JVM with the system properties' settings and returns it. If a
	 * port is taken, by another stub server too, it fails with an IllegalStateException saying so.
	 */
	public static synchronized StubServer ensureStarted() {
		if (running != null) return running;
		int httpPort = Integer.getInteger("stubs.http.port", 80);
		try {
			StubServer s = new StubServer(StubData.load());
			s.start(System.getProperty("stubs.bind", "127.0.0.1"), httpPort, Integer.getInteger("stubs.https.port", 443),
					System.getProperty("stubs.keystore", "target/stubs/server.jks"));
			running = s;
			return s;
		} catch (BindException e) {
			throw new IllegalStateException("StubServer: port " + httpPort + " is taken by something else", e);
		} catch (IOException e) {
			throw new IllegalStateException("StubServer could not start: " + e, e);
		}
	}

	/** The server started by {@link #ensureStarted()} in this class loader, or null. */
	public static StubServer running() {
		return running;
	}

	public static void main(String[] args) throws IOException {
		if (System.getProperty("stubs.verbose") == null) System.setProperty("stubs.verbose", "true");
		StubServer s = new StubServer(StubData.load());
		String bind = System.getProperty("stubs.bind", "127.0.0.1");
		int httpPort = Integer.getInteger("stubs.http.port", 80), httpsPort = Integer.getInteger("stubs.https.port", 443);
		String keystore = System.getProperty("stubs.keystore", "target/stubs/server.jks");
		s.start(bind, httpPort, httpsPort, keystore);
		System.err.println("StubServer: http " + bind + ":" + httpPort + (s.https != null ? ", https " + bind + ":" + httpsPort : "")
				+ "; " + s.data.shops.size() + " shops, " + s.data.areas.size() + " areas. Ctrl-C stops it.");
		// main returns; the servers' dispatcher threads (not daemons) keep the JVM running
	}
}
