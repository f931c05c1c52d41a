/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.basis.component;

import com.dravivo.modelstorage.ComponentModelStore;

/** The app's main component; its store holds the app model's entities. */
public class LocalComponent {
    private final ComponentModelStore store;

    public LocalComponent(ComponentModelStore store) { this.store = store; }

    public ComponentModelStore store() { return store; }
}
