/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.model.projects;

import java.util.List;
import java.util.function.Supplier;

public class ModelModule {
    private final Supplier<List<ModelDocument>> documents;

    /** The documents are built on first use, by the model classes registered by then. */
    public ModelModule(Supplier<List<ModelDocument>> documents) { this.documents = documents; }

    public List<ModelDocument> getAllDocuments() { return documents.get(); }
}
