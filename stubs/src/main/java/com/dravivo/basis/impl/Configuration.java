/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.basis.impl;

import com.dravivo.logging.ILogNode;

/** The runtime's cluster settings; this stand-in runs as one instance, the cluster leader. */
public class Configuration {
    public Configuration(ILogNode logger) {
    }

    public boolean isClusterSlave() { return false; }
}
