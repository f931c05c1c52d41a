/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.basis.conf;

/** The system configuration: the app model's constants. */
public interface Configuration {
    Object getConstantValue(String name);
}
