/*
 * Stand-in for the maker's core library: holds the latest of a rising series of events, which
 * its consumers wait for.
 */
package com.alvefen.core.lang.sync.monitor;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.sync.SyncException;

import java.time.Duration;

public class LatestEventSource<E extends Enum<E>> {
	private final MultiPartName name;
	private E latest;
	private boolean closed = false;

	public LatestEventSource(MultiPartName name, E initial) {
		this.name = name;
		this.latest = initial;
	}

	public synchronized void publishEvent(E event) {
		latest = event;
		notifyAll();
	}

	public SaEventConsumer<E> newEventConsumer(String consumerName) {
		return new SaEventConsumer<>(this, name.append(consumerName));
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	/**
	 * A null timeout waits without limit.
	 */
	synchronized boolean waitForEvent(MultiPartName consumer, E event, Duration timeout)
	throws SyncException {
		long deadline = timeout == null ? 0 : System.nanoTime() + timeout.toNanos();
		try {
			while (latest.compareTo(event) < 0) {
				if (closed)
					throw new SyncException(consumer.append("closed"), "The event source closed", null);
				if (timeout == null) {
					wait();
				} else {
					long left = deadline - System.nanoTime();
					if (left <= 0)
						return false;
					wait(Math.max(1, left / 1_000_000));
				}
			}
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SyncException(consumer.append("interrupted"), "Interrupted while waiting", e);
		}
	}

	@Override
	public synchronized String toString() {
		return name + "[" + latest + (closed ? ", closed]" : "]");
	}
}
