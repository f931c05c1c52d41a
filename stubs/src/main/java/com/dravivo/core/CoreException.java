/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.core;

public class CoreException extends RuntimeException {
}
