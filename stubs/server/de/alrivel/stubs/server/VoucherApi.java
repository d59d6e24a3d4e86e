package de.alrivel.stubs.server;

import de.alrivel.stubs.server.Accounts.Account;
import de.alrivel.stubs.server.Json.Arr;
import de.alrivel.stubs.server.Json.Obj;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Replacement server (test code): the vouchers of an account, kept in its vouchers list
 * ({@link Accounts}). voucher/add redeems a code of the data's "vouchers" once per account;
 * voucher/list lists the account's vouchers, for a store_id those valid there. The caller's account
 * is that of the session cookie, which the api and shop-service hosts share.
 */
public final class VoucherApi {

	private final StubData data;
	private final Accounts accounts;

	public VoucherApi(StubData data, Accounts accounts) {
		this.data = data;
		this.accounts = accounts;
	}

	public void register(Router r) {
		r.get(StubServer.API_HOSTS, "/api/2/voucher/list", this::list);
		r.post(StubServer.API_HOSTS, "/api/2/voucher/add", this::add);
	}

	/** GET voucher/list[?store_id=N]: {voucher: [{label, desc, code, instance, remaining_value, original_value, valid_until}]}. */
	Reply list(Request req) {
		Account a = accounts.of(req);
		if (a == null) return Reply.error(401, 401, "Bitte loggen Sie sich ein.");
		String store = req.query("store_id");
		Arr list = new Arr();
		synchronized (a) {
			for (Obj v : a.vouchers.objs()) {
				if (store == null || !v.containsKey("store") || v.str("store").equals(store)) list.add(Json.copy(v));
			}
		}
		return Reply.json(Json.obj("success", 1, "voucher", list));
	}

	/** POST voucher/add, voucher=<CODE> (and store=<id> for a payment method's activation): the code becomes the account's voucher. */
	Reply add(Request req) {
		Account a = accounts.of(req);
		if (a == null) return Reply.error(401, 401, "Bitte loggen Sie sich ein.");
		String code = req.form.getOrDefault("voucher", "").trim().toUpperCase(Locale.ROOT);
		Obj t = data.root.obj("vouchers").obj(code);
		if (t.isEmpty()) return Reply.error(404, 404, "Der Gutschein-Code " + code + " ist ungültig.");
		if (req.form("store") != null && t.containsKey("store") && !t.str("store").equals(req.form("store"))) {
			return Reply.error(409, 409, "Dieser Gutschein gilt nicht für diesen Lieferdienst.");
		}
		synchronized (a) {
			for (Obj v : a.vouchers.objs()) {
				if (v.str("code").equals(code)) return Reply.error(409, 409, "Sie haben diesen Gutschein bereits eingelöst.");
			}
			Obj v = Json.obj("label", t.str("label"), "desc", t.str("desc", ""), "code", code, "instance", a.vouchers.size() + 1,
					"remaining_value", t.integer("value"), "original_value", t.integer("value"),
					"valid_until", StubData.now().plusDays(t.integer("days", 30)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
			if (t.containsKey("store")) v.put("store", t.integer("store"));
			a.vouchers.add(v);
			return Reply.json(Json.obj("success", 1, "voucher", Json.copy(v)));
		}
	}
}
