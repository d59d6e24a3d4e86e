package de.alrivel.stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replacement server (test code): a small router. A route is a method ("GET", "POST" or "*"), a
 * space-separated host list (or "*"), and a path pattern whose segments are literal, "*" (one
 * segment) or a final "**" (the rest, possibly empty). Routes are tried in the order added.
 * Example: {@code router.get(API, "/api/2/storelist/*", api::storelist)}.
 */
public final class Router {

	/** One endpoint. */
	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	private static final class Route {
		final String method;
		final List<String> hosts;
		final String[] pattern;
		final Handler handler;

		Route(String method, String hosts, String pattern, Handler handler) {
			this.method = method;
			this.hosts = Arrays.asList(hosts.split("\\s+"));
			this.pattern = split(pattern);
			this.handler = handler;
		}
	}

	private final List<Route> routes = new ArrayList<>();

	public Router add(String method, String hosts, String pattern, Handler handler) {
		routes.add(new Route(method, hosts, pattern, handler));
		return this;
	}

	public Router get(String hosts, String pattern, Handler handler) {
		return add("GET", hosts, pattern, handler);
	}

	public Router post(String hosts, String pattern, Handler handler) {
		return add("POST", hosts, pattern, handler);
	}

	/** GET or POST (the app posts when a request has a payload). */
	public Router any(String hosts, String pattern, Handler handler) {
		return add("*", hosts, pattern, handler);
	}

	/** The handler's reply for the first matching route, or a 404 reply. */
	public Reply dispatch(Request req) throws Exception {
		String[] path = split(req.path);
		for (Route r : routes) {
			if (!r.method.equals("*") && !r.method.equals(req.method)) continue;
			if (!r.hosts.contains("*") && !r.hosts.contains(req.host)) continue;
			List<String> params = match(r.pattern, path);
			if (params == null) continue;
			req.params.clear();
			req.params.addAll(params);
			return r.handler.handle(req);
		}
		return Reply.notFound(req.method + " " + req.host + req.path);
	}

	private static List<String> match(String[] pattern, String[] path) {
		List<String> params = new ArrayList<>();
		for (int i = 0; i < pattern.length; i++) {
			if (pattern[i].equals("**")) {
				params.add(String.join("/", Arrays.copyOfRange(path, Math.min(i, path.length), path.length)));
				return params;
			}
			if (i >= path.length) return null;
			if (pattern[i].equals("*")) params.add(decode(path[i]));
			else if (!pattern[i].equals(path[i])) return null;
		}
		return pattern.length == path.length ? params : null;
	}

	private static String decode(String segment) {
		return java.net.URLDecoder.decode(segment.replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
	}

	private static String[] split(String path) {
		String p = path.replaceAll("^/+|/+$", "");
		return p.isEmpty() ? new String[0] : p.split("/+");
	}
}
