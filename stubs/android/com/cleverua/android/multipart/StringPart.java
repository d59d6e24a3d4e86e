/*
 * Stand-in for com.cleverua.android.multipart.StringPart (an outside multipart library that no
 * Maven registry serves). Written from the app's callers; hands on to httpmime 4.5.14.
 */
package com.cleverua.android.multipart;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * A text form field, sent as text/plain in ISO-8859-1.
 */
public class StringPart extends Part {

	private static final ContentType TEXT = ContentType.create("text/plain", Consts.ISO_8859_1);

	private final String value;

	public StringPart(String name, String value) {
		super(name);
		this.value = value == null ? "" : value;
	}

	@Override
	void addTo(MultipartEntityBuilder builder) {
		builder.addTextBody(getName(), value, TEXT);
	}
}
