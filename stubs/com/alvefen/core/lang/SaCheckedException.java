/*
 * Stand-in for the maker's core library: a checked exception named by a key, whose message is a
 * template filled from the details added to it.
 */
package com.alvefen.core.lang;

import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.system.ActorContext;

public class SaCheckedException extends Exception {
	private static final long serialVersionUID = 1L;
	private final MultiPartName key;
	private final MutableDetails<Object> details = new MutableDetails<>();

	public SaCheckedException(MultiPartName key, String message, Throwable cause) {
		super(message, cause);
		this.key = key;
	}

	public SaCheckedException add(String key, Object value) {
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
