/*
 * Holds one path parameter: its positive position in the path, a key, and an optional value.
 * Attribute keys for a position are named "p" followed by the index, and the string form shows the
 * index and value but not the key.
 */
package com.alvefen.httpserver.value;

import com.alvefen.core.util.CommonUtil;

import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class HttpPathParameter implements HttpValue{

	public static final @NonNull HttpValueType<HttpPathParameter> type = new HttpValueType<>(HttpValueType.HttpValueKey.path,HttpPathParameter.class);
	@Override
	public @NonNull HttpValueType<HttpPathParameter> type() {return type;}
	
	/**
	 * Must be positive; the "p" + index attribute name depends on it.
	 */
	private final @Positive int index;
	
	public HttpPathParameter(@Positive int index, @NonNull String key, @Nullable String value) {
		this.index = index;
		this.key = key;
		this.value = value;
	}
	public @Positive int index() {return index;}

	
	private final @NonNull String key;
	private final @Nullable String value;
	@Override
	public @NonNull String key() {return key;}
	@Override
	public @Nullable String value() {return value;}
	
	/**
	 * Passes a label, the key and the value to CommonUtil.asNonNull, for callers that need a
	 * non-null value rather than the nullable value().
	 */
	public @NonNull String getValue() {
		return CommonUtil.asNonNull("PathParameter",key,value);
	}
	
	@SideEffectFree
	@Override
	@SuppressWarnings("value")
	public @NonNull String toString() {
		// Index 2 with value "abc" gives "HttpPathValue[2:abc]"; with a null value it gives
		// "HttpPathValue[2]".
		return "HttpPathValue[" + index +(value == null ? "" : (":" + value)) + "]";
	}
	public static HttpValueType.@NonNull HttpValueAttrKey attrKey(@Positive int index) {
		// Index 3 maps to the attribute id "p3" under this value type.
		return attrKey("p" + index);
	}
	
	public static HttpValueType.@NonNull HttpValueAttrKey attrKey(@NonNull String id) {
		return type.attrKey(id);
	}
}
