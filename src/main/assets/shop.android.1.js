/*
 * shop.android.1.js: the JavaScript shop core (plain ES5). CoreAdapter (de.alrivel.shop) loads it into a
 * WebView and binds itself as the global bridge object ShopCoreDelegate. Menu, meal options, cart, order
 * values, cart options and checkout live here; the Java side never parses the shop data.
 *
 * Calling convention: Java calls the entry points at the end of this file as fn('KEY') or fn().
 * ShopCoreDelegate.getFunctionParameter(KEY) returns the parameters once, joined raw into a JS array
 * literal ("[p1,p2]"), hence the eval. Blocking calls (getShopItems, updateItemSelection,
 * getReplayableState, replayState) always answer with putReturnValue(KEY, string), as the Java caller
 * waits without a timeout. All other answers are delegate callbacks; objects travel as JSON strings.
 *
 * Shop data (initCore's first parameter, the body of 0_hash/<shopdata_hash>):
 *   {shop: the store object (id, displayname, payment_methods, exclusive_discount, ...),
 *    areas: [{delivery_area_id, ident, zipcode, city, sub_displayname, min_order, delivery_cost, free_delivery}],
 *    config: {colors, info, opening_page}, res: {"shop:header", logo_hash, shopdata_hash},
 *    store: {order_survey_id}, menu: {items:[group]}}
 *   group:     {id, name, desc, skey, res, smallprint, items:[group | article]} (no skey: a section header)
 *   article:   {id, name, desc, price, zoom, deposit, alternatives:[{id, name, price}],
 *               variants:[{id, variant, price, selections}], selections:[selection]}
 *   selection: {id, name, desc, prompt, min_count, max_count, items:[{id, name, price, max_count}]}
 *   Prices are integer cents; ids are integers, unique within the shop.
 *
 * Checkout posts the form field data=<order JSON> to ORDER_URL (relative to the API base); see submitOrder.
 */

var ORDER_URL = 'order/submit';
var S = null;   // the open shop: data index, cart lines, options, the item being edited, checkout state

/* ---- helpers ---- */

function args(key) { return eval('(' + ShopCoreDelegate.getFunctionParameter(key) + ')') || []; }
function js(o) { return JSON.stringify(o); }
function parse(s) { try { return s == null ? null : JSON.parse(String(s)); } catch (e) { return null; } }
function log(what, e) { try { ShopCoreDelegate.log(String(what), String(e)); } catch (x) {} }
function yes(b) { return String(b) === 'true'; }   // a Java boolean may arrive wrapped
function each(a, f) { for (var i = 0; a && i < a.length; i++) f(a[i], i); }
function map(a, f) { var r = []; each(a, function (x) { r.push(f(x)); }); return r; }
function find(a, id, k) {   // the first element whose id (or field k) equals id
	var r = null;
	each(a, function (x) { if (r === null && id != null && x[k || 'id'] == id) r = x; });
	return r;
}
function euro(c) { return (c / 100).toFixed(2).replace('.', ',') + ' \u20ac'; }

// Entry points: failures are logged; a blocking one answers in every case.
function entry(name, f) {
	return function (key) { try { f(key ? args(key) : []); } catch (x) { log(name, x); } };
}
function blocking(name, fallback, f) {
	return function (key) {
		var r = fallback;
		try { r = f(args(key)); } catch (x) { log(name, x); }
		ShopCoreDelegate.putReturnValue(key, r);
	};
}

/* ---- menu: index, and output in the shapes ShopItem reads ---- */

function indexItems(items) {
	each(items, function (c) {
		if (c.items) {
			if (c.skey) S.pages[c.skey] = c;
			return indexItems(c.items);
		}
		S.arts[c.id] = {art: c};
		each(c.alternatives, function (x) { S.arts[x.id] = {art: c, alt: x}; });
		each(c.variants, function (v) {
			S.arts[v.id] = {art: c, variant: v};
			each(v.alternatives, function (x) { S.arts[x.id] = {art: c, variant: v, alt: x}; });
		});
	});
}

