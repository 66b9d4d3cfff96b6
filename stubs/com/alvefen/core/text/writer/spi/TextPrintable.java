/*
 * Stand-in for the maker's core library: an object that describes itself for a log; the logger
 * writes its string form.
 */
package com.alvefen.core.text.writer.spi;

public interface TextPrintable {
}
