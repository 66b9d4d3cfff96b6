/*
 * Stand-in for the maker's core library: the value of one attribute of one entity.
 */
package com.alvefen.core.entity;

public final class Attribute<T> {
	private final Entity entity;
	private final AttributeType<T> type;

	Attribute(Entity entity, AttributeType<T> type) {
		this.entity = entity;
		this.type = type;
	}

	public T tryGetValue() {
		return entity.get(type);
	}

	public void setValue(T value) {
		entity.set(type, value);
	}
}
