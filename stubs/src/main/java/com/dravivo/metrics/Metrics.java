/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.metrics;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** Records every counter and gauge built, one per name and tags. */
public class Metrics {
    private final Map<String, Object> registry = new ConcurrentHashMap<>();

    public Builder createCounter(String name) { return new Builder(name, true); }

    public Builder createGauge(String name) { return new Builder(name, false); }

    /** The Counter or Gauge built with this name and exactly these tags, or null. */
    public Object find(String name, Map<String, String> tags) { return registry.get(name + new TreeMap<>(tags)); }

    public class Builder {
        private final String name;
        private final boolean counter;
        private final Map<String, String> tags = new TreeMap<>();

        private Builder(String name, boolean counter) {
            this.name = name;
            this.counter = counter;
        }

        public Builder withTag(String key, String value) {
            tags.put(key, value);
            return this;
        }

        public Builder withDescription(String description) { return this; }

        public Object build() { return registry.computeIfAbsent(name + tags, key -> counter ? new Counter() : new Gauge()); }
    }
}
