/*
 * Stand-in for the maker's core library: string helpers.
 */
package com.alvefen.core.util;

public final class StringUtil {
	private StringUtil() {
	}

	public static String spaces(int count) {
		return " ".repeat(count);
	}
}