function outAlts(o, alts) {
	if (alts && alts.length) o.alternatives = map(alts, function (x) { return {id: x.id, name: x.name, price: x.price}; });
	return o;
}

function outVariant(a, v) {
	return outAlts({id: v.id, name: a.name, variant: v.variant, desc: a.desc || '', price: v.price}, v.alternatives);
}

function outArticle(a) {
	var o = outAlts({id: a.id, name: a.name, desc: a.desc || '', price: a.price}, a.alternatives);
	if (a.zoom) o.res = {'shop:article_addimage': a.zoom};
	if (a.variants && a.variants.length) o.variants = map(a.variants, function (v) { return outVariant(a, v); });
	return o;
}

// full: a page (articles, section headers, sub pages); otherwise only the sub pages, so that every
// answer carries the navigation tree below it.
function outChildren(items, full, out) {
	each(items, function (c) {
		if (!c.items) {
			if (full) out.push(outArticle(c));
		} else if (c.skey) {
			out.push(outGroup(c, false));
		} else {
			if (full) out.push({id: c.id, name: c.name || '', desc: c.desc || ''});
			outChildren(c.items, full, out);
		}
	});
	return out;
}

function outGroup(g, full) {
	return {id: g.id, name: g.name || '', desc: g.desc || '', skey: g.skey || '', res: g.res, smallprint: g.smallprint,
		items: outChildren(g.items, full, [])};   // JSON.stringify leaves out a missing res or smallprint
}

/* ---- concrete items: {art, variant, alt, counts{"selectionId:itemId": n}} ---- */

function selectionsOf(it) { return (it.variant && it.variant.selections) || it.art.selections || []; }
function basePrice(it) { return it.alt ? it.alt.price : it.variant ? it.variant.price : it.art.price; }
function plain(name) { return String(name).replace(/\^[^\^]*\^/g, '').trim(); }   // the cart shows no additive marks
function nameOf(it) { return plain(it.alt ? it.alt.name : it.art.name) + (it.variant ? ' (' + it.variant.variant + ')' : ''); }
function countOf(it, s, x) { return it.counts[s.id + ':' + x.id] || 0; }
function itemMax(x) { return x.max_count == null ? 1 : x.max_count; }
function promptOf(s) { return s.prompt || 'Bitte w\u00e4hlen Sie mindestens ' + s.min_count + ' aus ' + s.name + '.'; }

// The chosen options, as sub items of a cart line.
function chosen(it) {
	var r = [];
	each(selectionsOf(it), function (s) {
		each(s.items, function (x) {
			var n = countOf(it, s, x);
			if (n > 0) r.push({id: x.id, name: plain(x.name), count: n, base_price: x.price || 0, price: n * (x.price || 0)});
		});
	});
	return r;
}

function unitPrice(it) { var p = basePrice(it); each(chosen(it), function (x) { p += x.price; }); return p; }

function unmetSelection(it) {
	var r = null;
	each(selectionsOf(it), function (s) {
		var n = 0;
		each(s.items, function (x) { n += countOf(it, s, x); });
		r = r || (n < (s.min_count || 0) ? s : null);
	});
	return r;
}

// The item the meal option screen shows: without variants (its done button ignores those).
function outConcrete(it) {
	return {id: it.variant ? it.variant.id : it.art.id, name: nameOf(it), variant: it.variant ? it.variant.variant : undefined,
		desc: it.art.desc || '', price: basePrice(it)};
}

// Selections as Selection reads them: price strings, cur_count and max_count on every item, a prompt
// that is never null (one with "Bitte" and "w\u00e4hlen" marks the group as still required).
function outSelections(e) {
	return map(selectionsOf(e.item), function (s) {
		var n = 0, p = 0, items = map(s.items, function (x) {
			var c = countOf(e.item, s, x);
			n += c;
			p += c * (x.price || 0);
			return {id: x.id, name: x.name, desc: x.desc || '', price: x.price || 0, cur_count: c, max_count: itemMax(x)};
		});
		return {id: s.id, name: s.name, desc: s.desc || '', prompt: n < (s.min_count || 0) ? promptOf(s) : e.msgs[s.id] || '',
			price: String(p), actual_price: String(p), path: [s.id], cur_count: n, min_count: s.min_count || 0,
			max_count: s.max_count || 0, items: items};
	});
}

