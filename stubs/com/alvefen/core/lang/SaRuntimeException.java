/*
 * Stand-in for the maker's core library: the unchecked twin of SaCheckedException.
 */
package com.alvefen.core.lang;

import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.typedkey.TypedValueKey;

public class SaRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final MultiPartName key;
	private final MutableDetails<Object> details = new MutableDetails<>();

	public SaRuntimeException(MultiPartName key, String message, Throwable cause) {
		super(message, cause);
		this.key = key;
	}

	public SaRuntimeException add(String key, Object value) {
		details.add(key, value);
		return this;
	}

	public <T> SaRuntimeException add(TypedValueKey<String, T> key, T value) {
		details.add(key, value);
		return this;
	}

	protected MutableDetails<Object> makeDetails() {
		return new MutableDetails<>(details);
	}

	public MultiPartName toKey() {
		return key;
	}

	public String getMessage(ActorContext ctx) {
		return makeDetails().format(getMessage(), getCause());
	}
}
