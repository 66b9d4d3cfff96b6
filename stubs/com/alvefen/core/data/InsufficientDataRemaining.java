/*
 * Stand-in for the maker's core library: a read past the end of a byte array.
 */
package com.alvefen.core.data;

public class InsufficientDataRemaining extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InsufficientDataRemaining(String source, int offset, int len, int remaining) {
		super(source + ": " + len + " byte(s) at offset " + offset + " asked for, " + remaining + " remaining");
	}
}
