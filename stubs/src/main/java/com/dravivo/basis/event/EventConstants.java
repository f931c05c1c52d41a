/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.basis.event;

public final class EventConstants {
    public static final String DataBrokerStopTopic = "com/dravivo/events/databroker/stop";
    public static final String RuntimeBeforeRunningTopic = "com/dravivo/events/runtime/beforeRunning";
    public static final String ConfigurationUpdatedTopic = "com/dravivo/events/configuration/updated";

    private EventConstants() {
    }
}
