package de.alrivel.stubs.server;

import de.alrivel.stubs.server.Accounts.Account;
import de.alrivel.stubs.server.Json.Obj;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replacement server (test code): the delivery addresses of the session's account,
 * kept in {@link Account#addresses} (user/ answers them too): user/address/add, /modify, /remove
 * and /list. An address must name a delivery area of the data with its zip code; the server gives
 * each new address its id. Failures in the app's shape ({@link Reply#error}).
 */
public final class AddressApi {

	private final Accounts accounts;
	private final StubData data;
	private final AtomicInteger nextId = new AtomicInteger(1);

	public AddressApi(Accounts accounts, StubData data) {
		this.accounts = accounts;
		this.data = data;
	}

	public void register(Router r) {
		String api = StubServer.API_HOSTS;
		r.post(api, "/api/2/user/address/add", req -> save(req, true));
		r.post(api, "/api/2/user/address/modify", req -> save(req, false));
		r.post(api, "/api/2/user/address/remove", this::remove);
		r.get(api, "/api/2/user/address/list", this::list);
	}

	private static int indexOf(Account a, int addressId) {
		for (int i = 0; i < a.addresses.size(); i++) {
			if (((Obj) a.addresses.get(i)).integer("address_id", -1) == addressId) return i;
		}
		return -1;
	}

	/** POST add or modify, data = the address JSON (address_id -1 when new, delivery_area_id as a string). */
	Reply save(Request req, boolean add) {
		Account a = accounts.of(req);
		if (a == null) return Reply.error(401, 401, "Bitte loggen Sie sich ein.");
		Obj d = Json.parseObj(req.form("data") == null ? "{}" : req.form("data"));
		Obj area = data.areas.get(d.integer("delivery_area_id", -1));
		if (area == null || !area.str("zipcode").equals(d.str("zipcode"))) {
			return Reply.error(400, 410, "Die Postleitzahl " + d.str("zipcode", "") + " gehört nicht zum gewählten Liefergebiet.");
		}
		d.put("delivery_area_id", area.integer("id"));
		synchronized (a) {
			int i = indexOf(a, d.integer("address_id", -1));
			if (add) {
				d.put("address_id", nextId.getAndIncrement());
				a.addresses.add(d);
			} else if (i < 0) {
				return Reply.error(404, 404, "Diese Adresse gibt es nicht.");
			} else {
				a.addresses.set(i, d);
			}
		}
		return Reply.json(Json.obj("success", 1, "address_id", d.integer("address_id")));
	}

	/** POST remove, address_id. */
	Reply remove(Request req) {
		Account a = accounts.of(req);
		if (a == null) return Reply.error(401, 401, "Bitte loggen Sie sich ein.");
		synchronized (a) {
			int i = indexOf(a, Json.obj().with("id", req.form("address_id")).integer("id", -1));
			if (i < 0) return Reply.error(404, 404, "Diese Adresse gibt es nicht.");
			a.addresses.remove(i);
		}
		return Reply.json(Json.obj("success", 1));
	}

	/** GET list: the account's addresses. */
	Reply list(Request req) {
		Account a = accounts.of(req);
		if (a == null) return Reply.error(401, 401, "Bitte loggen Sie sich ein.");
		synchronized (a) {
			return Reply.json(Json.obj("success", 1, "addresses", Json.copy(a.addresses)));
		}
	}
}
