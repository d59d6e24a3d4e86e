package de.alrivel.stubs.server;

import de.alrivel.stubs.server.Accounts.Account;
import de.alrivel.stubs.server.Json.Arr;
import de.alrivel.stubs.server.Json.Obj;
import de.alrivel.stubs.server.Orders.Order;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Replacement server (test code): sending an order. order/submit (form field data = the
 * order JSON of the shop core, src/main/assets/shop.android.1.js) checks the order against the
 * shop's data (active, delivery area of the address, menu prices, minimum order, payment method,
 * totals, opening hours) and keeps it in {@link Orders}; it answers did and sdid, a payment page
 * (begin_url, end_url_regex) for a method marked web_auth, or preorder_required while the shop is
 * closed. Also the payment pages on order.example and the order survey on m.survey.example.
 */
public final class OrderApi {

	private static final String PAYMENT_URL = "https://order.example/payment/";

	private final StubData data;
	private final Accounts accounts;
	private final Orders orders;
	/** The survey answers: the form fields sent, with the time. */
	public final List<Obj> surveys = Collections.synchronizedList(new ArrayList<>());

	public OrderApi(StubData data, Accounts accounts, Orders orders) {
		this.data = data;
		this.accounts = accounts;
		this.orders = orders;
	}

	public void register(Router r) {
		r.post(StubServer.API_HOSTS, "/api/2/order/submit", this::submit);
		r.get("order.example", "/payment/*", this::paymentPage);
		r.post("order.example", "/payment/*/paid", this::pay);
		r.get("m.survey.example", "/info/app_survey", this::surveyPage);
		r.post("m.survey.example", "/info/app_survey/submit", this::surveySubmit);
	}

	private static Reply refuse(String description) {
		return Reply.error(422, 422, description);
	}

