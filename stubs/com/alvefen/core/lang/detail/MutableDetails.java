/*
 * Stand-in for the maker's core library: named values that fill a message template. In a
 * template, $[#1] and $[#2] are positional arguments, $[name] or $[#name] a named detail, and
 * $[exception] or $[cause] the Throwable argument. Text after the name inside the brackets, and
 * a trailing '.', are ignored; a name with no value leaves the placeholder as it is.
 */
package com.alvefen.core.lang.detail;

import com.alvefen.core.type.typedkey.TypedValueKey;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MutableDetails<T> {
	private static final Pattern placeholder = Pattern.compile("\\$\\[#?([^\\]\\s.]+)[^\\]]*\\]");
	private final Map<String, T> values;

	public MutableDetails() {
		values = new LinkedHashMap<>();
	}

	public MutableDetails(MutableDetails<? extends T> details) {
		values = new LinkedHashMap<>(details.values);
	}

	public MutableDetails<T> add(String key, T value) {
		values.put(key, value);
		return this;
	}

	public <V extends T> MutableDetails<T> add(TypedValueKey<String, V> key, V value) {
		return add(key.key(), value);
	}

	public T get(String key) {
		return values.get(key);
	}

	public String format(String template, Object... args) {
		if (template == null)
			return null;
		Matcher m = placeholder.matcher(template);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String name = m.group(1);
			Object value;
			boolean found;
			if (name.chars().allMatch(Character::isDigit)) {
				int idx = Integer.parseInt(name) - 1;
				found = idx >= 0 && idx < args.length;
				value = found ? args[idx] : null;
			} else if (values.containsKey(name)) {
				found = true;
				value = values.get(name);
			} else if (name.equals("exception") || name.equals("cause")) {
				value = Arrays.stream(args).filter(Throwable.class::isInstance).findFirst().orElse(null);
				found = true;
			} else {
				found = false;
				value = null;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(found ? String.valueOf(value) : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
