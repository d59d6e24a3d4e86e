package de.alrivel.stubs.server;

import de.alrivel.stubs.server.Json.Obj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Replacement server (test code): the app's forms. POST feedback, data={email, comment}
 * (the contact form), and POST suggest_store, data={storename, phone_local_number, phone_area_code,
 * city} (a shop suggestion): each is kept in memory with the time it came, and the answer counts them.
 */
public final class FormApi {

	/** What the contact form sent, oldest first. */
	public final List<Obj> feedback = Collections.synchronizedList(new ArrayList<>());
	/** The suggested shops, oldest first. */
	public final List<Obj> suggestions = Collections.synchronizedList(new ArrayList<>());

	public void register(Router r) {
		r.post(StubServer.API_HOSTS, "/api/2/feedback", req -> keep(req, feedback));
		r.post(StubServer.API_HOSTS, "/api/2/suggest_store", req -> keep(req, suggestions));
	}

	private static Reply keep(Request req, List<Obj> into) {
		Obj data = Json.parseObj(req.form("data") == null ? "{}" : req.form("data"));
		data.put("time", System.currentTimeMillis() / 1000);
		into.add(data);
		return Reply.json(Json.obj("success", 1, "count", into.size()));
	}
}
