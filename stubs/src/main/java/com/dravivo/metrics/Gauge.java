/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.metrics;

public class Gauge {
    private volatile Double value;

    public void recordValue(double value) { this.value = value; }

    /** The last value recorded, null before the first. */
    public Double getValue() { return value; }
}
