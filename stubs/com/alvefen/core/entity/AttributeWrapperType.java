/*
 * Stand-in for the maker's core library: shows an attribute stored as R as a value of type W.
 */
package com.alvefen.core.entity;

import com.alvefen.core.type.Type;

public final class AttributeWrapperType<W, R> {
	final AttributeType<R> attributeType;
	final Type<W> wrapperType;

	public AttributeWrapperType(AttributeType<R> attributeType, Type<W> wrapperType) {
		this.attributeType = attributeType;
		this.wrapperType = wrapperType;
	}
}
