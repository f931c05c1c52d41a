/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.modelstorage;

import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.projects.ModelModule;
import java.util.List;
import java.util.Map;

public interface ComponentModelStore {
    List<ModelModule> getModules();

    /** The entities by qualified name. */
    Map<String, ? extends ModelEntity> getModelEntities();
}