// Applies one selection {id, items:[{id, cur_count}]} within the limits of the data. A limit that was
// hit gives a message, shown as that group's prompt until the next update; it is also returned.
function applySelection(e, q) {
	var s = find(selectionsOf(e.item), q.id), old = {}, want = {}, msg = '', total = 0, picked = null;
	if (!s) return '';
	each(s.items, function (x) { want[x.id] = old[x.id] = countOf(e.item, s, x); });
	each(q.items, function (i) { if (want[i.id] !== undefined) want[i.id] = Math.max(0, parseInt(i.cur_count, 10) || 0); });
	each(s.items, function (x) {
		var m = itemMax(x);
		if (m > 0 && want[x.id] > m) {
			want[x.id] = m;
			msg = 'H\u00f6chstens ' + m + ' \u00d7 ' + x.name + ' m\u00f6glich.';
		}
		if (want[x.id] > old[x.id]) picked = x.id;
	});
	if (s.max_count == 1) {   // a single choice: the newly picked item replaces the old one
		each(s.items, function (x) { want[x.id] = (picked !== null ? x.id == picked : want[x.id] > 0) ? 1 : 0; });
	}
	each(s.items, function (x) { total += want[x.id]; });
	if (s.max_count > 1 && total > s.max_count) {
		want = old;
		msg = 'Sie k\u00f6nnen h\u00f6chstens ' + s.max_count + ' ausw\u00e4hlen.';
	}
	each(s.items, function (x) { e.item.counts[s.id + ':' + x.id] = want[x.id]; });
	e.msgs = {};
	e.msgs[s.id] = msg;
	return msg;
}

function provideSelection() {
	var e = S.edit, u = unmetSelection(e.item), req = u ? js({prompt: promptOf(u)}) : '';
	ShopCoreDelegate.provideSelectionForShopItem(js(outConcrete(e.item)), js(outSelections(e)), req);
}

// Ends an add or edit. Lines are never merged (each add is a line of count 1, each remove takes one
// away). Line ids are negative, so they never collide with menu ids in CoreAdapter's item map.
function finishEdit() {
	var e = S.edit, line = e.line;
	S.edit = null;
	if (line) line.item = e.item;
	else S.lines.push(line = {id: S.nextLine--, src: e.reportId, item: e.item});
	ShopCoreDelegate.didEndAddShopItemToCart(js({id: e.reportId, name: e.item.art.name}), js(outLine(line)));
	notifyCart();
}

/* ---- cart, order values, options ---- */

function outLine(l) {
	var it = l.item, unit = unitPrice(it);
	return {id: l.id, name: nameOf(it), desc: it.art.desc || '', count: 1, base_price: basePrice(it), price: unit,
		editable: selectionsOf(it).length > 0, items: chosen(it)};
}

function orderValues() {
	var o = S.opts, a = S.area, n = S.lines.length, sum = 0, dep = 0, vsum = 0;
	each(S.lines, function (l) { sum += unitPrice(l.item); dep += l.item.art.deposit || 0; });
	var del = n && !(a.free_delivery > 0 && sum >= a.free_delivery) ? a.delivery_cost || 0 : 0;
	var fee = n && o['1'][o['5']] ? o['1'][o['5']].fee : 0;
	var pct = o['0'] && o['3'] && o['3'].username ? o['0'].discount : 0;   // the deal is for logged-in users
	var disc = -Math.round(sum * pct / 100), tip = n ? o['7'].value || 0 : 0;
	each(o['6'], function (v) { vsum += parseInt(v.remaining_value, 10) || 0; });
	var vou = -Math.min(vsum, sum + del + dep + fee + disc);
	return {sum: sum, total: sum + del + dep + fee + disc + vou + tip, list: [
		{type: 0, value: a.min_order || 0, title: 'Mindestbestellwert'}, {type: 1, value: del, title: 'Lieferkosten'},
		{type: 2, value: dep, title: 'Pfand'}, {type: 3, value: fee, title: 'Zahlungsgeb\u00fchr'},
		{type: 4, value: disc, title: 'Exklusiv-Rabatt (' + pct + ' %)'}, {type: 9, value: vou, title: 'Gutschein'}]};
}

