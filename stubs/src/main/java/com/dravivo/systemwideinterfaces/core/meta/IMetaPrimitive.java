/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.systemwideinterfaces.core.meta;

public interface IMetaPrimitive {
    enum PrimitiveType { AutoNumber, Binary, Boolean, DateTime, Decimal, Enum, HashString, Integer, Long, String }

    String getName();

    PrimitiveType getType();

    String getDefaultValue();

    IMetaObject getParent();
}
