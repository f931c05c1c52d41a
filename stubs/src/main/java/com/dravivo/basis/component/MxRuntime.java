/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.basis.component;

import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.modelstorage.ClassInfo;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.runtime.InMemoryCore;
import scala.jdk.javaapi.CollectionConverters;

/** The runtime around the in-memory core: its model store and the model classes that components register. */
public class MxRuntime implements IMxRuntime {
    private final InMemoryCore core;

    public MxRuntime(InMemoryCore core) { this.core = core; }

    public void registerModelClasses(scala.collection.Map<String, ClassInfo<?>> classes) {
        core.registerModelClasses(CollectionConverters.asJava(classes));
    }

    public ModelProjectStore getModelProjectStore() { return () -> core; }

    public LocalComponent getMainComponent() { return new LocalComponent(core); }

    public interface ModelProjectStore {
        ComponentModelStore getComponentStore();
    }
}