function notifyCart() {
	var v = orderValues();
	ShopCoreDelegate.didChangeCart(js({total: v.total, items: map(S.lines, outLine)}), js(v.list));
}

// The core owns "0" (the shop's deal), "1" (payment methods) and "9" (tracking); the app sets the rest.
function mergeOptions(n) {
	var o = S.opts, ad = n['3'], sup = S.dev.supported_payment_methods, pm = S.shop.payment_methods, pms = {}, first = null;
	if (n['2'] != null) o['2'] = String(n['2']);
	if (n['4'] != null) o['4'] = n['4'] == 1 ? 1 : 0;
	if (n['5'] != null) o['5'] = parseInt(n['5'], 10);
	if (n['6'] instanceof Array) o['6'] = n['6'];
	if (n['7'] && n['7'].value >= 0) o['7'].value = parseInt(n['7'].value, 10) || 0;
	if (ad) {
		S.area = find(S.areas, ad.delivery_area_id, 'delivery_area_id') || S.area;
		if (ad.street) {   // {delivery_area_id} alone only picks the area; Address needs its strings
			each(['company', 'department', 'firstname', 'lastname', 'street_no', 'zipcode', 'city', 'phone_area_code',
				'phone_local_number'], function (k) { if (ad[k] == null) ad[k] = ''; });
			if (ad.sex == null) ad.sex = 0;
			o['3'] = ad;
		}
	}
	pm = !pm ? [{id: 1, label: 'Barzahlung'}] : pm instanceof Array ? pm : map(Object.keys(pm), function (k) { return pm[k]; });
	each(pm, function (m) {
		var id = parseInt(m.id != null ? m.id : m.type, 10);
		if (sup && sup.indexOf(id) < 0) return;
		pms[id] = {id: id, label: m.label || '', desc: m.desc || '', requires_valid_user: !!m.requires_valid_user,
			activation_url: m.activation_url || '', fee: m.fee || 0};
		if (first === null || id < first) first = id;
	});
	o['1'] = pms;
	if (!pms[o['5']]) { if (first === null) delete o['5']; else o['5'] = first; }
	if (S.shop.exclusive_discount && S.shop.exclusive_discount.discount > 0) {
		o['0'] = {discount: S.shop.exclusive_discount.discount, expires: S.shop.exclusive_discount.expires || 0};
	}
	o['9'] = {active: S.shop.order_tracking_activated == 1, level: 0};
	ShopCoreDelegate.didChangeCartOptions(js(o));
	notifyCart();
}

/* ---- checkout ---- */

function checkoutState(name, finished, error, extra) {
	var d = {finish_state: String(finished), error_state: String(error)};
	for (var k in extra) d[k] = extra[k];
	ShopCoreDelegate.didUpdateCheckoutState(name, js(d));
}

function orderJson(preorder) {
	var o = S.opts, v = orderValues();
	return {store_id: S.shop.id, shopdata_hash: S.shop.shopdata_hash, delivery_area_id: S.area.delivery_area_id,
		items: map(S.lines, function (l) {
			var it = l.item;
			return {article_id: it.art.id, variant_id: it.variant ? it.variant.id : null, alternative_id: it.alt ? it.alt.id : null,
				name: nameOf(it), count: 1, price: unitPrice(it), options: map(chosen(it), function (x) {
					return {id: x.id, name: x.name, count: x.count, price: x.base_price};
				})};
		}),
		item_sum: v.sum, order_values: v.list, tip: o['7'].value || 0, total: v.total, payment_method: o['5'],
		address: o['3'], note: o['2'] || '', vouchers: map(o['6'], function (x) { return x.code; }), preorder: preorder ? 1 : 0,
		device: S.dev};
}

