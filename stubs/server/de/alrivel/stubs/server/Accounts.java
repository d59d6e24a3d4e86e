package de.alrivel.stubs.server;

import de.alrivel.stubs.server.Json.Arr;
import de.alrivel.stubs.server.Json.Obj;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Replacement server (test code): the accounts, kept in memory for the whole run, and their
 * sessions (cookie {@link #COOKIE}, opened by user/auth). The endpoints of each area (addresses,
 * favourites, ratings, vouchers, settings, avatar) find the caller's account with
 * {@link #of(Request)} and keep their data in its lists; {@link Account#json()} is the body of
 * user/. Synchronize on the account when changing its lists.
 */
public final class Accounts {

	public static final String COOKIE = "session";

	/** One account; the lists hold the JSON objects that user/ answers. */
	public final class Account {
		public final int id;
		public final String username;
		/** Base64 of the password's MD5, without padding ({@link #hash}). */
		public final String hash;
		/** email, newsletter, discount_newsletter, reminder_rating, rating_message_notification. */
		public final Obj settings;
		public final Arr addresses = new Arr(), favorites = new Arr(), vouchers = new Arr(),
				discounts = new Arr();
		/** used_image_uri: the avatar's path on shop-service.example, or null. */
		public final Obj socialConnectData = Json.obj("used_image_uri", null);

		Account(int id, String username, String hash, String email, boolean newsletter) {
			this.id = id;
			this.username = username;
			this.hash = hash;
			this.settings = Json.obj("email", email, "newsletter", newsletter ? 1 : 0, "discount_newsletter", 0, "reminder_rating", 1,
					"rating_message_notification", 1);
		}

		public String email() {
			return settings.str("email");
		}

		/** The body of user/. */
		public synchronized Obj json() {
			return Json.copy(Json.obj("success", 1, "id", id, "username", username, "betatester", 0, "settings", settings,
					"addresses", addresses, "social_connect_data", socialConnectData, "ratings", ratingsOf.apply(this), "favorites", favorites,
					"vouchers", vouchers, "discounts", discounts));
		}
	}

	/** The ratings that user/ answers for an account (RatingApi sets it: the account's orders). */
	public Function<Account, Arr> ratingsOf = a -> new Arr();
	private final Map<String, Account> byName = new LinkedHashMap<>();
	private final Map<String, Account> sessions = new HashMap<>();

	/** The app's password hash (Profile.generatePasswordHash): Base64 of the MD5, no padding. */
	public static String hash(String password) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().withoutPadding().encodeToString(md5);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new account; null when the name is taken. */
	public synchronized Account create(String username, String email, String password, boolean newsletter) {
		String key = username.toLowerCase(Locale.ROOT);
		if (byName.containsKey(key)) return null;
		Account a = new Account(byName.size() + 1, username, hash(password), email, newsletter);
		byName.put(key, a);
		return a;
	}

	public synchronized Account byName(String username) {
		return byName.get(username.toLowerCase(Locale.ROOT));
	}

	public synchronized Account byEmail(String email) {
		for (Account a : byName.values()) {
			if (a.email().equalsIgnoreCase(email.trim())) return a;
		}
		return null;
	}

	/** Opens a session for the account and returns its cookie value. */
	public synchronized String open(Account account) {
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, account);
		return id;
	}

	/** The account of the request's session cookie, or null. */
	public synchronized Account of(Request req) {
		String id = req.cookie(COOKIE);
		return id == null ? null : sessions.get(id);
	}
}
