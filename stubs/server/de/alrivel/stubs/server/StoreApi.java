package de.alrivel.stubs.server;

import de.alrivel.stubs.server.Json.Arr;
import de.alrivel.stubs.server.Json.Obj;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Replacement server (test code): the endpoints of searching and store lists, one
 * handler method each, computed from {@link StubData}: zip and position search, store lists,
 * shop index and details, shop data and images under 0_hash, deals, recommendations, and the
 * crash collector. {@link #register} names the routes.
 */
public final class StoreApi {

	/** Minimum radius of a position search, in metres. */
	static final double MIN_GEO_RADIUS = 500;

	private final StubData data;

	public StoreApi(StubData data) {
		this.data = data;
	}

	public void register(Router r) {
		String api = StubServer.API_HOSTS;
		r.get(api, "/api/2/zipsearch", this::zipsearch);
		r.get(api, "/api/2/storelist/schain", this::storelistByChain);
		r.get(api, "/api/2/storelist/*", this::storelist);
		r.get(api, "/api/2/shop/index", this::shopIndex);
		r.get(api, "/api/2/details/store", this::storeDetails);
		r.get(api, "/api/2/deals_overview", this::dealsOverview);
		r.get(api, "/api/2/recommendations", this::recommendations);
		r.any(api, "/api/2/crashcollector", this::crashcollector);
		r.get(api, "/0_hash/*/**", this::hash);
		r.get("images.example shop.example", "/**", this::picture);
	}

	private static long servertime() {
		return System.currentTimeMillis() / 1000;
	}

	private static int intParam(Request req, String name, int def) {
		try {
			return Integer.parseInt(req.query(name, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** zipsearch?zip=<digits> (prefix), ?geo=<lat>,<lon>,<metres> (degrees, or microdegrees), ?store_id=N. */
	Reply zipsearch(Request req) {
		List<Obj> found = new ArrayList<>();
		Arr out = new Arr();
		if (req.query("zip") != null) {
			found = data.areasByZipPrefix(req.query("zip").replaceAll("\\D", ""));
		} else if (req.query("geo") != null) {
			String[] p = req.query("geo").split(",");
			if (p.length < 2) return Reply.error(400, 400, "geo=<lat>,<lon>,<radius>");
			double lat = Double.parseDouble(p[0].trim()), lon = Double.parseDouble(p[1].trim());
			if (Math.abs(lat) > 90 || Math.abs(lon) > 180) { // microdegrees, as the interface's Javadoc says
				lat /= 1e6;
				lon /= 1e6;
			}
			double radius = p.length > 2 ? Double.parseDouble(p[2].trim()) : 0;
			found = data.areasNear(lat, lon, Math.max(MIN_GEO_RADIUS, radius));
		} else if (req.query("store_id") != null) {
			Obj shop = data.shops.get(intParam(req, "store_id", -1));
			if (shop == null) return Reply.notFound("store " + req.query("store_id"));
			for (Obj a : data.areasOf(shop)) out.add(data.shopAreaJson(shop, a));
			return Reply.json(Json.obj("success", 1, "delivery_areas", out));
		}
		for (Obj a : found) out.add(data.areaJson(a));
		return Reply.json(Json.obj("success", 1, "delivery_areas", out));
	}

	/** The body of a store list: stores (with the terms of the first listed area each delivers to), categories, recommendations. */
	private Obj storeList(List<Obj> shops, List<Obj> areas) {
		ZonedDateTime now = StubData.now();
		Arr stores = new Arr();
		for (Obj s : shops) {
			Integer areaId = null;
			for (Obj a : areas) {
				if (StubData.delivery(s, a.integer("id")) != null) {
					areaId = a.integer("id");
					break;
				}
			}
			stores.add(data.storeJson(s, areaId, now));
		}
		return Json.obj("success", 1, "servertime", servertime(), "stores", stores, "categories", data.categoriesOf(shops),
				"recommendations", data.recommendationsJson(shops, now, 50));
	}

	/** storelist/<ident>[?schain=], and storelist/00000?device= (the test stores). */
	Reply storelist(Request req) {
		String ident = req.param(0);
		if (ident.equals("00000")) {
			List<Obj> test = new ArrayList<>(), areas = data.areasByIdent("00000");
			for (Obj s : data.shops.values()) {
				if (s.bool("test")) test.add(s);
			}
			return Reply.json(storeList(test, areas));
		}
		List<Obj> areas = data.areasByIdent(ident);
		return Reply.json(storeList(data.shopsFor(areas, req.query("schain", "")), areas));
	}

	/** storelist/schain?schain=<chain>: every store of the chain (default terms, position and city). */
	Reply storelistByChain(Request req) {
		String chain = req.query("schain", "");
		List<Obj> shops = new ArrayList<>();
		for (Obj s : data.shops.values()) {
			if (!s.bool("test") && !chain.isEmpty() && chain.equals(s.str("chain", ""))) shops.add(s);
		}
		return Reply.json(storeList(shops, List.of()));
	}

	/** shop/index?store_id=N */
	Reply shopIndex(Request req) {
		Obj s = data.shops.get(intParam(req, "store_id", -1));
		if (s == null) return Reply.notFound("store " + req.query("store_id"));
		return Reply.json(Json.obj("success", 1, "servertime", servertime(), "store", data.storeJson(s, null, StubData.now())));
	}

	/** details/store?store_did=D&rating_limit=N&recommendation_limit=M */
	Reply storeDetails(Request req) {
		Obj s = data.shopByDid(req.query("store_did", ""));
		if (s == null) return Reply.notFound("store " + req.query("store_did"));
		Obj store = data.storeDetailsJson(s, StubData.now(), intParam(req, "rating_limit", 50), intParam(req, "recommendation_limit", 50));
		return Reply.json(Json.obj("success", 1, "store", store));
	}

	/** deals_overview: active shops with a discount, by city, highest discount first. */
	Reply dealsOverview(Request req) {
		List<Obj> deals = new ArrayList<>();
		for (Obj s : data.shops.values()) {
			if (!s.bool("test") && StubData.isActive(s) && s.integer("discount") > 0) deals.add(s);
		}
		deals.sort((a, b) -> b.integer("discount") - a.integer("discount"));
		Map<String, Obj> cities = new TreeMap<>();
		for (Obj s : deals) {
			Obj deal = Json.obj("discount", s.integer("discount"), "store",
					Json.obj("id", s.integer("id"), "displayname", s.str("name"), "zipcode", s.str("zipcode"), "city", s.str("city")));
			cities.computeIfAbsent(s.str("city"), c -> Json.obj("deals", new Arr())).arr("deals").add(deal);
		}
		return Reply.json(Json.obj("success", 1, "time", servertime(), "cities", cities));
	}

	/** recommendations?ident=<area ident>: of the shops that deliver there. */
	Reply recommendations(Request req) {
		List<Obj> areas = data.areasByIdent(req.query("ident", ""));
		List<Obj> shops = data.shopsFor(areas, req.query("schain", ""));
		return Reply.json(Json.obj("success", 1, "recommendations", data.recommendationsJson(shops, StubData.now(), 50)));
	}

	/** POST crashcollector, form data={"crashlog":...}: kept in memory (StubData.crashReports). */
	Reply crashcollector(Request req) {
		String raw = req.form("data") != null ? req.form("data") : req.query("data", "");
		Object parsed;
		try {
			parsed = Json.parse(raw);
		} catch (IllegalArgumentException e) {
			parsed = raw;
		}
		data.crashReports.add(Json.obj("time", servertime(), "user_agent", req.header("User-Agent"), "data", parsed));
		return Reply.json(Json.obj("success", 1, "count", data.crashReports.size()));
	}

	/** 0_hash/<hash>[/<file>]: shop data for a shopdata hash; a PNG for an image hash (size from a file name like 84.jpg). */
	Reply hash(Request req) {
		String hash = req.param(0), file = req.param(1);
		Obj shop = data.shopByDataHash(hash);
		if (shop != null && file.isEmpty()) return Reply.json(data.shopData(shop, StubData.now()));
		StubData.Image img = data.images.get(hash);
		if (img == null) return Reply.notFound("hash " + hash);
		int w = img.width, h = img.height;
		String digits = file.replaceAll("^(\\d+).*$", "$1");
		if (!file.isEmpty() && digits.matches("\\d+")) {
			w = Integer.parseInt(digits);
			h = Math.max(1, (int) ((long) w * img.height / img.width));
		}
		return Reply.bytes("image/png", Png.draw(w, h, img.bg, img.fg, img.figure));
	}

	/** Any picture on images.example / shop.example (user and recommendation images): a disc in a colour of the path. */
	Reply picture(Request req) {
		int c = 0x3949AB + Math.floorMod(req.path.hashCode(), 0x80) * 0x010101;
		return Reply.bytes("image/png", Png.draw(96, 96, 0xECEFF1, c & 0xFFFFFF, Png.Figure.DISC));
	}
}