function checkoutDone(r) {
	S.checkout = null;
	S.lines = [];
	S.opts['2'] = '';   // the note and the tip belong to the order that is done
	S.opts['7'].value = 0;
	checkoutState('finished', true, false, {order_did: String(r.did || ''), order_sdid: String(r.sdid || ''),
		title: 'Vielen Dank f\u00fcr Ihre Bestellung!',
		details: (S.shop.displayname || 'Der Lieferdienst') + ' hat Ihre Bestellung erhalten.'});
	ShopCoreDelegate.didChangeCartOptions(js(S.opts));
	notifyCart();
}

function checkoutFailed(msg) {
	S.checkout = null;
	checkoutState('failed', true, true, {title: 'Bestellung fehlgeschlagen', details: msg});
}

// Server answers: {success:1, did, sdid}, optionally with begin_url and end_url_regex (a payment page
// that must be completed first); {success:0, error:{description}}; or, for a shop that is closed now,
// {success:0, preorder_required:1, openinghours, openinghours_ranges, error:{description}}.
function submitOrder(preorder) {
	S.checkout = {state: 'sending'};
	checkoutState('sending', false, false, {title: 'Bestellung wird gesendet', details: 'Bitte warten Sie einen Moment.'});
	var body = ShopCoreDelegate.getJsonDataFromUrl(ORDER_URL, js([{key: 'data', value: js(orderJson(preorder))}]));
	var r = parse(body) || {}, err = (r.error && r.error.description) || '';
	if (r.success == 1 && r.begin_url) {
		S.checkout = {state: 'payment', answer: r};
		checkoutState('payment', false, false, {requires_web_completion: 'true', begin_url: r.begin_url,
			end_url_regex: r.end_url_regex || '', order_did: String(r.did || ''), title: 'Zahlung',
			details: 'Bitte schlie\u00dfen Sie die Zahlung ab.'});
	} else if (r.success == 1) {
		checkoutDone(r);
	} else if (r.preorder_required == 1 && !preorder) {
		S.checkout = {state: 'preorder'};
		checkoutState('preorder', false, false, {requires_preorder_decision: 'true', openinghours: r.openinghours || '',
			openinghours_ranges: r.openinghours_ranges || [], title: 'Vorbestellung',
			details: err || 'Der Lieferdienst hat gerade geschlossen.'});
	} else {
		checkoutFailed(body == null ? 'Keine Verbindung zum Server. Bitte versuchen Sie es erneut.'
			: err || 'Die Bestellung wurde nicht angenommen.');
	}
}

/* ---- entry points called by CoreAdapter ---- */

// [shopData, {}, {}, devInfo]
function initCore(key) {
	try {
		var a = args(key), d = typeof a[0] === 'string' ? JSON.parse(a[0]) : a[0], sh = d && d.shop;
		if (!sh || !d.menu) throw 'shop data without shop or menu';
		S = {menu: d.menu, shop: sh, dev: a[3] || {}, arts: {}, pages: {}, lines: [], nextLine: -1, edit: null, checkout: null,
			opts: {'2': '', '4': 0, '6': [], '7': {selectable: true, value: 0}}};
		indexItems(d.menu.items);
		S.areas = d.areas && d.areas.length ? d.areas : [{delivery_area_id: 0, ident: sh.zipcode || '', zipcode: sh.zipcode || '',
			city: sh.city || '', sub_displayname: '', min_order: sh.min_order || 0, delivery_cost: sh.delivery_cost || 0,
			free_delivery: sh.free_delivery || 0}];
		var pick = parse(ShopCoreDelegate.chooseDeliveryAreaForShop(js(sh), js(S.areas)));
		S.area = find(S.areas, pick && pick.delivery_area_id, 'delivery_area_id') || S.areas[0];
		var conf = d.config || {}, res = d.res || {}, store = d.store || {};
		conf.colors = conf.colors || {};
		conf.info = conf.info || {};
		conf.colors.artth_bg = conf.colors.artth_bg || '#B22222';   // screens unbox these header colours
		conf.colors.artth_fg = conf.colors.artth_fg || '#FFFFFF';
		each(d.menu.items, function (g) { if (!conf.opening_page && g.skey) conf.opening_page = g.skey; });
		if (res.logo_hash == null) res.logo_hash = sh.logo_hash;
		if (res.shopdata_hash == null) res.shopdata_hash = sh.shopdata_hash;
		if (store.order_survey_id == null) store.order_survey_id = 0;
		ShopCoreDelegate.didInitCore(js(res), js(conf), js({store: store}));
		mergeOptions({});
	} catch (e) {
		S = null;
		log('initCore', e);
		ShopCoreDelegate.didFailInitCore('Die Speisekarte konnte nicht geladen werden.', js({error: String(e)}));
	}
}

