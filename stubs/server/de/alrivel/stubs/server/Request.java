package de.alrivel.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Replacement server (test code): one incoming request, read once from the exchange. The path is
 * normalised (runs of "/" collapsed, so the app's "api/2//storelist/..." matches "/api/2/storelist/...");
 * query and form parameters are decoded; {@link #params} holds what the route's "*" and "**" matched.
 */
public final class Request {
	public final String method;
	/** Host header without port, lower case. */
	public final String host;
	public final String path;
	public final boolean secure;
	public final Map<String, String> query;
	/**
	 * Fields of a form-encoded POST body; empty otherwise. The charset is Content-Type's, else UTF-8
	 * when the bytes are valid UTF-8, else ISO-8859-1 (what the app's UrlEncodedFormEntity sends
	 * without naming it).
	 */
	public final Map<String, String> form;
	public final byte[] body;
	public final HttpExchange exchange;
	/** Segments matched by the route's wildcards, in order ("**" gives the rest of the path). */
	public final List<String> params = new ArrayList<>();

	Request(HttpExchange ex, boolean secure) throws IOException {
		this.exchange = ex;
		this.secure = secure;
		this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
		String h = ex.getRequestHeaders().getFirst("Host");
		h = h == null ? "" : h.toLowerCase(Locale.ROOT);
		this.host = h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
		this.path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
		this.query = decode(ex.getRequestURI().getRawQuery(), null);
		this.body = ex.getRequestBody().readAllBytes();
		String type = header("Content-Type");
		if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
			Charset cs = null;
			int i = type.toLowerCase(Locale.ROOT).indexOf("charset=");
			if (i >= 0) cs = Charset.forName(type.substring(i + 8).replace("\"", "").split(";")[0].trim());
			this.form = decode(new String(body, StandardCharsets.ISO_8859_1), cs);
		} else {
			this.form = new LinkedHashMap<>();
		}
	}

	/** Decodes "a=1&b=2" (percent escapes in the charset; null: UTF-8 if valid, else ISO-8859-1); a key without "=" maps to "". */
	static Map<String, String> decode(String raw, Charset cs) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return map;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(decodeValue(k, cs), decodeValue(v, cs));
		}
		return map;
	}

	private static String decodeValue(String encoded, Charset cs) {
		if (cs != null) return URLDecoder.decode(encoded, cs);
		byte[] bytes = URLDecoder.decode(encoded, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	public String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	/** Query parameter, or null. */
	public String query(String name) {
		return query.get(name);
	}

	public String query(String name, String def) {
		String v = query.get(name);
		return v == null ? def : v;
	}

	/** Form field, or null. */
	public String form(String name) {
		return form.get(name);
	}

	/** Wildcard match i of the route. */
	public String param(int i) {
		return params.get(i);
	}

	/** Value of a request cookie, or null. */
	public String cookie(String name) {
		for (String line : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String c : line.split(";")) {
				int eq = c.indexOf('=');
				if (eq > 0 && c.substring(0, eq).trim().equals(name)) return c.substring(eq + 1).trim();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		String q = exchange.getRequestURI().getRawQuery();
		return method + " " + (secure ? "https://" : "http://") + host + path + (q == null ? "" : "?" + q);
	}
}
