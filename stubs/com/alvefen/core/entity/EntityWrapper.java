/*
 * Stand-in for the maker's core library: the base of a class that reads and writes an entity's
 * attributes.
 */
package com.alvefen.core.entity;

import com.alvefen.core.system.ActorContext;

public class EntityWrapper {
	protected final ActorContext ctx;
	protected final Entity entity;

	public EntityWrapper(ActorContext ctx, Entity entity) {
		this.ctx = ctx;
		this.entity = entity;
	}

	public void reset() {
		entity.reset();
	}

	/**
	 * The stand-in's entities need nothing done once they are filled in.
	 */
	public void complete() {
	}

	protected <T> Attribute<T> attribute(AttributeType<T> attrType) {
		return new Attribute<>(entity, attrType);
	}

	protected <W, R> AttributeWrapper<W, R> attributeWrapper(AttributeWrapperType<W, R> wrapperType) {
		return new AttributeWrapper<>(attribute(wrapperType.attributeType), wrapperType);
	}
}
