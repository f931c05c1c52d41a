/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.logging;

public enum LogLevel {
    TRACE, DEBUG, INFO, WARNING, ERROR
}
