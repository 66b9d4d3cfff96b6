/*
 * Stand-in for the maker's core library: a named list of types.
 */
package com.alvefen.core.type;

import com.alvefen.core.lang.MultiPartName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class TypeCatalog implements Iterable<Type<?>> {
	private final MultiPartName name;
	private final List<Type<?>> types = new ArrayList<>();

	public TypeCatalog(MultiPartName name) {
		this.name = name;
	}

	public void registerTypes(Type<?>... types) {
		this.types.addAll(List.of(types));
	}

	@Override
	public Iterator<Type<?>> iterator() {
		return types.iterator();
	}

	public Stream<Type<?>> stream() {
		return types.stream();
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
