/*
 * Represents one HTTP header as a key and a raw string value. The private constructor means only
 * the nested leading and trailing subclasses can exist, and they differ only in the value type
 * they report and in the attribute keys they build. Callers can read the raw string or pass an
 * HttpHeaderKey to turn it into a typed value, and doesKeyMatch compares header names without
 * regard to case.
 */
package com.alvefen.httpserver.value;

import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.http.header.HttpHeaderKey;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class HttpHeaderValue implements HttpValue{
	private final @NonNull String key;
	private final @NonNull String value;
	
	
	private HttpHeaderValue(@NonNull String key, @NonNull String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public abstract @NonNull HttpValueType<? extends HttpHeaderValue> type();

	@Override
	public @NonNull String key() {
		return key;
	}

	/**
	 * Delegates parsing to the header key, so the result type and any parse failure come from that
	 * key's toValue.
	 */
	public <T> @NonNull T value(@NonNull HttpHeaderKey<T> header) {
		return header.toValue(value);
	}
	
	@Override
	public @NonNull String value() {
		return value;
	}
	
	@SuppressWarnings("return")
	public boolean doesKeyMatch(@NonNull HttpHeaderKey<?> key) {
		// Case-insensitive compare against the key's valueKey, so "Content-Type" matches a key
		// whose valueKey is "content-type".
		return String.CASE_INSENSITIVE_ORDER.compare(key(),key.valueKey()) == 0;
	}
	
	public @NonNull String value(@NonNull String defaultValue) {
		// Returns the stored value when it is not null, otherwise defaultValue; the constructor
		// takes a non-null value, so the default only applies if a null got through.
		return CommonUtil.firstNonNull(value,defaultValue);
	}
	

	
	
	public static class HttpLeadingHeader extends HttpHeaderValue {
		public HttpLeadingHeader(@NonNull String key, @NonNull String value) {
			super(key, value);
		}
		

		public static final @NonNull HttpValueType<HttpLeadingHeader> type = new HttpValueType<>(
				HttpValueType.HttpValueKey.leadingHeader,
				HttpLeadingHeader.class);

		@Override
		public @NonNull HttpValueType<HttpLeadingHeader> type() {return type;}
		
		public static HttpValueType.@NonNull HttpValueAttrKey attrKey(@NonNull String id) {
			return type.attrKey(id);
		}
		

	}
	
	public static class HttpTrailingHeader extends HttpHeaderValue {

		public HttpTrailingHeader(@NonNull String key, @NonNull String value) {
			super(key, value);
		}
		
		
		public static final @NonNull HttpValueType<HttpTrailingHeader> type = new HttpValueType<>(
				HttpValueType.HttpValueKey.trailingHeader,
				HttpTrailingHeader.class);

		@Override
		public @NonNull HttpValueType<HttpTrailingHeader> type() {return type;}
		
		public static HttpValueType.@NonNull HttpValueAttrKey attrKey(@NonNull String id) {
			return type.attrKey(id);
		}
		

	}
	
	@SideEffectFree
	@Override
	@SuppressWarnings("value")
	public @NonNull String toString() {
		// Prints a single line keyed by the header name.
		return TextPrinter.forClass(getClass())
			.printKeyValueLine(key,value)
			.done().toString();
	}
}
