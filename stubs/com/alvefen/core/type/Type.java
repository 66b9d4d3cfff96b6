/*
 * Stand-in for the maker's core library: a type identified by its key, which knows the
 * conversions registered from and to other types.
 */
package com.alvefen.core.type;

import com.alvefen.core.system.ActorContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Type<T> {
	@FunctionalInterface
	public interface Conversion<F, R> {
		R convert(ActorContext ctx, F from);
	}

	protected final TypeKey<T> typeKey;
	final Map<Type<?>, Conversion<?, ?>> fromConversions = new ConcurrentHashMap<>();
	final Map<Type<?>, Conversion<?, ?>> toConversions = new ConcurrentHashMap<>();

	public Type(TypeKey<T> typeKey) {
		this.typeKey = typeKey;
	}

	public TypeKey<T> typeKey() {
		return typeKey;
	}

	@SuppressWarnings("unchecked")
	public T cast(Object obj) {
		return (T)obj;
	}

	/**
	 * The Java type of the value's class.
	 */
	public static Type<?> valueOf(Object value) {
		return JavaType.forClass(value.getClass());
	}

	/**
	 * Converts a value of the type from to this type, through a conversion that this type
	 * registered from it or that it registered to this type.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public T convert(ActorContext ctx, Type<?> from, Object value) {
		if (from == this)
			return cast(value);
		Conversion conversion = fromConversions.get(from);
		if (conversion == null)
			conversion = from.toConversions.get(this);
		if (conversion == null)
			throw new IllegalArgumentException("No conversion from " + from + " to " + this);
		return cast(conversion.convert(ctx, value));
	}

	@Override
	public String toString() {
		return String.valueOf(typeKey);
	}
}
