/*
 * Stand-in for the maker's core library: writes each entry as one line to standard error,
 * leaving DEBUG entries out.
 */
package com.alvefen.core.log;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.spi.TextPrintable;

public final class Logger {
	private final String name;

	private Logger(String name) {
		this.name = name;
	}

	public static Logger valueOf(Class<?> cls) {
		return new Logger(cls.getName());
	}

	public void log(ActorContext ctx, Level level, String template, Object... args) {
		log(level, template, args);
	}

	public void log(Level level, String template, Object... args) {
		write(level, new MutableDetails<>().format(template, args));
	}

	/**
	 * The template is the detail under LogEntry.messageKey; the other details fill it.
	 */
	public void log(ActorContext ctx, Level level, MutableDetails<?> details) {
		write(level, details.format(String.valueOf(details.get(LogEntry.messageKey.key()))));
	}

	public void log(ActorContext ctx, Level level, TextPrintable printable) {
		write(level, String.valueOf(printable));
	}

	private void write(Level level, String message) {
		if (level != Level.DEBUG)
			System.err.println(level + " " + name + ": " + message);
	}
}
