/*
 * Stand-in for the maker's core library: the MIME types the program uses.
 */
package com.alvefen.core.io;

public final class CommonMimeType {
	public static final MimeType plain = new MimeType("text/plain");
	public static final MimeType html = new MimeType("text/html");
	public static final MimeType json = new MimeType("application/json");

	private CommonMimeType() {
	}
}
