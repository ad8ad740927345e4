/*
 * Declares the logging calls the program uses: trace through fatal levels, each taking a message
 * with format arguments, most with an optional throwable, plus a level setter and two enabled
 * checks.
 */
package com.milerio.commons.logger;

public interface Logger2 {
    void trace(String message, Object... args);

    void debug(String message, Object... args);

    void debug(String message, Throwable throwable, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void warn(String message, Throwable throwable, Object... args);

    void error(String message, Object... args);

    void error(String message, Throwable throwable, Object... args);

    void fatal(String message, Object... args);

    void fatal(String message, Throwable throwable, Object... args);

    void setLevel(short level);

    boolean isEnabled();

    boolean isLoggable();

}
