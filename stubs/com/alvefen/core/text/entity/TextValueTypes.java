/*
 * Stand-in for the maker's core library: how an attribute value is written as text; strings as
 * they are, bytes as base64url.
 */
package com.alvefen.core.text.entity;

import com.alvefen.core.data.int8.ByteArray;

import java.util.Base64;

public enum TextValueTypes {
	string {
		@Override
		public String format(Object value) {
			return value.toString();
		}
	},
	b64url {
		@Override
		public String format(Object value) {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(((ByteArray)value).toArray());
		}
	};

	public abstract String format(Object value);
}
