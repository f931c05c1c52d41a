package com.dravivo.databroker.utils

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

/**
 * Common type for attribute definitions.
 */
data class AttributeDefinition(
    val name: String,
    val type: IMetaPrimitive.PrimitiveType,
    val isRequired: Boolean = false,
)
