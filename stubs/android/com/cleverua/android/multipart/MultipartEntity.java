/*
 * Stand-in for com.cleverua.android.multipart.MultipartEntity (an outside multipart library that
 * no Maven registry serves). Written from the app's callers; the multipart/form-data body is made
 * by httpmime 4.5.14 (MultipartEntityBuilder).
 */
package com.cleverua.android.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * A multipart/form-data request body made of {@link Part}s, with a random boundary.
 */
public class MultipartEntity extends AbstractHttpEntity {

	private static final char[] BOUNDARY_CHARS =
			"-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private final List<Part> parts = new ArrayList<Part>();
	private final String boundary;
	private HttpEntity encoded;

	public MultipartEntity() {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			sb.append(BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)]);
		}
		boundary = sb.toString();
	}

	public void addPart(Part part) {
		parts.add(part);
		encoded = null;
	}

	/** The httpmime entity for the parts added so far; made again after each addPart. */
	private HttpEntity encoded() {
		if (encoded == null) {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create()
					.setMode(HttpMultipartMode.STRICT)
					.setBoundary(boundary);
			for (Part part : parts) {
				part.addTo(builder);
			}
			encoded = builder.build();
		}
		return encoded;
	}

	@Override
	public Header getContentType() {
		return encoded().getContentType();
	}

	@Override
	public boolean isRepeatable() {
		return encoded().isRepeatable();
	}

	@Override
	public long getContentLength() {
		return encoded().getContentLength();
	}

	@Override
	public InputStream getContent() throws IOException {
		return encoded().getContent();
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		encoded().writeTo(out);
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
