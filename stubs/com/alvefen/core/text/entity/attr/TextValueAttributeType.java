/*
 * Stand-in for the maker's core library: gives an attribute a text value type.
 */
package com.alvefen.core.text.entity.attr;

import com.alvefen.core.text.entity.TextValueTypes;

public final class TextValueAttributeType {
	private final TextValueTypes valueType;

	private TextValueAttributeType(TextValueTypes valueType) {
		this.valueType = valueType;
	}

	public static TextValueAttributeType support(TextValueTypes valueType) {
		return new TextValueAttributeType(valueType);
	}

	public TextValueTypes valueType() {
		return valueType;
	}
}