	/** POST order/submit, data={store_id, delivery_area_id, items, tip, total, payment_method, address, note, vouchers, preorder}. */
	Reply submit(Request req) {
		Obj d;
		try {
			d = Json.parseObj(req.form("data"));
		} catch (RuntimeException e) {
			return Reply.error(400, 400, "Die Bestellung ist unvollständig.");
		}
		Obj shop = data.shops.get(d.integer("store_id", -1)), ad = d.obj("address");
		if (shop == null || !StubData.isActive(shop)) return refuse("Dieser Lieferdienst nimmt zurzeit keine Bestellungen an.");
		String name = shop.str("name");
		if (ad.str("street", "").isEmpty()) return refuse("Bitte wählen Sie eine Lieferadresse.");
		Obj area = null;
		for (Obj a : data.areasOf(shop)) {
			if (a.str("zipcode").equals(ad.str("zipcode")) && (area == null || a.integer("id") == ad.integer("delivery_area_id"))) area = a;
		}
		if (area == null) {
			return refuse("Die Adresse " + ad.str("zipcode") + " " + ad.str("city", "") + " liegt nicht im Liefergebiet von " + name + ".");
		}
		Obj terms = StubData.delivery(shop, area.integer("id"));
		Arr items = new Arr();
		int sum = 0, deposit = 0;
		for (Obj it : d.arr("items").objs()) {
			Obj line = line(data.menuOf(shop), it);
			if (line == null) return refuse("Die Speisekarte hat sich geändert. Bitte stellen Sie Ihre Bestellung neu zusammen.");
			items.add(line);
			sum += line.integer("count") * line.integer("price");
			deposit += line.integer("count") * line.integer("deposit");
		}
		if (items.isEmpty()) return refuse("Ihr Warenkorb ist leer.");
		if (sum < terms.integer("min_order")) return refuse("Der Mindestbestellwert von " + StubData.euro(terms.integer("min_order")) + " ist nicht erreicht.");
		String pm = d.str("payment_method", "");
		Obj method = data.root.obj("payment_methods").obj(pm);
		if (!shop.arr("payments").strs().contains(pm)) return refuse("Diese Zahlungsart bietet " + name + " nicht an.");
		Account byAddress = accounts.byName(ad.str("username", ""));
		if (byAddress != null && !byAddress.hash.equals(ad.str("hash"))) byAddress = null;
		Account account = byAddress != null ? byAddress : accounts.of(req);
		if (method.bool("requires_valid_user") && account == null) return refuse("Für diese Zahlungsart melden Sie sich bitte an.");

		// the order values as the core computes them: the deal is for logged-in users (their address carries the account)
		int delivery = terms.integer("free_delivery") > 0 && sum >= terms.integer("free_delivery") ? 0 : terms.integer("delivery_cost");
		int fee = method.integer("fee"), discount = byAddress != null ? -(int) Math.round(sum * shop.integer("discount") / 100.0) : 0;
		List<Obj> used = new ArrayList<>();
		int vouchers = 0;
		if (account != null) {
			synchronized (account) {
				for (Obj v : account.vouchers.objs()) {
					if (d.arr("vouchers").strs().contains(v.str("code"))) {
						used.add(v);
						vouchers += v.integer("remaining_value");
					}
				}
			}
		}
		int voucher = -Math.min(vouchers, sum + delivery + deposit + fee + discount), tip = Math.max(0, d.integer("tip"));
		int total = sum + delivery + deposit + fee + discount + voucher + tip;
		if (total != d.integer("total")) return refuse("Der Bestellwert hat sich geändert (" + StubData.euro(total) + "). Bitte prüfen Sie Ihren Warenkorb.");

		ZonedDateTime now = StubData.now();
		long received = now.toEpochSecond(), minutes = Long.parseLong(shop.str("delivery_time", "30-45").replaceAll(".*-", "")), due;
		if (StubData.isOpen(shop, now)) {
			due = received + minutes * 60;
		} else {
			long opens = nextOpening(shop, now);
			if (opens < 0 || shop.bool("preorder_disabled")) return refuse(name + " hat geschlossen und nimmt keine Vorbestellungen an.");
			if (d.integer("preorder") != 1) return preorderRequired(shop, now);
			due = opens + minutes * 60;
		}
		if (voucher < 0) {
			synchronized (account) {
				int rest = -voucher;
				for (Obj v : used) {
					int take = Math.min(rest, v.integer("remaining_value"));
					v.put("remaining_value", v.integer("remaining_value") - take);
					rest -= take;
				}
			}
		}
		Obj kept = Json.obj("items", items, "item_sum", sum, "delivery_cost", delivery, "deposit", deposit, "fee", fee, "discount", discount,
				"voucher", voucher, "tip", tip, "total", total, "payment_method", Integer.parseInt(pm), "address", ad, "note", d.str("note", ""),
				"preorder", d.integer("preorder") == 1 ? 1 : 0);
		String token = method.bool("web_auth") ? UUID.randomUUID().toString().replace("-", "") : null;
		Order o = orders.add(account, shop.integer("id"), area.integer("id"), kept, received, due, token);
		Obj answer = Json.obj("success", 1, "did", o.did, "sdid", o.sdid());
		if (token != null) answer.with("begin_url", PAYMENT_URL + token).with("end_url_regex", "^https://order\\.example/payment/" + token + "/paid$");
		return Reply.json(answer);
	}

	/** The order line of an item the app sent, priced from the menu; null when it does not fit the menu. */
	private static Obj line(Arr menu, Obj it) {
		Obj art = find(menu, it.integer("article_id", -1));
		if (art == null || art.containsKey("skey")) return null;
		Obj variant = null, alt = null;
		if (it.get("variant_id") != null && (variant = byId(art.arr("variants"), it.integer("variant_id"))) == null) return null;
		if (it.get("alternative_id") != null && (alt = byId(art.arr("alternatives"), it.integer("alternative_id"))) == null) return null;
		int price = alt != null ? alt.integer("price") : variant != null ? variant.integer("price") : art.integer("price");
		Arr options = new Arr();
		for (Obj op : it.arr("options").objs()) {
			Obj item = null;
			for (Obj s : (variant != null ? variant : art).arr("selections").objs()) {
				if (item == null) item = byId(s.arr("items"), op.integer("id"));
			}
			if (item == null || op.integer("count") < 1 || op.integer("count") > item.integer("max_count", 1)) return null;
			price += op.integer("count") * item.integer("price");
			options.add(Json.obj("id", item.integer("id"), "name", item.str("name"), "count", op.integer("count"), "price", item.integer("price")));
		}
		if (price != it.integer("price")) return null;
		return Json.obj("article_id", art.integer("id"), "name", it.str("name"), "count", Math.max(1, it.integer("count")), "price", price,
				"deposit", art.integer("deposit"), "options", options);
	}

