/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.metrics;

import java.util.concurrent.atomic.AtomicLong;

public class Counter {
    private final AtomicLong count = new AtomicLong();

    public void increment() { count.incrementAndGet(); }

    public long getCount() { return count.get(); }
}
