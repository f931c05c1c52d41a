/*
 * Consumer lifecycle states; STARTED and SUBSCRIBED count as running, while CREATED and CLOSED do
 * not.
 */
package com.dravivo.databroker.services

enum class ConsumerState(val isRunning: Boolean) {
    CREATED(false),
    STARTED(true),
    SUBSCRIBED(true),
    CLOSED(false)
}
