/*
 * Query-string parameter value: a key and an optional value, tagged with the queryParameter value
 * type. attrKey builds attribute keys under that type from a caller-chosen id.
 */
package com.alvefen.httpserver.value;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class HttpQueryStringParameter extends HttpParameter{
	public static final @NonNull HttpValueType<HttpQueryStringParameter> type = new HttpValueType<>(
			HttpValueType.HttpValueKey.queryParameter,
			HttpQueryStringParameter.class);
	
	public HttpQueryStringParameter(@NonNull String key, @Nullable String value) {
		super(key, value);
	}

	@Override
	public @NonNull HttpValueType<HttpQueryStringParameter> type() {return type;}
	
	public static HttpValueType.@NonNull HttpValueAttrKey attrKey(@NonNull String id) {
		return type.attrKey(id);
	}

}
