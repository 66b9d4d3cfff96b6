/*
 * Stand-in for the maker's core library: gives an entity type a text form under a name.
 */
package com.alvefen.core.text.entity;

import com.alvefen.core.entity.Entity;

import java.util.function.Function;

public final class TextEntityType {
	public static final Function<Entity, TextEntity> facetKey = TextEntity::new;

	final String name;

	private TextEntityType(String name) {
		this.name = name;
	}

	public static TextEntityType support(String name) {
		return new TextEntityType(name);
	}
}
