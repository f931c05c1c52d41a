/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.basis.component;

import com.dravivo.core.internal.ICore;

public interface InternalCore extends ICore {
}
