/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.model.projects;

import java.util.Map;

/** A document of a module, built from its properties in the model; qualifiedName is Module.Document. */
public abstract class ModelDocument {
    private final Map<String, Object> properties;

    protected ModelDocument(Map<String, Object> properties) { this.properties = properties; }

    public String getQualifiedName() { return (String) properties.get("qualifiedName"); }
}
