/*
 * Stand-in for the maker's core library: a wait that was interrupted or whose source closed.
 */
package com.alvefen.core.lang.sync;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaCheckedException;

public class SyncException extends SaCheckedException {
	private static final long serialVersionUID = 1L;

	public SyncException(MultiPartName key, String message, Throwable cause) {
		super(key, message, cause);
	}
}
