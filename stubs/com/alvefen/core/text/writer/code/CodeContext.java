/*
 * Stand-in for the maker's core library: the Java source being generated, which collects the
 * imports it needs.
 */
package com.alvefen.core.text.writer.code;

public interface CodeContext {
	void addImport(Class<?> cls);
}
