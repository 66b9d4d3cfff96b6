/*
 * Stand-in for the maker's core library: small null, cast and sleep helpers.
 */
package com.alvefen.core.util;

import java.time.Duration;

public final class CommonUtil {
	private CommonUtil() {
	}

	public static <T> T asNonNull(T value) {
		return asNonNull("value", value);
	}

	public static <T> T asNonNull(String label, T value) {
		if (value == null)
			throw new NullPointerException(label + " is null");
		return value;
	}

	public static <T> T asNonNull(String label, Object key, T value) {
		return asNonNull(label + " " + key, value);
	}

	public static <T> T tryCast(Class<T> cls, Object obj) {
		return cls.isInstance(obj) ? cls.cast(obj) : null;
	}

	public static <T> T firstNonNull(T value, T fallback) {
		return value != null ? value : fallback;
	}

	/**
	 * False when the sleep was interrupted; the interrupt flag is set again.
	 */
	public static boolean trySleep(Duration duration) {
		try {
			Thread.sleep(duration.toMillis());
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