	private static Obj byId(Arr list, int id) {
		for (Obj o : list.objs()) {
			if (o.integer("id") == id) return o;
		}
		return null;
	}

	/** The group or article with the id anywhere in the menu. */
	private static Obj find(Arr items, int id) {
		for (Obj o : items.objs()) {
			Obj found = o.integer("id") == id ? o : find(o.arr("items"), id);
			if (found != null) return found;
		}
		return null;
	}

	/** Epoch seconds of the shop's next opening within a week, or -1. */
	private static long nextOpening(Obj shop, ZonedDateTime now) {
		for (int day = 0; day < 8; day++) {
			ZonedDateTime midnight = now.toLocalDate().plusDays(day).atStartOfDay(now.getZone());
			for (int[] r : StubData.ranges(StubData.effectiveHours(shop, midnight.toLocalDate()))) {
				long start = midnight.toEpochSecond() + r[0];
				if (start > now.toEpochSecond()) return start;
			}
		}
		return -1;
	}

	/** The answer for a closed shop: today's hours, and the ranges of today and tomorrow in seconds from today's midnight. */
	private static Reply preorderRequired(Obj shop, ZonedDateTime now) {
		Arr hours = new Arr(), ranges = new Arr();
		for (int day = 0; day < 2; day++) {
			for (int[] r : StubData.ranges(StubData.effectiveHours(shop, now.toLocalDate().plusDays(day)))) {
				ranges.add(Json.arr(r[0] + day * 86400, r[1] + day * 86400));
			}
		}
		for (String h : StubData.effectiveHours(shop, now.toLocalDate()).split(",")) {
			if (!h.isBlank()) hours.add(h.trim());
		}
		return Reply.json(Json.obj("success", 0, "preorder_required", 1, "openinghours", hours, "openinghours_ranges", ranges,
				"error", Json.obj("code", 409, "description", shop.str("name") + " hat gerade geschlossen. Sie können für später vorbestellen.")));
	}

	/** GET order.example/payment/<token>: the payment page of an order waiting for it. */
	Reply paymentPage(Request req) {
		Order o = orders.awaitingPayment(req.param(0));
		if (o == null) return page("Zahlung", "<p>Diese Zahlung ist nicht (mehr) offen.</p>");
		return page("Zahlung", "<p>Bestellung " + o.did + ": " + StubData.euro(o.data.integer("total")) + "</p><form method=\"post\" action=\"/payment/"
				+ req.param(0) + "/paid\"><input type=\"submit\" value=\"Jetzt bezahlen\"></form>");
	}

	/** POST order.example/payment/<token>/paid: the order is paid and received. */
	Reply pay(Request req) {
		Order o = orders.paid(req.param(0));
		return page("Zahlung", o == null ? "<p>Diese Zahlung ist nicht (mehr) offen.</p>" : "<p>Vielen Dank, Bestellung " + o.did + " ist bezahlt.</p>");
	}

	/** GET m.survey.example/info/app_survey?survey_id=&device_id=&origin=&order_did=: the survey of a shop's survey id. */
	Reply surveyPage(Request req) {
		String id = req.query("survey_id", "");
		boolean known = false;
		for (Obj s : data.shops.values()) known |= s.str("survey_id", "").equals(id);
		if (!known) return Reply.notFound("Umfrage " + id);
		return page("Umfrage", "<form method=\"post\" action=\"/info/app_survey/submit\"><input type=\"hidden\" name=\"survey_id\" value=\"" + id
				+ "\"><input type=\"hidden\" name=\"order_did\" value=\"" + req.query("order_did", "") + "\"><input type=\"hidden\" name=\"device_id\" value=\""
				+ req.query("device_id", "") + "\"><p>Wie zufrieden sind Sie mit der App? (1-5)</p><input type=\"text\" name=\"stars\" value=\"\">"
				+ "<input type=\"submit\" value=\"Absenden\"></form>");
	}

	/** POST m.survey.example/info/app_survey/submit: keeps the answer. */
	Reply surveySubmit(Request req) {
		Obj answer = new Obj();
		answer.putAll(req.form);
		surveys.add(answer.with("time", StubData.now().toEpochSecond()));
		return page("Umfrage", "<p>Vielen Dank für Ihre Teilnahme!</p>");
	}

	private static Reply page(String title, String body) {
		return Reply.html("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>");
	}
}
