/*
 * Defines the pieces a route path is made of. A literal part matches fixed segments and is equal
 * to another literal only when their UriPath values are equal. A variable part is named by a key
 * and turns its matched segments into an HttpPathParameter. The single-segment variable takes just
 * the first segment, and the multi-segment variable takes the whole encoded path. Variables
 * compare and hash by key alone. A single and a multi variable with the same key are therefore
 * equal, whatever their values or indexes.
 */
package com.alvefen.httpserver.path;

import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.httpserver.value.HttpPathParameter;

import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public interface HttpRequestPathPart
	extends Typed<HttpRequestPathPart> {
	public static final @NonNull JavaType<HttpRequestPathPart> type = JavaType.forClass(HttpRequestPathPart.class);
	
	@NonNull UriPath value();
	
	interface HttpPathElementVariable
		extends HttpRequestPathPart {
		public static final @NonNull JavaType<HttpPathElementVariable> type = JavaType.forClass(HttpPathElementVariable.class);
		@NonNull HttpPathParameter toPathParameter();
		@NonNull String key();
	}
	
	/**
	 * Fixed text in a route; equality and hash both come from the UriPath value, so two literals
	 * covering the same segments match even when they view different arrays.
	 */
	final class HttpPathElementLiteral
		implements HttpRequestPathPart {
		public static final @NonNull JavaType<HttpPathElementLiteral> type = JavaType.forClass(HttpPathElementLiteral.class);
		
		private final @NonNull UriPath value;
		
		HttpPathElementLiteral(@NonNull UriPath value) {
			this.value = value;
		}
		
		@Override
		@Pure
		public int hashCode() {
			return value.hashCode();
		}

		@EnsuresNonNullIf(expression="#1",result=true)
		@Pure
		public boolean equals(@Nullable Object obj) {
			if (obj instanceof HttpPathElementLiteral comp) {
				return this.value.equals(comp.value);
			} else {
				return false;
			}
		}
		
		public @SideEffectFree @NonNull String toString() {
			return value.toString();
		}
		
		@Override
		public @NonNull UriPath value() {
			return this.value;
		}
		
		@Override
		public @NonNull Type<? extends HttpPathElementLiteral> type() {
			return type;
		}
	}
	
	final class HttpPathElementSingleVariable
		implements HttpPathElementVariable {
		public static final @NonNull JavaType<HttpPathElementSingleVariable> type = JavaType.forClass(HttpPathElementSingleVariable.class);
		private @NonNull String key;
		private final @NonNull UriPath value;
		/**
		 * Stored unchanged and passed to the parameter built by toPathParameter.
		 */
		private final @Positive int index;

		public HttpPathElementSingleVariable(@Positive int index,@NonNull String key,@NonNull UriPath value) {
			this.index = index;
			this.key = key;
			this.value = value;
		}
		
		/**
		 * Changes the key used by equals and hashCode, so it must not be called while the part
		 * sits in a hashed collection, or lookups will miss it.
		 */
		void setKey(@NonNull String key) {
			this.key = key;
		}

		@Override
		public @NonNull JavaType<HttpPathElementSingleVariable> type() {
			return type;
		}

		@Override
		public @NonNull HttpPathParameter toPathParameter() {
			// Uses only the first segment, unencoded; if the value has no segments, get throws
			// IndexOutOfBoundsException.
			return new HttpPathParameter(index,key,value.get(0));
		}

		public @SideEffectFree @NonNull String toString() {
			return value.toString();
		}
		
		@Pure
		public int hashCode() {
			return key.hashCode();
		}
		
		@EnsuresNonNullIf(expression="#1",result=true)
		@Pure
		public boolean equals(@Nullable Object obj) {
			// Matches any HttpPathElementVariable, including the multi-segment kind, and compares
			// keys only.
			if (obj instanceof HttpPathElementVariable comp) {
				return this.key.equals(comp.key());
			} else {
				return false;
			}
		}

		@Override
		public @NonNull String key() {
			return this.key;
		}

		@Override
		public @NonNull UriPath value() {
			return this.value;
		}		
	}
	
	final class HttpPathElementMultiVariable
		implements HttpPathElementVariable {
		public static final @NonNull JavaType<HttpPathElementMultiVariable> type = JavaType.forClass(HttpPathElementMultiVariable.class);
		/**
		 * Not final: setKey can replace it, which changes both equality and hash.
		 */
		private @NonNull String key;
		private final @NonNull UriPath value;
		private final @Positive int index;
		
		public HttpPathElementMultiVariable(@Positive int index,@NonNull String key,@NonNull UriPath value) {
			this.index = index;
			this.key = key;
			this.value = value;
		}
		
		void setKey(@NonNull String key) {
			this.key = key;
		}
		
		@Override
		public @NonNull Type<HttpPathElementMultiVariable> type() {
			return type;
		}

		@Override
		public @NonNull HttpPathParameter toPathParameter() {
			// The parameter value is the whole path joined by UriPath.toString, so segments "a"
			// and "b" give "a/b", each segment URL-encoded.
			return new HttpPathParameter(index,key,value.toString());
		}

		public @SideEffectFree @NonNull String toString() {
			return value.toString();
		}
		
		@Pure
		public int hashCode() {
			return key.hashCode();
		}
		
		@EnsuresNonNullIf(expression="#1",result=true)
		@Pure
		public boolean equals(@Nullable Object obj) {
			if (obj instanceof HttpPathElementVariable comp) {
				return this.key.equals(comp.key());
			} else {
				return false;
			}
		}

		@Override
		public @NonNull String key() {
			return this.key;
		}

		@Override
		public @NonNull UriPath value() {
			return this.value;
		}		
	}	
}
