package de.alrivel.stubs.server;

import de.alrivel.stubs.server.Json.Arr;
import de.alrivel.stubs.server.Json.Obj;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Replacement server (test code): the data of stubs/server/data.json and what is computed from it:
 * delivery areas, the shops' store objects (today's opening hours, delivery terms of an area,
 * ratings summary), shop data for the JS core, placeholder image specs, ratings and
 * recommendations. Ratings, recommendations and crash reports are kept in memory and may grow.
 */
public final class StubData {

	/** A placeholder picture: colours and figure. */
	public static final class Image {
		public final int bg, fg;
		public final Png.Figure figure;
		public final int width, height;

		Image(int bg, int fg, Png.Figure figure, int width, int height) {
			this.bg = bg;
			this.fg = fg;
			this.figure = figure;
			this.width = width;
			this.height = height;
		}
	}

	private static final int DEFAULT_AREA_RADIUS = 700;
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	private static final String[] COLOR_KEYS = {"cartb_fg", "cartb_bg", "carti_fg", "carti_bg", "carti_sumbtn_bg", "carti_sum_fg",
			"carti_sum_bg", "cart_top_bg", "cart_bottom_bg", "cartsi_fg", "cartsi_price_fg", "cartsi_price_bg", "artgh_bg",
			"artgh_name_fg", "artgh_desc_fg", "artl1_fg", "artl1_bg", "artl2_fg", "artl2_bg", "table_bg", "artth_bg", "artth_fg",
			"artl_linesep", "button_fg", "list_fg", "list_bg"};
	private static final int[] PALETTE = {0xE53935, 0x8E24AA, 0x3949AB, 0x039BE5, 0x00897B, 0x7CB342, 0xFDD835, 0xFB8C00, 0x6D4C41};

	public final Obj root;
	/** Areas by id; each carries city, ident, radius and test besides its data-file fields. */
	public final Map<Integer, Obj> areas = new LinkedHashMap<>();
	/** Shops by id; each carries did, logo_hash and shopdata_hash besides its data-file fields. */
	public final Map<Integer, Obj> shops = new LinkedHashMap<>();
	public final Map<String, Image> images = new HashMap<>();
	public final List<Obj> ratings = Collections.synchronizedList(new ArrayList<>());
	public final List<Obj> recommendations = Collections.synchronizedList(new ArrayList<>());
	public final List<Obj> crashReports = Collections.synchronizedList(new ArrayList<>());
	private final Map<Integer, Arr> menus = new HashMap<>();

	public StubData(Obj root) {
		this.root = root;
		Map<String, Integer> zipCount = new HashMap<>();
		for (Obj city : root.arr("cities").objs()) {
			for (Obj a : city.arr("areas").objs()) {
				a.with("city", city.str("name")).with("test", city.bool("test"));
				if (!a.containsKey("radius")) a.put("radius", DEFAULT_AREA_RADIUS);
				areas.put(a.integer("id"), a);
				zipCount.merge(a.str("zipcode"), 1, Integer::sum);
			}
		}
		for (Obj a : areas.values()) {
			a.put("ident", zipCount.get(a.str("zipcode")) > 1 ? "da_" + a.integer("id") : a.str("zipcode"));
		}
		for (Obj s : root.arr("shops").objs()) {
			int id = s.integer("id");
			s.with("did", "s" + id).with("logo_hash", md5("logo:" + id + s.str("color")));
			shops.put(id, s);
			images.put(s.str("logo_hash"), new Image(Png.rgb(s.str("color")), Png.rgb(s.str("color_fg")), Png.Figure.DISC, 200, 200));
			images.put(md5("header:" + id), new Image(Png.rgb(s.str("color")), Png.rgb(s.str("color_fg")), Png.Figure.STRIPES, 560, 140));
			menus.put(id, expandMenu(root.obj("menus").obj(s.str("menu"))));
			s.put("shopdata_hash", md5("shopdata:" + Json.write(s) + Json.write(menus.get(id))));
		}
		for (Obj r : root.arr("ratings").objs()) ratings.add(Json.copy(r));
		for (Obj r : root.arr("recommendations").objs()) recommendations.add(Json.copy(r));
	}

