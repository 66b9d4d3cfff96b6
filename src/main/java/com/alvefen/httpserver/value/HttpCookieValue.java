/*
 * Represents one HTTP cookie as an HTTP value, backed by a java.net.HttpCookie that holds its
 * path, domain, flags and max age. The value's key and value are copied from the cookie's name and
 * value when it is constructed. One constructor adopts an existing HttpCookie; the other copies
 * the fields of a Netty Cookie into a new HttpCookie. The leading and trailing nested subclasses
 * differ only in the value type they report and in the attribute keys they build.
 */
package com.alvefen.httpserver.value;

import com.alvefen.core.text.writer.TextPrinter;

import io.netty.handler.codec.http.cookie.Cookie;

import java.net.HttpCookie;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class HttpCookieValue implements HttpValue{
	private final @NonNull HttpCookie httpCookie;

	/**
	 * Package-private, so only classes in this package, such as the nested subclasses, can build
	 * the base part.
	 */
	HttpCookieValue(@NonNull HttpCookie httpCookie) {
		this.httpCookie = httpCookie;
		// Name and value are copied once; later changes to the HttpCookie through cookie() do not
		// change key() or value().
		key = httpCookie.getName();
		value = httpCookie.getValue();
	}
	
	/**
	 * Builds a new java.net.HttpCookie from the Netty cookie's name, value, domain, path, HttpOnly
	 * and Secure flags.
	 */
	HttpCookieValue(@NonNull Cookie cookie) {
		this.key = cookie.name();
		this.value = cookie.value();
		httpCookie = new HttpCookie(cookie.name(),cookie.value());
		httpCookie.setDomain(cookie.domain());
		httpCookie.setPath(cookie.path());
		httpCookie.setHttpOnly(cookie.isHttpOnly());
		httpCookie.setSecure(cookie.isSecure());
		long maxAge = cookie.maxAge();
		// Long.MIN_VALUE is Netty's marker for a cookie with no max age, so in that case
		// HttpCookie keeps its own default instead of receiving the marker.
		if (maxAge != Long.MIN_VALUE) { 
			httpCookie.setMaxAge(maxAge);
		}

	}

	@Override
	public abstract @NonNull HttpValueType<? extends HttpCookieValue> type();

	private final @NonNull String key;
	@Override
	public @NonNull String key() {return key;}
	
	private final @Nullable String value;
	@Override
	public @Nullable String value() {return value;}
	
	public @Nullable String path() {
		return httpCookie.getPath();
	}

	public boolean isHttpOnly() {
		return httpCookie.isHttpOnly();
	}

	public long maxAge() {
		return httpCookie.getMaxAge();
	}
	
	public boolean isSecure() {
		return httpCookie.getSecure();
	}
	
	/**
	 * Returns the backing HttpCookie itself, so callers can change the attributes that the
	 * accessors above report.
	 */
	public @NonNull HttpCookie cookie() {
		return httpCookie;
	}
	
	public static class HttpLeadingCookie extends HttpCookieValue {

		public HttpLeadingCookie(@NonNull HttpCookie httpCookie) {
			super(httpCookie);
		}
		
		public static final @NonNull HttpValueType<HttpLeadingCookie> type = new HttpValueType<>(
				HttpValueType.HttpValueKey.leadingCookie,
				HttpLeadingCookie.class);

		@Override
		public @NonNull HttpValueType<HttpLeadingCookie> type() {return type;}
		
		public static HttpValueType.@NonNull HttpValueAttrKey attrKey(@NonNull String id) {
			return type.attrKey(id);
		}
	}
	
	public static class HttpTrailingCookie extends HttpCookieValue {
		
		public HttpTrailingCookie(@NonNull HttpCookie httpCookie) {
			super(httpCookie);
		}

		public static final @NonNull HttpValueType<HttpTrailingCookie> type = new HttpValueType<>(
				HttpValueType.HttpValueKey.trailingCookie,
				HttpTrailingCookie.class);

		@Override
		public @NonNull HttpValueType<HttpTrailingCookie> type() {return type;}
		
		public static HttpValueType.@NonNull HttpValueAttrKey attrKey(@NonNull String id) {
			return type.attrKey(id);
		}
	}

	@SideEffectFree
	@SuppressWarnings("value")
	@Override
	public @NonNull String toString() {
		// Prints the cookie name and value as the first line, then path, domain, HttpOnly, secure
		// and discard; max age is not printed.
		return TextPrinter.forClass(getClass())
			.printKeyValueLine(key,value)
			.printKeyValueLine("path",httpCookie.getPath())
			.printKeyValueLine("domain",httpCookie.getDomain())
			.printKeyValueLine("httpOnly",httpCookie.isHttpOnly())
			.printKeyValueLine("secure",httpCookie.getSecure())
			.printKeyValueLine("discard",httpCookie.getDiscard())
			.done().toString();
	}
	
}
