/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import java.util.Date;

public interface IDravivoObject {
    long getId();

    IMetaObject getMetaObject();

    <T> T getValue(IContext context, String member);

    void setValue(IContext context, String member, Object value);

    Date getCreatedDate(IContext context);
}
