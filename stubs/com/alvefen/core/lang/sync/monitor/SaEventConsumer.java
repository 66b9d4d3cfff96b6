/*
 * Stand-in for the maker's core library: waits until a LatestEventSource has reached an event.
 */
package com.alvefen.core.lang.sync.monitor;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.sync.SyncException;

import java.time.Duration;

public class SaEventConsumer<E extends Enum<E>> {
	private final LatestEventSource<E> source;
	private final MultiPartName name;

	SaEventConsumer(LatestEventSource<E> source, MultiPartName name) {
		this.source = source;
		this.name = name;
	}

	public boolean waitForEvent(E event) throws SyncException {
		return source.waitForEvent(name, event, null);
	}

	/**
	 * False when the timeout passes before the event is reached.
	 */
	public boolean waitForEvent(E event, Duration timeout) throws SyncException {
		return source.waitForEvent(name, event, timeout);
	}

	@Override
	public String toString() {
		return name + " on " + source;
	}
}
