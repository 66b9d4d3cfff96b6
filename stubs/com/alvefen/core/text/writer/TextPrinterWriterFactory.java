/*
 * Stand-in for the maker's core library: opens a writer that writes through a text printer.
 */
package com.alvefen.core.text.writer;

@FunctionalInterface
public interface TextPrinterWriterFactory<W> {
	W open(TextPrinterBase printer);
}
