/*
 * Unchecked exception that always carries the same three-part name, a fixed message about the
 * client closing the connection, and no cause, so every instance reports the same way.
 */
package com.alvefen.httpserver.lang;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ClientClosedException
	extends SaRuntimeException {
	
	private static final long serialVersionUID = 1L;

	public ClientClosedException() {
		super(new MultiPartName(
				"safeature",
				"httpserver",
				"clientclosed"
				),
				"The client has closed the connection.",
				null
			);
	}
}
