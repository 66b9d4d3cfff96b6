/*
 * Stand-in for the maker's core library: the detail key under which a log entry's message
 * template is kept.
 */
package com.alvefen.core.log.impl;

import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.typedkey.TypedValueKey;

public final class LogEntry {
	public static final TypedValueKey<String, String> messageKey =
			TypedValueKey.valueOf("message", JavaTypes.string);

	private LogEntry() {
	}
}
