/*
 * Stand-in for the maker's core library: marks an entity type, or one of its attributes, as part
 * of a generated wrapper class; an attribute may name the type its getter returns.
 */
package com.alvefen.core.entity.codegen;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.Type;

public final class WrapperClassFile {
	final MultiPartName beanName;
	final Type<?> getterType;
	final int version;

	private WrapperClassFile(MultiPartName beanName, Type<?> getterType, int version) {
		this.beanName = beanName;
		this.getterType = getterType;
		this.version = version;
	}

	public static WrapperClassFile beanSupport(MultiPartName beanName, int version) {
		return new WrapperClassFile(beanName, null, version);
	}

	public static WrapperClassFile beanAttrSupport(MultiPartName beanName, int version, int flags) {
		return new WrapperClassFile(beanName, null, version);
	}

	public static WrapperClassFile beanAttrSupport(MultiPartName beanName, Type<?> getterType, int version, int flags) {
		return new WrapperClassFile(beanName, getterType, version);
	}
}