// [] or [{skey:""}]: the root; [{skey:"S"}]: that page; [{},{cid:'N'}]: just the article N.
var getShopItems = blocking('getShopItems', null, function (a) {
	var q = a[0] || {}, c = a[1], e = c && S.arts[c.cid];
	if (c) return js({id: c.cid, name: e ? e.art.name : '',
		items: !e || e.alt ? [] : [e.variant ? outVariant(e.art, e.variant) : outArticle(e.art)]});
	if (q.skey) return js(S.pages[q.skey] ? outGroup(S.pages[q.skey], true) : {id: -1, name: '', skey: q.skey, items: []});
	return js({id: 0, name: S.shop.displayname || '', desc: '', skey: '', items: outChildren(S.menu.items, true, [])});
});

// [{id:ID},]: an article, a variant (from VariantChooserActivity) or a cart line's source.
function beginAddShopItemToCart(key) {
	var q = {};
	try {
		q = args(key)[0];
		var e = S.arts[q.id];
		if (!e) throw 'unknown article ' + q.id;
		var it = {art: e.art, variant: e.variant || null, alt: e.alt || null, counts: {}}, same = null;
		var alts = (it.variant && it.variant.alternatives) || it.art.alternatives || [];
		var shown = it.variant ? outVariant(it.art, it.variant) : outArticle(it.art);
		if (!it.alt && alts.length) {   // only an offered alternative counts, not a stale answer
			var pick = parse(ShopCoreDelegate.offerAlternativesForShopItem(js(shown), js(outAlts({}, alts).alternatives)));
			it.alt = find(alts, pick && pick.id);
		}
		if (!it.variant && it.art.variants && it.art.variants.length) it.variant = it.art.variants[0];
		each(S.lines, function (l) {
			if (l.item.art === it.art && l.item.variant === it.variant && l.item.alt === it.alt && !chosen(l.item).length) same = l;
		});
		var n = selectionsOf(it).length;
		var ok = yes(ShopCoreDelegate.shouldAddShopItemToCart(js(shown), same ? js(outLine(same)) : 'null', !!it.alt, n > 0));
		S.edit = {item: it, line: null, reportId: q.id, msgs: {}};
		if (ok && !unmetSelection(it)) return finishEdit();
		if (n) return provideSelection();
		S.edit = null;
		ShopCoreDelegate.didFailAddShopItemToCart(js({id: q.id, name: it.art.name}),
			'Der Artikel wurde nicht in den Warenkorb gelegt.', '{}');
	} catch (x) {
		log('beginAddShopItemToCart', x);
		ShopCoreDelegate.didFailAddShopItemToCart(js({id: q.id}), 'Der Artikel ist nicht verf\u00fcgbar.', js({error: String(x)}));
	}
}

// [{items:[{id, items:[{id, cur_count}]}]}]: all selections; a limit hit or a missing choice asks again.
var commitItemSelection = entry('commitItemSelection', function (a) {
	var e = S.edit, msg = '';
	if (!e) return log('commitItemSelection', 'nothing is being edited');
	each(a[0].items, function (s) { msg = applySelection(e, s) || msg; });
	if (msg || unmetSelection(e.item)) return provideSelection();
	finishEdit();
});

