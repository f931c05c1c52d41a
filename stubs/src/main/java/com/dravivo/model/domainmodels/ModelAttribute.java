/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.model.domainmodels;

public interface ModelAttribute {
    String getName();

    /** Where the attribute's value comes from, as a model element; null for a stored value. */
    Object getValue();
}
