/*
 * Stand-in for the maker's core library: one attribute of an entity type, its value type and
 * the features and keys added to it.
 */
package com.alvefen.core.entity;

import com.alvefen.core.type.Type;

import java.util.ArrayList;
import java.util.List;

public final class AttributeType<T> {
	private final String name;
	private final Type<T> valueType;
	private final List<Object> features = new ArrayList<>();
	private final List<Object> keys = new ArrayList<>();

	AttributeType(String name, Type<T> valueType) {
		this.name = name;
		this.valueType = valueType;
	}

	public AttributeType<T> include(Object feature) {
		features.add(feature);
		return this;
	}

	public void addKeys(Object... more) {
		keys.addAll(List.of(more));
	}

	public String name() {
		return name;
	}

	public Type<T> valueType() {
		return valueType;
	}

	public <F> F feature(Class<F> cls) {
		return features.stream().filter(cls::isInstance).map(cls::cast).findFirst().orElse(null);
	}

	@Override
	public String toString() {
		return name;
	}
}
