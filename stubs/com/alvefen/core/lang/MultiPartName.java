/*
 * Stand-in for the maker's core library: a dotted name made of parts, such as a package path
 * followed by a class name.
 */
package com.alvefen.core.lang;

import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.data.int8.codec.TextCodec;

import java.util.Arrays;

public final class MultiPartName {
	private final String[] parts;

	public MultiPartName(String... parts) {
		this.parts = parts.clone();
	}

	/**
	 * The package parts followed by the simple name of the class.
	 */
	public static MultiPartName fromClass(Class<?> cls) {
		String pkg = cls.getPackageName();
		return (pkg.isEmpty() ? new MultiPartName() : new MultiPartName(pkg.split("\\.")))
				.append(cls.getSimpleName());
	}

	/**
	 * Returns a new name; this one is left as it is.
	 */
	public MultiPartName append(String... more) {
		String[] joined = Arrays.copyOf(parts, parts.length + more.length);
		System.arraycopy(more, 0, joined, parts.length, more.length);
		return new MultiPartName(joined);
	}

	public String shortName() {
		return parts[parts.length - 1];
	}

	public void digest(DigestWriter digest) {
		digest.write(TextCodec.utf8, toString());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MultiPartName comp && Arrays.equals(parts, comp.parts);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(parts);
	}

	@Override
	public String toString() {
		return String.join(".", parts);
	}
}
