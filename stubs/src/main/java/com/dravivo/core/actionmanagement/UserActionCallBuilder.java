/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.core.actionmanagement;

import com.dravivo.systemwideinterfaces.core.IContext;
import java.time.Duration;

public interface UserActionCallBuilder {
    UserActionCallBuilder withExponentialRetry(int attempts, Duration initialInterval, Duration maximumInterval);

    /** The action is built with the context and these parameters; an object's id stands for the object. */
    UserActionCallBuilder withParams(IContext context, Object... params);

    void executeInBackground(IContext context, String queueName);
}
