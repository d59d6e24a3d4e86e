/*
 * Stand-in for com.cleverua.android.multipart.Part (an outside multipart library that no Maven
 * registry serves). Written from the app's callers; the encoding is done by httpmime 4.5.14.
 */
package com.cleverua.android.multipart;

import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * One named part of a {@link MultipartEntity}.
 */
public abstract class Part {

	private final String name;

	protected Part(String name) {
		this.name = name;
	}

	/** The form field name of this part. */
	public String getName() {
		return name;
	}

	/** Adds this part to the httpmime builder that encodes the entity. */
	abstract void addTo(MultipartEntityBuilder builder);
}
