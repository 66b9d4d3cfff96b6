/*
 * Stand-in for the maker's core library: the levels a log line is written at.
 */
package com.alvefen.core.lang;

public enum Level {
	DEBUG,
	INFO,
	USAGE,
	EXCEPTION
}
