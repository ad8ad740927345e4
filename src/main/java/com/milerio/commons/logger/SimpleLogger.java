/*
 * Writes every log call to System.out as one line prefixed by a three-letter level code, followed
 * by the throwable's stack trace when one is given. Every level method funnels into log, and the
 * instance doubles as its own factory, so withTag hands back this same object whatever the tag.
 */
package com.milerio.commons.logger;

import java.io.PrintStream;

public class SimpleLogger implements Logger2, LoggerFactory.Factory {
	private PrintStream stream = System.out;

	public SimpleLogger() {
	}

	@Override
	public void trace(String message, Object... args) {
		this.trace(message, null, args);
	}

	public void trace(String message, Throwable error, Object... args) {
		log(message, error, "TRC", args);
	}

	@Override
	public void debug(String message, Object... args) {
		this.debug(message, null, args);
	}

	@Override
	public void debug(String message, Throwable error, Object... args) {
		log(message, error, "DBG", args);
	}

	@Override
	public void info(String message, Object... args) {
		this.info(message, null, args);
	}

	public void info(String message, Throwable error, Object... args) {
		log(message, error, "INF", args);
	}

	@Override
	public void warn(String message, Object... args) {
		this.warn(message, null, args);
	}

	@Override
	public void warn(String message, Throwable error, Object... args) {
		log(message, error, "WRN", args);
	}

	@Override
	public void error(String message, Object... args) {
		this.error(message, null, args);
	}

	@Override
	public void error(String message, Throwable error, Object... args) {
		log(message, error, "ERR", args);
	}

	@Override
	public void fatal(String message, Object... args) {
		this.fatal(message, null, args);
	}

	@Override
	public void fatal(String message, Throwable error, Object... args) {
		log(message, error, "FAT", args);
	}

	/**
	 * Formats only when arguments are passed, so a message containing % with no args prints
	 * literally; for example info("%d items", 3) prints "INF> 3 items".
	 */
	private void log(String message, Throwable error, String level, Object... args) {
		if (args != null && args.length != 0) {
			message = String.format(message, args);
		}

		stream.println(level + "> " + message);
		if (error != null) {
			error.printStackTrace(stream);
		}
	}

	@Override
	public Logger2 withTag(String tag) {
		// The tag is not used, so all callers share one instance and one stream.
		return this;
	}

	@Override
	public void setLevel(short level) {
	}

	@Override
	public boolean isEnabled() {
		// Neither setLevel nor these checks filter anything, so every call prints.
		return true;
	}

	@Override
	public boolean isLoggable() {
		return true;
	}
}
