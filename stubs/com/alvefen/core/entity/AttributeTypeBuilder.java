/*
 * Stand-in for the maker's core library: adds something to an attribute type.
 */
package com.alvefen.core.entity;

public interface AttributeTypeBuilder {
	void build(AttributeType<?> attrType);
}
