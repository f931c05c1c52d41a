/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.logging;

public interface ILogNode {
    void log(LogLevel level, String message, Throwable error);

    default void log(LogLevel level, String message) { log(level, message, null); }

    default void log(LogLevel level, Throwable error) { log(level, error.getMessage(), error); }

    default void debug(String message) { log(LogLevel.DEBUG, message); }

    default void info(String message) { log(LogLevel.INFO, message); }

    default void info(String message, Throwable error) { log(LogLevel.INFO, message, error); }

    default void warn(String message) { log(LogLevel.WARNING, message); }

    default void warn(String message, Throwable error) { log(LogLevel.WARNING, message, error); }

    default void error(String message) { log(LogLevel.ERROR, message); }

    default void error(String message, Throwable error) { log(LogLevel.ERROR, message, error); }
}
