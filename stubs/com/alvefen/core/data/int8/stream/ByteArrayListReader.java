/*
 * Stand-in for the maker's core library: a queue of byte arrays that one thread writes and
 * another reads, the reader waiting for bytes until the writer closes.
 */
package com.alvefen.core.data.int8.stream;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.array.ImmutableByteArray;

import java.util.ArrayDeque;

public final class ByteArrayListReader {
	private final ArrayDeque<ByteArray> arrays = new ArrayDeque<>();
	private int headOffset = 0;
	private int available = 0;
	private boolean writerClosed = false;

	private ByteArrayListReader() {
	}

	public static ByteArrayListReader blockingReader() {
		return new ByteArrayListReader();
	}

	public synchronized void write(ByteArray data) {
		if (data.size() > 0) {
			arrays.add(data);
			available += data.size();
			notifyAll();
		}
	}

	public synchronized void closeWriter() {
		writerClosed = true;
		notifyAll();
	}

	/**
	 * The bytes buffered now.
	 */
	public synchronized int available() {
		return available;
	}

	/**
	 * Waits until bytes are buffered or the writer has closed; false once all is read.
	 */
	public synchronized boolean hasMore() throws InterruptedException {
		while (available == 0 && !writerClosed)
			wait();
		return available > 0;
	}

	/**
	 * Waits until len bytes are buffered or the writer has closed, then takes up to len bytes.
	 */
	public synchronized ByteArray readArray(int len) throws InterruptedException {
		while (available < len && !writerClosed)
			wait();
		byte[] out = new byte[Math.min(len, available)];
		int done = 0;
		while (done < out.length) {
			ByteArray head = arrays.peek();
			int take = Math.min(out.length - done, head.size() - headOffset);
			head.write(headOffset, out, done, take);
			done += take;
			headOffset += take;
			if (headOffset == head.size()) {
				arrays.remove();
				headOffset = 0;
			}
		}
		available -= out.length;
		return new ImmutableByteArray(out);
	}
}
