/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.basis.action;

import com.dravivo.systemwideinterfaces.core.IContext;

public class Context implements IContext {
    /** A context of its own for a materializer's work. */
    public Context createMaterializerClone() { return new Context(); }
}
