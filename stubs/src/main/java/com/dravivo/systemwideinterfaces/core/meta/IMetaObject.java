/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.systemwideinterfaces.core.meta;

import java.util.Collection;

public interface IMetaObject {
    /** The qualified name, Module.Entity. */
    String getName();

    String getModelGUID();

    boolean isSubClassOf(String entityName);

    /** Declared and inherited attributes. */
    Collection<? extends IMetaPrimitive> getMetaPrimitives();

    /** The attributes the entity itself declares. */
    Collection<? extends IMetaPrimitive> getNonVirtualDeclaredMetaPrimitives();

    Collection<? extends IDataValidation> getDataValidations();
}
