/*
 * Shared base for key-and-optional-value parameters such as form and query-string parameters.
 * Subclasses override type() to report their own value type and pass key and value to the
 * protected constructor.
 */
package com.alvefen.httpserver.value;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class HttpParameter implements HttpValue{

	public static final @NonNull HttpValueType<HttpParameter> type = new HttpValueType<>(HttpValueType.HttpValueKey.path,HttpParameter.class);
	@Override
	public @NonNull HttpValueType<? extends HttpParameter> type() {return type;}
	
	private final @NonNull String key;
	private final @Nullable String value;
	
	protected HttpParameter(@NonNull String key, @Nullable String value) {
		this.key = key;
		this.value = value;
	}
	
	@Override
	public @NonNull String key() {return key;}
	@Override
	public @Nullable String value() {return value;}
	
	@SideEffectFree
	@Override
	@SuppressWarnings("value")
	public @NonNull String toString() {
		// Leaves out the colon when value is null: key "id" with value "7" gives the type key
		// followed by "[id:7]", and with a null value "[id]".
		return type().typeKey() + "[" + key +(value == null ? "" : (":" + value)) + "]";
	}
}
