/*
 * Enumerates two operation kinds, consumed and published, with lowercase names.
 */
package com.dravivo.databroker.utils

enum class OperationType {
    consumed,
    published
}
