/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.model.domainmodels;

import java.util.List;

public interface ModelEntity {
    String getQualifiedName();

    List<? extends ModelAttribute> getAttributes();

    /** Where the entity's objects come from, as a model element; null for a plain entity. */
    Object getSource();
}
