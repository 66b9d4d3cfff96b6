/*
 * Stand-in for the maker's core library: the text form of an entity, one "name: value" line for
 * each attribute that has a text value type and a value.
 */
package com.alvefen.core.text.entity;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.text.entity.attr.TextValueAttributeType;

public final class TextEntity extends EntityWrapper {
	TextEntity(Entity entity) {
		super(null, entity);
	}

	@Override
	public String toString() {
		TextEntityType textType = entity.type().feature(TextEntityType.class);
		StringBuilder sb = new StringBuilder(textType == null ? entity.type().name().toString() : textType.name);
		sb.append('\n');
		for (AttributeType<?> attr : entity.type().attributes()) {
			TextValueAttributeType text = attr.feature(TextValueAttributeType.class);
			Object value = attribute(attr).tryGetValue();
			if (text != null && value != null)
				sb.append(attr.name()).append(": ").append(text.valueType().format(value)).append('\n');
		}
		return sb.toString();
	}
}
