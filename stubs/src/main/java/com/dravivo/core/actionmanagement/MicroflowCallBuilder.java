/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.core.actionmanagement;

import com.dravivo.systemwideinterfaces.core.IContext;

public interface MicroflowCallBuilder {
    MicroflowCallBuilder withParam(String name, Object value);

    void executeInBackground(IContext context, String queueName);
}
