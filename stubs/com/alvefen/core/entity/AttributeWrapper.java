/*
 * Stand-in for the maker's core library: reads and writes an attribute as its wrapper type,
 * converting through the types' registered conversions.
 */
package com.alvefen.core.entity;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.CommonUtil;

public final class AttributeWrapper<W, R> {
	private final Attribute<R> attribute;
	private final AttributeWrapperType<W, R> type;

	AttributeWrapper(Attribute<R> attribute, AttributeWrapperType<W, R> type) {
		this.attribute = attribute;
		this.type = type;
	}

	public void setValue(ActorContext ctx, W value) {
		attribute.setValue(value == null ? null
				: type.attributeType.valueType().convert(ctx, type.wrapperType, value));
	}

	public W tryGetValue(ActorContext ctx) {
		R raw = attribute.tryGetValue();
		return raw == null ? null : type.wrapperType.convert(ctx, type.attributeType.valueType(), raw);
	}

	public W getValue(ActorContext ctx) {
		return CommonUtil.asNonNull(type.attributeType.name(), tryGetValue(ctx));
	}
}
