package de.alrivel.stubs.server;

import de.alrivel.stubs.server.Accounts.Account;
import de.alrivel.stubs.server.Json.Obj;

/**
 * Replacement server (test code): the favourites of the session's account, kept in its
 * list that user/ also answers: user/favorite/add?store_id=N, user/favorite/remove?store_id=N and
 * user/favorite/list ({favorites:[{store_id, preference}]}). Failures in the app's shape.
 */
public final class FavoriteApi {

	private final Accounts accounts;
	private final StubData data;

	public FavoriteApi(Accounts accounts, StubData data) {
		this.accounts = accounts;
		this.data = data;
	}

	public void register(Router r) {
		String api = StubServer.API_HOSTS;
		r.get(api, "/api/2/user/favorite/add", this::add);
		r.get(api, "/api/2/user/favorite/remove", this::remove);
		r.get(api, "/api/2/user/favorite/list", this::list);
	}

	/** The position of the store in the account's favourites, or -1. */
	private static int indexOf(Account a, int storeId) {
		for (int i = 0; i < a.favorites.size(); i++) {
			if (((Obj) a.favorites.get(i)).integer("store_id") == storeId) return i;
		}
		return -1;
	}

	private static int storeId(Request req) {
		try {
			return Integer.parseInt(req.query("store_id", "").trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	Reply add(Request req) {
		Account a = accounts.of(req);
		if (a == null) return Reply.error(401, 401, "Bitte loggen Sie sich ein.");
		int id = storeId(req);
		if (!data.shops.containsKey(id)) return Reply.notFound("store " + req.query("store_id"));
		synchronized (a) {
			if (indexOf(a, id) < 0) a.favorites.add(Json.obj("store_id", id, "preference", 0));
		}
		return Reply.json(Json.obj("success", 1));
	}

	Reply remove(Request req) {
		Account a = accounts.of(req);
		if (a == null) return Reply.error(401, 401, "Bitte loggen Sie sich ein.");
		synchronized (a) {
			int i = indexOf(a, storeId(req));
			if (i < 0) return Reply.error(404, 404, "Dieser Lieferdienst ist nicht unter Ihren Favoriten.");
			a.favorites.remove(i);
		}
		return Reply.json(Json.obj("success", 1));
	}

	Reply list(Request req) {
		Account a = accounts.of(req);
		if (a == null) return Reply.error(401, 401, "Bitte loggen Sie sich ein.");
		synchronized (a) {
			return Reply.json(Json.obj("success", 1, "favorites", Json.copy(a.favorites)));
		}
	}
}
