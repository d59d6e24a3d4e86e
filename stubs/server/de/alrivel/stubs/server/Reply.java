package de.alrivel.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Replacement server (test code): what a handler answers, status, content type, body and extra headers. */
public final class Reply {
	public final int status;
	public final String type;
	public final byte[] body;
	public final Map<String, String> headers = new LinkedHashMap<>();

	public Reply(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	public static Reply json(Object value) {
		return json(200, value);
	}

	public static Reply json(int status, Object value) {
		return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	public static Reply bytes(String type, byte[] body) {
		return new Reply(200, type, body);
	}

	public static Reply html(String html) {
		return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** The app's error shape: {"success":0,"error":{"code","description"}}, on one line with success first. */
	public static Reply error(int status, int code, String description) {
		return json(status, Json.obj("success", 0, "error", Json.obj("code", code, "description", description)));
	}

	public static Reply notFound(String what) {
		return error(404, 404, "Nicht gefunden: " + what);
	}

	/** Adds a response header (e.g. Set-Cookie) and returns this. */
	public Reply header(String name, String value) {
		headers.put(name, value);
		return this;
	}
}
