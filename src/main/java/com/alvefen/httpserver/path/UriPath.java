/*
 * Immutable view of a run of path segments inside a String array, bounded by a start index and a
 * length. subPath and removeTail make new views over the same array without copying, while toArray
 * copies just the visible segments out. Equality, hash and string form all cover only the visible
 * segments, so views at different offsets that show the same segments behave as equal.
 */
package com.alvefen.httpserver.path;

import com.alvefen.core.type.JavaType;
import com.alvefen.core.util.WebUtil;

import java.util.StringJoiner;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class UriPath {
	public static final @NonNull JavaType<UriPath> type = JavaType.forClass(UriPath.class);
	
	/**
	 * Shared with every view derived from this one; methods only read it, never change it.
	 */
	private final @NonNull String @NonNull[] parts;
	private final int startIdx;
	private final int length;
	
	UriPath(@NonNull String @NonNull[] parts,int startIdx,int length) {
		this.parts = parts;
		this.startIdx = startIdx;
		this.length = length;
	}
	
	/**
	 * The index is relative to the view, not to the backing array.
	 */
	public @NonNull String get(@NonNegative int idx) {
		if (idx >= 0 && idx < length) {
			return parts[startIdx+idx];
		} else {
			throw new IndexOutOfBoundsException(Integer.toString(idx));
		}
	}
	
	public @NonNull String @NonNull[] toArray() {
		@NonNull String[] array = new @NonNull String[length];
		System.arraycopy(parts, startIdx, array, 0, length);
		return array;
	}
	
	public @NonNull UriPath subPath(int index,int len) {
		// Checks that the slice fits within this view, for example index 1 with length 2 on a
		// three-segment path is allowed.
		if (index < 0 || (len+index) > this.length) {
			throw new IndexOutOfBoundsException();
		}
		return new UriPath(this.parts, this.startIdx+index, len);
	}
	
	/**
	 * Drops segments from the end, so a/b/c with count 1 gives a/b. A count of zero returns this
	 * same object. When count reaches or exceeds the length, the result is null rather than an
	 * empty path, so callers must check for it.
	 */
	public @Nullable UriPath removeTail(int count) {
		if (count == 0) {
			return this;
		} else if (count < length) {
			return new UriPath(this.parts, this.startIdx, this.length - count);
		}
		return null;
	}
	
	public int length() {
		return this.length;
	}
	
	@EnsuresNonNullIf(expression="#1",result=true)
	public @Pure boolean equals(@Nullable Object obj) {
		if (obj instanceof UriPath comp && this.length == comp.length) {
			int endIdx = this.startIdx + this.length;
			for(int idx = this.startIdx;idx < endIdx;idx++) {
				// The other view may start at a different array offset, so its segment is read
				// through get with the relative index.
				if (!parts[idx].equals(comp.get(idx-this.startIdx))) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Combines each visible segment's hash as 31 times the running value plus the segment hash,
	 * matching equals regardless of offset.
	 */
	public @Override @Pure int hashCode() {
		int hashCode = 0;
		int endIdx = this.startIdx + this.length;
		for(int idx = this.startIdx;idx < endIdx;idx++) {
			hashCode *= 31;
			hashCode += parts[idx].hashCode();
		}
		return hashCode;
	}
	
	@SideEffectFree
	public @Override @NonNull String toString() {
		@NonNull StringJoiner sb = new StringJoiner("/");
		int endIdx = this.startIdx + this.length;
		for(int idx = this.startIdx;idx < endIdx;idx++) {
			// Each segment is URL-encoded on its own before joining with "/", and no leading slash
			// is added.
			sb.add(WebUtil.urlEncode(parts[idx]));
		}
		return sb.toString();
	}
}
