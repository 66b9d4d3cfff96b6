/*
 * Stand-in for the maker's core library: the kinds of objects that have a text form.
 */
package com.alvefen.core.text.entity;

public interface TextNature {
	interface TextEntityNature {
		TextEntity toTextEntity();
	}
}
