/*
 * Keys of the CloudEvent extension attributes added when building events.
 */
package com.dravivo.databroker.utils

public enum class MxExtension(val key: String) {
    Service("service");
}
