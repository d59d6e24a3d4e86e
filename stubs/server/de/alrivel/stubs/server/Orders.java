package de.alrivel.stubs.server;

import de.alrivel.stubs.server.Accounts.Account;
import de.alrivel.stubs.server.Json.Obj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement server (test code): the orders that order/submit took, kept in memory for
 * the whole run, for the endpoints that read them (ratings, tracking). An order is found by its did
 * or by its sdid (did plus the 8 characters of its tracking signature), or listed per account.
 */
public final class Orders {

	/** Order states: waiting for its payment page, then received by the shop. */
	public static final String PAYMENT = "payment", RECEIVED = "received";

	/** One order. {@link #data} is what the server computed from what the app sent. */
	public static final class Order {
		public final String did, sig;
		/** The orderer's account, or null for an order without login. */
		public final Account account;
		public final int storeId, areaId;
		/**
		 * items [{article_id, name, count, price (unit, with options), options [{id, name, count,
		 * price}]}], item_sum, delivery_cost, deposit, fee, discount, voucher (negative), tip, total
		 * (cents), payment_method, address (as the app sent it), note, preorder (0/1).
		 */
		public final Obj data;
		/** Epoch seconds: when the server took the order, and when it is to be delivered. */
		public volatile long received, due;
		private volatile String state;

		Order(String did, Account account, int storeId, int areaId, Obj data, long received, long due, String state) {
			this.did = did;
			this.sig = StubData.md5("track:" + did).substring(0, 8);
			this.account = account;
			this.storeId = storeId;
			this.areaId = areaId;
			this.data = data;
			this.received = received;
			this.due = due;
			this.state = state;
		}

		public String sdid() {
			return did + sig;
		}

		public String state() {
			return state;
		}

		/** Moves the order's times back, as if it had been sent that many seconds earlier (tests, instead of waiting). */
		public synchronized void moveBack(long seconds) {
			received -= seconds;
			due -= seconds;
		}

		public boolean isPreorder() {
			return data.integer("preorder") == 1;
		}
	}

	private final Map<String, Order> byDid = new LinkedHashMap<>();
	private final Map<String, Order> payments = new LinkedHashMap<>();
	private int next = 700001;

	/** Keeps a new order; with a payment token it waits in state PAYMENT until {@link #paid}. */
	public synchronized Order add(Account account, int storeId, int areaId, Obj data, long received, long due, String paymentToken) {
		Order o = new Order(String.valueOf(next++), account, storeId, areaId, data, received, due, paymentToken == null ? RECEIVED : PAYMENT);
		byDid.put(o.did, o);
		if (paymentToken != null) payments.put(paymentToken, o);
		return o;
	}

	/** The order still waiting for the payment with this token, or null. */
	public synchronized Order awaitingPayment(String token) {
		Order o = payments.get(token);
		return o != null && PAYMENT.equals(o.state) ? o : null;
	}

	/** Ends the payment with this token: the order is received. Null when there is none waiting. */
	public synchronized Order paid(String token) {
		Order o = awaitingPayment(token);
		if (o != null) o.state = RECEIVED;
		return o;
	}

	public synchronized Order byDid(String did) {
		return byDid.get(did);
	}

	/** The order of a tracking id (did + signature), or null when the signature is wrong. */
	public synchronized Order bySdid(String sdid) {
		Order o = sdid == null || sdid.length() <= 8 ? null : byDid.get(sdid.substring(0, sdid.length() - 8));
		return o != null && o.sdid().equals(sdid) ? o : null;
	}

	/** The account's received orders, oldest first. */
	public synchronized List<Order> of(Account account) {
		List<Order> list = new ArrayList<>();
		for (Order o : byDid.values()) {
			if (o.account == account && RECEIVED.equals(o.state)) list.add(o);
		}
		return list;
	}

	/** Every order, oldest first. */
	public synchronized List<Order> all() {
		return new ArrayList<>(byDid.values());
	}
}
