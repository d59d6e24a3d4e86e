package de.alrivel.stubs.server;

import de.alrivel.stubs.server.Accounts.Account;
import de.alrivel.stubs.server.Json.Obj;

import java.util.Map;

/**
 * Replacement server (test code): the account endpoints on {@link Accounts}: user/create,
 * user/auth (checks the app's password hash, opens a session by cookie), user/ (the session's
 * account), user/reset_password; and the help pages on order.example that the app shows in a web
 * view (the terms page of the registration among them). Failures in the app's shape ({@link Reply#error}).
 */
public final class AccountApi {

	/** The help pages by the last segment of their path (StartHelpInfoMenuFragment.InfoSectionItem): title, text. */
	private static final Map<String, String[]> HELP = Map.of(
			"introduction", new String[] { "So funktioniert's", "Lieferdienst suchen, Speisen wählen, bestellen: fertig." },
			"livetracking-android", new String[] { "Livetracking", "Verfolgen Sie Ihre Lieferung live auf der Karte." },
			"faq", new String[] { "Häufige Fragen", "Antworten auf die häufigsten Fragen zu Bestellung, Zahlung und Konto." },
			"nutzungsbedingungen", new String[] { "Nutzungsbedingungen",
					"Mit der Registrierung akzeptieren Sie diese Nutzungsbedingungen. Ihre Daten werden nur zur Abwicklung Ihrer Bestellungen verwendet." },
			"online-zahlung", new String[] { "Online-Zahlung", "Bezahlen Sie bequem online bei allen Lieferdiensten mit diesem Zeichen." });

	private final Accounts accounts;

	public AccountApi(Accounts accounts) {
		this.accounts = accounts;
	}

	public void register(Router r) {
		String api = StubServer.API_HOSTS;
		r.post(api, "/api/2/user/create", this::create);
		r.post(api, "/api/2/user/auth", this::auth);
		r.get(api, "/api/2/user", this::user);
		r.get(api, "/api/2/user/reset_password", this::resetPassword);
		r.get("order.example", "/mobile/info/*", this::helpPage);
	}

	/** POST user/create, data={username, password, agb, newsletter, email}; codes as RegisterFragment reads them. */
	Reply create(Request req) {
		Obj d = Json.parseObj(req.form("data") == null ? "{}" : req.form("data"));
		String username = d.str("username", "").trim(), email = d.str("email", "").trim(), password = d.str("password", "");
		if (username.isEmpty()) return Reply.error(400, 100, "Bitte geben Sie einen Benutzernamen an.");
		if (accounts.byName(username) != null) return Reply.error(409, 101, "Der Benutzername " + username + " ist bereits vergeben.");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.error(400, 202, "Die E-Mail-Adresse ist ungültig.");
		if (accounts.byEmail(email) != null) return Reply.error(409, 201, "Zu dieser E-Mail-Adresse gibt es schon ein Konto.");
		if (password.length() < 6) return Reply.error(400, 304, "Das Passwort muss mindestens 6 Zeichen lang sein.");
		if (d.integer("agb") != 1) return Reply.error(400, 500, "Bitte akzeptieren Sie die AGB.");
		Account a = accounts.create(username, email, password, d.integer("newsletter") == 1);
		if (a == null) return Reply.error(409, 101, "Der Benutzername " + username + " ist bereits vergeben.");
		return Reply.json(Json.obj("success", 1, "id", a.id));
	}

	/** POST user/auth, username and hash (Base64 of the password's MD5): opens a session (for api and shop-service). */
	Reply auth(Request req) {
		Account a = accounts.byName(req.form.getOrDefault("username", ""));
		if (a == null || !a.hash.equals(req.form("hash"))) return Reply.error(403, 403, "Benutzername oder Passwort ist falsch.");
		return Reply.json(Json.obj("success", 1, "id", a.id)).header("Set-Cookie", Accounts.COOKIE + "=" + accounts.open(a) + "; Path=/; Domain=example");
	}

	/** GET user/: the account of the session. */
	Reply user(Request req) {
		Account a = accounts.of(req);
		if (a == null) return Reply.error(401, 401, "Bitte loggen Sie sich ein.");
		return Reply.json(a.json());
	}

	/** GET user/reset_password?email=: the mail with the reset link goes to an account's address only. */
	Reply resetPassword(Request req) {
		Account a = accounts.byEmail(req.query("email", ""));
		if (a == null) return Reply.error(404, 404, "Zu dieser E-Mail-Adresse gibt es kein Konto.");
		return Reply.json(Json.obj("success", 1, "email", a.email()));
	}

	/** GET order.example/mobile/info/<page>: a help page. */
	Reply helpPage(Request req) {
		String[] page = HELP.get(req.param(0));
		if (page == null) return Reply.notFound("Hilfeseite " + req.param(0));
		return Reply.html("<html><head><meta charset=\"utf-8\"><title>" + page[0] + "</title></head><body><h2>" + page[0] + "</h2><p>"
				+ page[1] + "</p></body></html>");
	}
}
