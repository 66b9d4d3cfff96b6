/*
 * Stand-in for the maker's core library: the attribute values of one instance of an entity type.
 */
package com.alvefen.core.entity;

import com.alvefen.core.entity.handler.InitialValue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Entity {
	private final EntityType<?> type;
	private final Map<AttributeType<?>, Object> values = new HashMap<>();
	private final Map<Function<? super Entity, ?>, Object> facets = new ConcurrentHashMap<>();

	Entity(EntityType<?> type) {
		this.type = type;
		reset();
	}

	public EntityType<?> type() {
		return type;
	}

	/**
	 * Sets every attribute back to its initial value, or to none.
	 */
	void reset() {
		values.clear();
		for (AttributeType<?> attr : type.attributes()) {
			InitialValue initial = attr.feature(InitialValue.class);
			if (initial != null)
				values.put(attr, initial.value());
		}
	}

	<T> T get(AttributeType<T> attr) {
		return attr.valueType().cast(values.get(attr));
	}

	<T> void set(AttributeType<T> attr, T value) {
		values.put(attr, value);
	}

	@SuppressWarnings("unchecked")
	public <F> F getOrCreateFacet(Function<? super Entity, F> key) {
		return (F)facets.computeIfAbsent(key, k -> key.apply(this));
	}
}