	/**
	 * Loads the data file: the system property stubs.data (a path), else data.json on the class
	 * path, else stubs/server/data.json below the working directory or above the class directory.
	 */
	public static StubData load() throws IOException {
		String path = System.getProperty("stubs.data");
		if (path != null) return new StubData(Json.parseObj(Files.readString(new File(path).toPath())));
		try (InputStream in = StubData.class.getResourceAsStream("/data.json")) {
			if (in != null) return new StubData(Json.parseObj(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
		List<File> candidates = new ArrayList<>();
		candidates.add(new File("stubs/server/data.json"));
		try {
			File dir = new File(StubData.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (; dir != null; dir = dir.getParentFile()) candidates.add(new File(dir, "stubs/server/data.json"));
		} catch (URISyntaxException | RuntimeException ignored) {
			// no code source: only the working directory is tried
		}
		for (File f : candidates) {
			if (f.isFile()) return new StubData(Json.parseObj(Files.readString(f.toPath())));
		}
		throw new IOException("data.json not found (set -Dstubs.data=stubs/server/data.json)");
	}

	// ---- areas ----------------------------------------------------------------------------

	/** Non-test areas whose zip code starts with the digits given; the test area only for "00000". */
	public List<Obj> areasByZipPrefix(String zip) {
		List<Obj> list = new ArrayList<>();
		if (zip.isEmpty()) return list;
		for (Obj a : areas.values()) {
			if (a.bool("test") ? a.str("zipcode").equals(zip) : a.str("zipcode").startsWith(zip)) list.add(a);
		}
		list.sort(Comparator.comparing((Obj a) -> a.str("zipcode")).thenComparing(a -> a.str("sub")));
		return list;
	}

	/** Non-test areas whose circle (centre, radius) comes within the given metres of a point, nearest first. */
	public List<Obj> areasNear(double lat, double lon, double metres) {
		List<Obj> list = new ArrayList<>();
		for (Obj a : areas.values()) {
			if (!a.bool("test") && distance(lat, lon, a.dbl("lat"), a.dbl("lon")) <= metres + a.integer("radius")) list.add(a);
		}
		list.sort(Comparator.comparingDouble(a -> distance(lat, lon, a.dbl("lat"), a.dbl("lon"))));
		return list;
	}

	/** The areas an ident names: an area's ident, "da_<id>", or a zip code (all its areas). */
	public List<Obj> areasByIdent(String ident) {
		List<Obj> list = new ArrayList<>();
		for (Obj a : areas.values()) {
			if (a.str("ident").equalsIgnoreCase(ident) || a.str("zipcode").equals(ident) || ("da_" + a.integer("id")).equals(ident)) list.add(a);
		}
		return list;
	}

	/** Great-circle distance in metres. */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** An area as zipsearch returns it; the terms are the best over the active shops that deliver there. */
	public Obj areaJson(Obj a) {
		int minOrder = Integer.MAX_VALUE, cost = Integer.MAX_VALUE, free = Integer.MAX_VALUE;
		for (Obj s : shops.values()) {
			Obj d = delivery(s, a.integer("id"));
			if (d == null || !isActive(s)) continue;
			minOrder = Math.min(minOrder, d.integer("min_order"));
			cost = Math.min(cost, d.integer("delivery_cost"));
			if (d.integer("free_delivery") > 0) free = Math.min(free, d.integer("free_delivery"));
		}
		return baseArea(a).with("min_order", minOrder == Integer.MAX_VALUE ? 0 : minOrder)
				.with("delivery_cost", cost == Integer.MAX_VALUE ? 0 : cost).with("free_delivery", free == Integer.MAX_VALUE ? 0 : free);
	}

	/** An area with the terms of one shop (the shop data's "areas", zipsearch?store_id). */
	public Obj shopAreaJson(Obj shop, Obj a) {
		Obj d = delivery(shop, a.integer("id"));
		return baseArea(a).with("min_order", d.integer("min_order")).with("delivery_cost", d.integer("delivery_cost"))
				.with("free_delivery", d.integer("free_delivery"));
	}

	private static Obj baseArea(Obj a) {
		return Json.obj("delivery_area_id", a.integer("id"), "ident", a.str("ident"), "zipcode", a.str("zipcode"), "city", a.str("city"),
				"sub_displayname", a.str("sub", ""), "partial_served", a.containsKey("partial"), "additional_info", a.str("partial", ""),
				"geowidth", a.dbl("lat"), "geolength", a.dbl("lon"));
	}

	/** The shop's areas, in the order of its delivery list. */
	public List<Obj> areasOf(Obj shop) {
		List<Obj> list = new ArrayList<>();
		for (Obj d : shop.arr("delivery").objs()) {
			Obj a = areas.get(d.integer("area"));
			if (a != null) list.add(a);
		}
		return list;
	}

	// ---- shops ----------------------------------------------------------------------------

	/** The shop's delivery terms for an area, or null when it does not deliver there. */
	public static Obj delivery(Obj shop, int areaId) {
		for (Obj d : shop.arr("delivery").objs()) {
			if (d.integer("area") == areaId) return d;
		}
		return null;
	}

	public static boolean isActive(Obj shop) {
		return !shop.containsKey("active") || shop.bool("active");
	}

	public Obj shopByDid(String did) {
		for (Obj s : shops.values()) {
			if (s.str("did").equals(did)) return s;
		}
		return null;
	}

	public Obj shopByDataHash(String hash) {
		for (Obj s : shops.values()) {
			if (s.str("shopdata_hash").equals(hash)) return s;
		}
		return null;
	}

	/** Non-test shops that deliver to one of the areas and belong to the chain (any when chain is empty), by id. */
	public List<Obj> shopsFor(Collection<Obj> inAreas, String chain) {
		List<Obj> list = new ArrayList<>();
		for (Obj s : shops.values()) {
			if (s.bool("test") || (!chain.isEmpty() && !chain.equals(s.str("chain", "")))) continue;
			for (Obj a : inAreas) {
				if (delivery(s, a.integer("id")) != null) {
					list.add(s);
					break;
				}
			}
		}
		return list;
	}

	/** The shop's weekly hours for a date: "11:00-14:30, 17:00-23:00", "" when closed. */
	static String hoursOn(Obj shop, LocalDate day) {
		Object h = shop.get("hours");
		if (h instanceof Arr) {
			Arr week = (Arr) h;
			int i = day.getDayOfWeek().getValue() - 1;
			return i < week.size() && week.get(i) != null ? week.get(i).toString() : "";
		}
		return h == null ? "" : h.toString();
	}

	/** "11:00-14:30, 17:00-02:00" as seconds since midnight: [[39600,52200],[61200,93600]] (an end past midnight exceeds 86400). */
	static List<int[]> ranges(String spec) {
		List<int[]> list = new ArrayList<>();
		for (String part : spec.split(",")) {
			String[] fromTo = part.trim().split("-");
			if (fromTo.length != 2) continue;
			int from = seconds(fromTo[0]), to = seconds(fromTo[1]);
			list.add(new int[] {from, to <= from ? to + 86400 : to});
		}
		return list;
	}

	private static int seconds(String hhmm) {
		String[] p = hhmm.trim().split(":");
		return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60;
	}

	/** 61200 gives "17:00"; an end of 86400 gives "24:00", one past midnight the next day's time. */
	private static String hhmm(int seconds) {
		int h = seconds / 3600, m = seconds / 60 % 60;
		if (h > 24 || (h == 24 && m > 0)) h -= 24;
		return String.format(Locale.ROOT, "%02d:%02d", h, m);
	}

	/** Ranges as the app shows them: "11:00 - 14:30 Uhr und 17:00 - 23:00 Uhr", or "geschlossen". */
	static String readable(String spec) {
		List<String> parts = new ArrayList<>();
		for (int[] r : ranges(spec)) parts.add(hhmm(r[0]) + " - " + hhmm(r[1]) + " Uhr");
		return parts.isEmpty() ? "geschlossen" : String.join(" und ", parts);
	}

	/** The holiday hours that apply to the day, or null when it is no holiday of the shop. */
	static String holidayOn(Obj shop, LocalDate day) {
		Obj hol = shop.obj("holidays");
		String key = day.format(DateTimeFormatter.ofPattern("dd.MM."));
		return hol.containsKey(key) ? hol.str(key) : null;
	}

	/** The hours that apply to a day: its holiday hours if it is one, else the weekly hours. */
	static String effectiveHours(Obj shop, LocalDate day) {
		String h = holidayOn(shop, day);
		return h != null ? h : hoursOn(shop, day);
	}

	/** Whether the shop is active and open at that moment (yesterday's ranges past midnight count). */
	public static boolean isOpen(Obj shop, ZonedDateTime now) {
		if (!isActive(shop)) return false;
		int t = now.toLocalTime().toSecondOfDay();
		for (int[] r : ranges(effectiveHours(shop, now.toLocalDate()))) {
			if (r[0] <= t && t < r[1]) return true;
		}
		for (int[] r : ranges(effectiveHours(shop, now.toLocalDate().minusDays(1)))) {
			if (t + 86400 < r[1]) return true;
		}
		return false;
	}

	/** The holiday list, soonest first from today: "24.12.2026: 11:00 - 15:00 Uhr". */
	static Arr holidayText(Obj shop, LocalDate today) {
		List<LocalDate> days = new ArrayList<>();
		for (String key : shop.obj("holidays").keySet()) {
			String[] p = key.split("\\.");
			LocalDate d = LocalDate.of(today.getYear(), Integer.parseInt(p[1]), Integer.parseInt(p[0]));
			days.add(d.isBefore(today) ? d.plusYears(1) : d);
		}
		Collections.sort(days);
		Arr list = new Arr();
		for (LocalDate d : days) list.add(d.format(DAY) + ": " + readable(holidayOn(shop, d)));
		return list;
	}

	/** The store object of the app (storelist, shop/index, shop data), with the delivery terms of areaId (or the shop's first area). */
	public Obj storeJson(Obj s, Integer areaId, ZonedDateTime now) {
		Obj d = areaId == null ? null : delivery(s, areaId);
		if (d == null) d = s.arr("delivery").objs().isEmpty() ? new Obj() : s.arr("delivery").objs().get(0);
		LocalDate today = now.toLocalDate();
		String todays = hoursOn(s, today);
		Arr hours = new Arr(), ranges = new Arr();
		for (int[] r : ranges(todays)) {
			hours.add(hhmm(r[0]) + "-" + hhmm(r[1]));
			ranges.add(Json.arr(r[0], r[1]));
		}
		Obj categories = new Obj();
		for (String c : s.arr("categories").strs()) categories.put(c, Json.obj("name", root.obj("categories").str(c, c)));
		Obj payments = new Obj();
		for (String p : s.arr("payments").strs()) {
			Obj m = root.obj("payment_methods").obj(p);
			payments.put(p, Json.obj("id", Integer.parseInt(p), "label", m.str("label", p), "desc", m.str("desc", ""),
					"requires_valid_user", m.bool("requires_valid_user"), "fee", m.integer("fee")));
		}
		int[] summary = ratingSummary(s);
		Obj rating = Json.obj("points_overall", summary[1] == 0 ? 0.0 : summary[0] / 2.0 / summary[1], "count_overall", summary[1],
				"points", summary[1] == 0 ? 0.0 : summary[0] / 2.0 / summary[1], "count", summary[1]);
		if (summary[1] > 0) rating.put("position", position(s));
		Obj store = Json.obj("id", s.integer("id"), "did", s.str("did"), "schain", s.str("chain", ""),
				"displayname", s.str("name"), "short_displayname", s.str("short", s.str("name")),
				"zipcode", s.str("zipcode"), "city", s.str("city"), "city_display", s.str("city_display", ""),
				"street", s.str("street"), "street_no", s.str("street_no"), "phone", s.str("phone", ""),
				"active", isActive(s) ? 1 : 0,
				"openinghours", hours, "openinghours_ranges", ranges, "holiday_text", holidayText(s, today),
				"min_order", d.integer("min_order"), "delivery_cost", d.integer("delivery_cost"), "free_delivery", d.integer("free_delivery"),
				"delivery_text", "Lieferzeit ca. " + s.str("delivery_time", "30-45") + " Minuten",
				"exclusive_discount", Json.obj("discount", s.integer("discount")),
				"categories", categories, "payment_methods", payments,
				"order_tracking_activated", s.bool("tracking") ? 1 : 0,
				"user_favourite_count", s.integer("favourites"), "user_recommendation_count", userRecommendationCount(s),
				"rating", rating, "flag_new", s.bool("new") ? 1 : 0,
				"flags", s.bool("lunch") ? Json.arr(Json.obj("flag_id", "58", "name", "Mittagstisch")) : new Arr(),
				"logo_hash", s.str("logo_hash"), "shopdata_hash", s.str("shopdata_hash"),
				"geowidth", s.dbl("lat"), "geolength", s.dbl("lon"),
				"version_requirement", Json.obj("android", "1.0"), "preorder_disabled", s.bool("preorder_disabled") ? 1 : 0,
				"colors", colors(s));
		if (!isActive(s)) {
			store.with("shopstatus_closed_reason", s.str("closed_reason", "geschlossen"))
					.with("shopstatus_closed_reason_text", s.str("closed_reason_text", ""))
					.with("unavailable_note", s.str("closed_reason_text", ""));
		}
		return store;
	}

	/** details/store: the store object plus weekly hours (index 0 unused, 1 = Monday), ratings and recommendations. */
	public Obj storeDetailsJson(Obj s, ZonedDateTime now, int ratingLimit, int recommendationLimit) {
		Obj store = storeJson(s, null, now);
		Arr weekly = Json.arr("");
		LocalDate monday = now.toLocalDate().minusDays(now.getDayOfWeek().getValue() - 1);
		for (int i = 0; i < 7; i++) weekly.add(readable(hoursOn(s, monday.plusDays(i))));
		Arr rs = new Arr();
		for (Obj r : ratingsOf(s)) {
			if (rs.size() < ratingLimit) rs.add(ratingJson(r, now));
		}
		return store.with("openinghours_weekly", weekly).with("ratings", rs)
				.with("recommendations", recommendationsJson(List.of(s), now, recommendationLimit));
	}

	/** The shop's colours for every key the app knows, from its two colours (data "colors" overrides single keys). */
	public static Obj colors(Obj s) {
		String bg = s.str("color", "#C8102E"), fg = s.str("color_fg", "#FFFFFF");
		Obj c = new Obj();
		for (String k : COLOR_KEYS) {
			boolean brand = k.equals("cartb_bg") || k.equals("carti_sumbtn_bg") || k.equals("artgh_bg") || k.equals("artth_bg") || k.equals("list_bg");
			boolean onBrand = k.equals("cartb_fg") || k.equals("artgh_name_fg") || k.equals("artgh_desc_fg") || k.equals("artth_fg")
					|| k.equals("list_fg") || k.equals("button_fg");
			String v = brand ? bg : onBrand ? fg : k.endsWith("_fg") ? "#222222" : k.equals("artl2_bg") ? "#F2F2F2" : k.equals("artl_linesep") ? "#DDDDDD" : "#FFFFFF";
			if (k.equals("cartsi_price_fg")) v = "#555555";
			c.put(k, v);
		}
		c.putAll(s.obj("colors"));
		return c;
	}

	// ---- shop data for the JS core --------------------------------------------------------

	/** The body of 0_hash/<shopdata_hash> (see the shop data spec). */
	public Obj shopData(Obj s, ZonedDateTime now) {
		Obj menu = root.obj("menus").obj(s.str("menu"));
		Arr areaList = new Arr();
		for (Obj a : areasOf(s)) areaList.add(shopAreaJson(s, a));
		Obj info = Json.obj("phone", s.str("phone", ""), "additive_text", menu.str("additives", ""), "shopinfo_text", s.str("about", ""),
				"delivery_text", "Lieferzeit ca. " + s.str("delivery_time", "30-45") + " Minuten",
				"imprint_text", s.str("owner", s.str("name")) + ", " + s.str("street") + " " + s.str("street_no") + ", " + s.str("zipcode") + " " + s.str("city"),
				"street_address", s.str("street") + " " + s.str("street_no"), "city_address", s.str("zipcode") + " " + s.str("city"));
		Arr items = menus.get(s.integer("id"));
		String opening = menu.str("opening_page", items.isEmpty() ? "" : ((Obj) items.get(0)).str("skey"));
		return Json.obj("shop", storeJson(s, null, now), "areas", areaList,
				"config", Json.obj("colors", colors(s), "info", info, "opening_page", opening),
				"res", Json.obj("shop:header", md5("header:" + s.integer("id")), "logo_hash", s.str("logo_hash"), "shopdata_hash", s.str("shopdata_hash")),
				"store", Json.obj("order_survey_id", s.integer("survey_id")),
				"menu", Json.obj("items", Json.copy(items)));
	}

	/** The shop's menu as its shop data serves it (ids given, options expanded); not to be changed. */
	public Arr menuOf(Obj shop) {
		return menus.get(shop.integer("id"));
	}

	static String euro(int cents) {
		return String.format(Locale.GERMANY, "%d,%02d €", cents / 100, cents % 100);
	}

	/** A menu template with ids given to everything that has none, option references expanded, and article prices filled. */
	private Arr expandMenu(Obj template) {
		Arr items = Json.copy(template.arr("items"));
		Set<Integer> used = new HashSet<>();
		collectIds(items, used);
		int[] next = {1};
		expandItems(items, used, next);
		return items;
	}

	private static void collectIds(Arr items, Set<Integer> used) {
		for (Obj o : items.objs()) {
			if (o.containsKey("id")) used.add(o.integer("id"));
			collectIds(o.arr("items"), used);
		}
	}

	private static int nextId(Set<Integer> used, int[] next) {
		while (used.contains(next[0])) next[0]++;
		used.add(next[0]);
		return next[0]++;
	}

	private void expandItems(Arr items, Set<Integer> used, int[] next) {
		for (int i = 0; i < items.size(); i++) {
			Obj o = (Obj) items.get(i);
			Obj out = new Obj().with("id", o.containsKey("id") ? o.integer("id") : nextId(used, next)).with("name", o.str("name")).with("desc", o.str("desc", ""));
			if (o.containsKey("skey")) { // a group (page)
				out.put("skey", o.str("skey"));
				if (o.containsKey("image")) {
					out.put("res", Json.obj("shop:groupimage", o.str("image")));
					images.put(o.str("image"), new Image(PALETTE[Math.floorMod(o.str("image").hashCode(), PALETTE.length)], 0xFFFFFF, Png.Figure.STRIPES, 996, 249));
				}
				if (o.containsKey("smallprint")) out.put("smallprint", o.get("smallprint"));
				Arr children = o.arr("items");
				expandItems(children, used, next);
				out.put("items", children);
			} else { // an article
				int price = o.integer("price", Integer.MAX_VALUE);
				if (o.containsKey("zoom")) {
					out.put("zoom", o.str("zoom"));
					images.put(o.str("zoom"), new Image(0xFFF3E0, PALETTE[Math.floorMod(o.str("zoom").hashCode(), PALETTE.length)], Png.Figure.DISC, 480, 360));
				}
				if (o.containsKey("variants")) {
					Arr vs = new Arr();
					for (Obj v : o.arr("variants").objs()) {
						price = Math.min(price, v.integer("price"));
						vs.add(Json.obj("id", nextId(used, next), "variant", v.str("variant"), "price", v.integer("price"),
								"selections", selections(v.arr("selections"), used, next)));
					}
					out.put("variants", vs);
				}
				out.put("price", price == Integer.MAX_VALUE ? 0 : price);
				if (o.containsKey("deposit")) out.put("deposit", o.integer("deposit"));
				if (o.containsKey("alternatives")) {
					Arr as = new Arr();
					for (Obj a : o.arr("alternatives").objs()) as.add(Json.obj("id", nextId(used, next), "name", a.str("name"), "price", a.integer("price")));
					out.put("alternatives", as);
				}
				if (o.containsKey("selections")) out.put("selections", selections(o.arr("selections"), used, next));
			}
			items.set(i, out);
		}
	}

	private Arr selections(Arr refs, Set<Integer> used, int[] next) {
		Arr list = new Arr();
		for (String ref : refs.strs()) {
			Obj t = root.obj("options").obj(ref);
			Arr items = new Arr();
			for (Obj it : t.arr("items").objs()) {
				items.add(Json.obj("id", nextId(used, next), "name", it.str("name"), "price", it.integer("price"), "max_count", it.integer("max_count", 1)));
			}
			list.add(Json.obj("id", nextId(used, next), "name", t.str("name"), "desc", t.str("desc", ""), "prompt", t.str("prompt", ""),
					"min_count", t.integer("min_count"), "max_count", t.integer("max_count", 1), "items", items));
		}
		return list;
	}

	// ---- ratings and recommendations ------------------------------------------------------

	/** The shop's ratings, newest first. */
	public List<Obj> ratingsOf(Obj s) {
		List<Obj> list = new ArrayList<>();
		synchronized (ratings) {
			for (Obj r : ratings) {
				if (r.integer("store") == s.integer("id")) list.add(r);
			}
		}
		list.sort(Comparator.comparing((Obj r) -> r.str("rate_date", "")).reversed());
		return list;
	}

	/** {sum of ratings (0..10), count} */
	private int[] ratingSummary(Obj s) {
		int sum = 0, n = 0;
		for (Obj r : ratingsOf(s)) {
			if (r.integer("rating") > 0) {
				sum += r.integer("rating");
				n++;
			}
		}
		return new int[] {sum, n};
	}

	/** Rank (1 = best) of the shop among the rated shops of its city, by average then count. */
	private int position(Obj s) {
		List<Obj> rated = new ArrayList<>();
		for (Obj o : shops.values()) {
			if (o.str("city").equals(s.str("city")) && ratingSummary(o)[1] > 0) rated.add(o);
		}
		rated.sort(Comparator.comparingDouble((Obj o) -> -(double) ratingSummary(o)[0] / ratingSummary(o)[1])
				.thenComparingInt(o -> -ratingSummary(o)[1]).thenComparingInt(o -> o.integer("id")));
		return rated.indexOf(s) + 1;
	}

	/** A rating as the app reads it (entity Rating). */
	public Obj ratingJson(Obj r, ZonedDateTime now) {
		Obj s = shops.get(r.integer("store"));
		int total = 0;
		List<String> names = new ArrayList<>();
		for (Obj it : r.arr("items").objs()) {
			total += it.integer("price");
			names.add(it.str("name"));
			for (Obj sub : it.arr("sub_items").objs()) total += sub.integer("price") * Math.max(1, sub.integer("count"));
		}
		Arr hours = new Arr();
		for (int[] x : ranges(hoursOn(s, now.toLocalDate()))) hours.add(hhmm(x[0]) + "-" + hhmm(x[1]));
		return Json.obj("id", String.valueOf(r.integer("id")), "rating", r.integer("rating"), "comment", r.str("comment", ""),
				"store_comment", r.get("store_comment"), "state", r.integer("state", 1), "too_old", 0, "too_young", 0,
				"order_date", r.str("order_date"), "rate_date", r.str("rate_date"), "payment_method", r.integer("payment_method", 1),
				"user", Json.obj("username", r.str("username"), "rank", r.integer("rank")),
				"store", Json.obj("id", s.integer("id"), "displayname", s.str("name"), "logo_hash", s.str("logo_hash"),
						"street", s.str("street") + " " + s.str("street_no"), "openinghours", hours),
				"order", Json.obj("total_price", total, "article_text", String.join(", ", names), "items", Json.copy(r.arr("items")),
						"followup", "0", "did", "o" + r.integer("id"), "delivery_state", r.integer("delivery_state", 0),
						"tracking", Json.obj("sig", "", "enabled", 0)));
	}

	private int userRecommendationCount(Obj s) {
		int n = 0;
		synchronized (recommendations) {
			for (Obj r : recommendations) {
				if (r.integer("store") == s.integer("id") && r.containsKey("username")) n++;
			}
		}
		return n;
	}

	/** {user_recommendations[], store_recommendations[]} of the shops, newest first, each list at most limit long. */
	public Obj recommendationsJson(Collection<Obj> ofShops, ZonedDateTime now, int limit) {
		Set<Integer> ids = new HashSet<>();
		for (Obj s : ofShops) ids.add(s.integer("id"));
		List<Obj> list = new ArrayList<>();
		synchronized (recommendations) {
			for (Obj r : recommendations) {
				if (ids.contains(r.integer("store"))) list.add(r);
			}
		}
		list.sort(Comparator.comparing((Obj r) -> r.str("created", "")).reversed());
		Arr user = new Arr(), store = new Arr();
		for (Obj r : list) {
			Obj s = shops.get(r.integer("store"));
			Obj j = Json.obj("recommendation_text", r.str("text", ""), "recommendation_displayname", r.str("title", ""),
					"image_uri", r.str("image", ""), "created_ts", r.str("created"), "cids", Json.copy(r.arr("cids")),
					"store", Json.obj("id", s.integer("id"), "displayname", s.str("name"), "is_open", isOpen(s, now) ? 1 : 0));
			if (r.containsKey("username")) {
				j.with("username", r.str("username")).with("firstname", r.str("firstname", "")).with("lastname", r.str("lastname", ""))
						.with("sex", r.integer("sex")).with("user_rank", r.integer("user_rank"));
				if (user.size() < limit) user.add(j);
			} else {
				j.with("firstname", r.str("firstname", "")).with("lastname", r.str("lastname", "")).with("sex", r.integer("sex", 1)).with("user_rank", 0);
				if (store.size() < limit) store.add(j);
			}
		}
		return Json.obj("user_recommendations", user, "store_recommendations", store);
	}

	/** The categories {key:{name}} of the shops. */
	public Obj categoriesOf(Collection<Obj> ofShops) {
		Obj c = new Obj();
		for (Obj s : ofShops) {
			for (String k : s.arr("categories").strs()) c.put(k, Json.obj("name", root.obj("categories").str(k, k)));
		}
		return c;
	}

	// ---- helpers --------------------------------------------------------------------------

	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (byte x : d) b.append(String.format("%02x", x));
			return b.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Local time of the server (and of the app on the same machine). */
	public static ZonedDateTime now() {
		return ZonedDateTime.now();
	}
}
