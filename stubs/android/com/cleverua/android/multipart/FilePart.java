/*
 * Stand-in for com.cleverua.android.multipart.FilePart (an outside multipart library that no Maven
 * registry serves). Written from the app's callers; hands on to httpmime 4.5.14.
 */
package com.cleverua.android.multipart;

import java.io.File;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * A file upload field: the file's bytes under the given file name and content type. The file is
 * read when the entity is written.
 */
public class FilePart extends Part {

	private final File file;
	private final String fileName;
	private final ContentType contentType;

	public FilePart(String name, File file, String fileName, String contentType) {
		super(name);
		this.file = file;
		this.fileName = fileName != null ? fileName : file.getName();
		this.contentType = contentType != null ? ContentType.create(contentType) : ContentType.APPLICATION_OCTET_STREAM;
	}

	@Override
	void addTo(MultipartEntityBuilder builder) {
		builder.addBinaryBody(getName(), file, contentType, fileName);
	}
}
