/*
 * Stand-in for the maker's core library: the Java types of strings and whole numbers, which
 * convert from their decimal text.
 */
package com.alvefen.core.type;

public final class JavaTypes {
	public static final JavaType<String> string = JavaType.forClass(String.class);
	public static final JavaType<Integer> int32 = JavaType.forClass(Integer.class)
			.convertsFrom(string, (ctx, text) -> Integer.valueOf(text.trim()));
	public static final JavaType<Long> int64 = JavaType.forClass(Long.class)
			.convertsFrom(string, (ctx, text) -> Long.valueOf(text.trim()));

	private JavaTypes() {
	}
}
