/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.systemwideinterfaces.core;

public interface IDataType {
    enum DataTypeEnum { Object }

    DataTypeEnum getType();

    /** The entity name of an object type, null otherwise. */
    String getObjectType();
}
