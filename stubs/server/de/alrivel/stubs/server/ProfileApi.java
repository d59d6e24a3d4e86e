package de.alrivel.stubs.server;

import de.alrivel.stubs.server.Accounts.Account;
import de.alrivel.stubs.server.Json.Obj;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Replacement server (test code): the profile endpoints on {@link Accounts}:
 * user/settings (one flag a post), user/index, and the avatar upload as the app chains it:
 * user/upload/begin (a signature for the session's account), the upload host's upload_json.cgi
 * (multipart upload of the picture, then the form action cropimage that crops it and keeps it under
 * a path), user/upload/finish on shop-service.example (makes the kept picture the account's
 * used_image_uri) and the picture itself at http://shop-service.example/avatar/.... The upload
 * host gets no session cookie: each step names its upload by the signature the step before gave.
 */
public final class ProfileApi {

	static final String UPLOAD_HOST = "avatar.shop-service.example";
	private static final List<String> FLAGS = List.of("newsletter", "discount_newsletter", "reminder_rating", "rating_message_notification");
	private static final Pattern CROP = Pattern.compile("(\\d+)x(\\d+)\\+(\\d+)\\+(\\d+)");

	/** One avatar upload on its way: its account, and the picture once it is sent. */
	private static final class Upload {
		final Account account;
		BufferedImage image;
		String path;

		Upload(Account account) {
			this.account = account;
		}
	}

	private final Accounts accounts;
	/** Uploads by the signature of their next step (begin, crop, finish). */
	private final Map<String, Upload> uploads = new HashMap<>();
	/** Kept pictures (PNG) by their path on shop-service.example. */
	private final Map<String, byte[]> pictures = new HashMap<>();

	public ProfileApi(Accounts accounts) {
		this.accounts = accounts;
	}

	public void register(Router r) {
		String api = StubServer.API_HOSTS;
		r.post(api, "/api/2/user/settings", this::settings);
		r.get(api, "/api/2/user/index", this::index);
		r.get(api, "/api/2/user/upload/begin", this::begin);
		r.post(UPLOAD_HOST, "/cgi-bin/upload_json.cgi", this::uploadJson);
		r.get(api, "/api/2/user/upload/finish", this::finish);
		r.get("shop-service.example", "/avatar/**", this::picture);
	}

	/** Keeps a picture as the account's avatar and returns its path. */
	public synchronized String keepAvatar(Account account, byte[] png) {
		String path = "/avatar/" + account.id + "/" + UUID.randomUUID() + ".png";
		pictures.put(path, png);
		synchronized (account) {
			account.socialConnectData.put("used_image_uri", path);
		}
		return path;
	}

	private synchronized String sign(Upload upload) {
		String sig = UUID.randomUUID().toString().replace("-", "");
		uploads.put(sig, upload);
		return sig;
	}

	private synchronized Upload take(String sig) {
		return sig == null ? null : uploads.remove(sig);
	}

	/** POST user/settings, data={flag: 0|1} for one of the account's mail flags. */
	Reply settings(Request req) {
		Account a = accounts.of(req);
		if (a == null) return Reply.error(401, 401, "Bitte loggen Sie sich ein.");
		Obj d = Json.parseObj(req.form("data") == null ? "{}" : req.form("data"));
		if (d.isEmpty() || !FLAGS.containsAll(d.keySet())) return Reply.error(400, 400, "Unbekannte Einstellung: " + d.keySet());
		synchronized (a) {
			for (String flag : d.keySet()) a.settings.put(flag, d.integer(flag) == 1 ? 1 : 0);
		}
		return Reply.json(Json.obj("success", 1, "settings", a.json().get("settings")));
	}

	/** GET user/index: the session's account, with social_connect_data.used_image_uri. */
	Reply index(Request req) {
		Account a = accounts.of(req);
		if (a == null) return Reply.error(401, 401, "Bitte loggen Sie sich ein.");
		return Reply.json(a.json());
	}

	/** GET user/upload/begin?type=avatar: the upload's URL and parameters for the upload host. */
	Reply begin(Request req) {
		Account a = accounts.of(req);
		if (a == null) return Reply.error(401, 401, "Bitte loggen Sie sich ein.");
		if (!"avatar".equals(req.query("type"))) return Reply.error(400, 400, "Unbekannter Upload-Typ.");
		return Reply.json(Json.obj("success", 1, "data", Json.obj("upload_url", "https://" + UPLOAD_HOST + "/cgi-bin/upload_json.cgi",
				"upload_params", Json.obj("action", "upload", "signature", sign(new Upload(a))))));
	}

	/** POST upload_json.cgi: multipart action=upload with the picture, or form action=cropimage with cropdata WxH+X+Y. */
	Reply uploadJson(Request req) throws IOException {
		Map<String, byte[]> parts = multipart(req);
		Map<String, String> form = req.form;
		if (parts != null) {
			form = new HashMap<>();
			for (Map.Entry<String, byte[]> p : parts.entrySet()) form.put(p.getKey(), new String(p.getValue(), StandardCharsets.ISO_8859_1));
		}
		Upload u = take(form.get("signature"));
		if (u == null) return Reply.error(403, 403, "Die Signatur ist ungültig.");
		if ("upload".equals(form.get("action")) && parts != null && parts.containsKey("filename")) {
			u.image = ImageIO.read(new ByteArrayInputStream(parts.get("filename")));
			if (u.image == null) return Reply.error(400, 400, "Die Datei ist kein Bild.");
			return Reply.json(Json.obj("success", 1, "data", Json.obj("signature", sign(u), "width", u.image.getWidth(), "height", u.image.getHeight())));
		}
		Matcher m = CROP.matcher(form.getOrDefault("cropdata", ""));
		if (!"cropimage".equals(form.get("action")) || u.image == null || !m.matches()) return Reply.error(400, 400, "Unbekannte Aktion.");
		int w = Integer.parseInt(m.group(1)), h = Integer.parseInt(m.group(2)), x = Integer.parseInt(m.group(3)), y = Integer.parseInt(m.group(4));
		if (w < 1 || h < 1 || x + w > u.image.getWidth() || y + h > u.image.getHeight()) {
			return Reply.error(400, 400, "Der Ausschnitt liegt nicht im Bild.");
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(u.image.getSubimage(x, y, w, h), "png", png);
		u.path = "/avatar/" + u.account.id + "/" + UUID.randomUUID() + ".png";
		synchronized (this) {
			pictures.put(u.path, png.toByteArray());
		}
		return Reply.json(Json.obj("success", 1, "data", Json.obj("path", u.path, "pathsig", sign(u))));
	}

	/** GET user/upload/finish?type=avatar&sig=<pathsig>&path=<path>: the cropped picture becomes the avatar. */
	Reply finish(Request req) {
		Upload u = take(req.query("sig"));
		if (u == null || !u.path.equals(req.query("path"))) return Reply.error(403, 403, "Die Signatur ist ungültig.");
		synchronized (u.account) {
			u.account.socialConnectData.put("used_image_uri", u.path);
		}
		return Reply.json(Json.obj("success", 1, "pizza_de", Json.obj("success", "1", "path", u.path)));
	}

	/** GET http://shop-service.example/avatar/...: a kept picture. */
	synchronized Reply picture(Request req) {
		byte[] png = pictures.get(req.path);
		return png == null ? Reply.notFound(req.path) : Reply.bytes("image/png", png);
	}

	/** The parts of a multipart/form-data body by name, or null for another body. */
	private static Map<String, byte[]> multipart(Request req) {
		String type = req.header("Content-Type");
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
		if (type == null || !type.startsWith("multipart/form-data") || !b.find()) return null;
		String body = new String(req.body, StandardCharsets.ISO_8859_1), delimiter = "--" + b.group(1);
		Map<String, byte[]> parts = new HashMap<>();
		for (String part : body.split(Pattern.quote("\r\n" + delimiter))) {
			if (part.startsWith(delimiter)) part = part.substring(delimiter.length());
			int end = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
			if (name.find()) parts.put(name.group(1), part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}
}
