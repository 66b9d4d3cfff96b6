/*
 * Form parameter value: a key and an optional value, tagged with the formParameter value type.
 * attrKey builds attribute keys under that type from a caller-chosen id.
 */
package com.alvefen.httpserver.value;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class HttpFormParameter extends HttpParameter{
	public static final @NonNull HttpValueType<HttpFormParameter> type = new HttpValueType<>(
			HttpValueType.HttpValueKey.formParameter,
			HttpFormParameter.class);
	
	public HttpFormParameter(@NonNull String key, @Nullable String value) {
		super(key, value);
	}

	@Override
	public @NonNull HttpValueType<HttpFormParameter> type() {return type;}
	
	public static HttpValueType.@NonNull HttpValueAttrKey attrKey(@NonNull String id) {
		return type.attrKey(id);
	}

}