// [{id, items:[{id, cur_count}]}] -> all selections of the item being edited
var updateItemSelection = blocking('updateItemSelection', '[]', function (a) {
	if (!S.edit) return '[]';
	applySelection(S.edit, a[0]);
	return js(outSelections(S.edit));
});

// [{id}]: a cart line. Its end is reported for that line, the item that CoreAdapter was given.
var beginEditCartItem = entry('beginEditCartItem', function (a) {
	var l = find(S.lines, a[0].id), it = l && l.item;
	if (!l || !selectionsOf(it).length) return log('beginEditCartItem', 'line ' + a[0].id + ' is not editable');
	it = {art: it.art, variant: it.variant, alt: it.alt, counts: JSON.parse(js(it.counts))};   // a copy: cancel keeps the line
	S.edit = {item: it, line: l, reportId: l.id, msgs: {}};
	provideSelection();
});

function cancelEditCurrentCartItem() { if (S) S.edit = null; }

var removeItemFromCart = entry('removeItemFromCart', function (a) {
	var l = find(S.lines, a[0].id);
	if (!l) return log('removeItemFromCart', 'no line ' + a[0].id);
	S.lines.splice(S.lines.indexOf(l), 1);
	if (S.edit && S.edit.line === l) S.edit = null;
	notifyCart();
});

var setCartOptions = entry('setCartOptions', function (a) { mergeOptions(a[0] || {}); });

function checkoutCart() {
	try {
		if (!S || S.checkout) return;
		var v = orderValues(), o = S.opts, min = S.area.min_order || 0;
		var problem = !S.lines.length ? 'Ihr Warenkorb ist leer.'
			: v.sum < min ? 'Der Mindestbestellwert von ' + euro(min) + ' ist noch nicht erreicht.'
			: !o['3'] ? 'Bitte w\u00e4hlen Sie eine Lieferadresse.'
			: !o['1'][o['5']] ? 'Bitte w\u00e4hlen Sie eine Zahlungsart.' : null;
		if (problem) return ShopCoreDelegate.didFailCheckout(problem, '{}');
		if (yes(ShopCoreDelegate.shouldProcessCheckout())) submitOrder(false);
	} catch (x) {
		log('checkoutCart', x);
		if (S) S.checkout = null;
		ShopCoreDelegate.didFailCheckout('Die Bestellung konnte nicht gesendet werden.', js({error: String(x)}));
	}
}

// ["state", 0/1]: the answer to the preorder question, or the end of the payment page.
var setCheckoutOutcome = entry('setCheckoutOutcome', function (a) {
	var c = S.checkout, ok = a[1] == 1;
	if (!c || c.state !== String(a[0])) return log('setCheckoutOutcome', 'no pending state ' + a[0]);
	if (c.state === 'preorder') {
		if (ok) submitOrder(true); else checkoutFailed('Die Bestellung wurde abgebrochen.');
	} else if (c.state === 'payment') {
		if (ok) checkoutDone(c.answer); else checkoutFailed('Die Zahlung wurde nicht abgeschlossen.');
	}
});

// The cart and the options as a string, for replayState on a new core with the same shop data.
var getReplayableState = blocking('getReplayableState', '', function () {
	return js({v: 1, opts: S.opts, lines: map(S.lines, function (l) {
		var it = l.item;
		return {id: l.id, src: l.src, art: it.art.id, variant: it.variant && it.variant.id, alt: it.alt && it.alt.id,
			counts: it.counts};
	})});
});

var replayState = blocking('replayState', 'false', function (a) {
	var st = JSON.parse(a[0]);
	S.lines = [];
	each(st.lines, function (l) {
		var e = S.arts[l.art], v = e && find(e.art.variants, l.variant);
		if (!e) return;   // the article has left the menu
		var alt = find((v && v.alternatives) || e.art.alternatives, l.alt);
		S.lines.push({id: l.id, src: l.src, item: {art: e.art, variant: v, alt: alt, counts: l.counts || {}}});
		S.nextLine = Math.min(S.nextLine, l.id - 1);
	});
	mergeOptions(st.opts || {});
	return 'true';
});
