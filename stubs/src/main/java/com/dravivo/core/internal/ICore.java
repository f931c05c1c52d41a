/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.core.internal;

import com.dravivo.core.actionmanagement.MicroflowCallBuilder;
import com.dravivo.core.actionmanagement.UserActionCallBuilder;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface ICore {
    ILogNode getLogger(String name);

    UUID getProjectId();

    Configuration getConfiguration();

    IContext createSystemContext();

    IMetaObject getMetaObject(String entityName);

    IDravivoObject instantiate(IContext context, String entityName);

    IDravivoObject commit(IContext context, IDravivoObject object);

    boolean delete(IContext context, IDravivoObject object);

    /** Committed objects that match //Module.Entity or //Module.Entity[A='v' and B='w']. */
    List<IDravivoObject> retrieveXPathQuery(IContext context, String xpath);

    UserActionCallBuilder userActionCall(String name);

    MicroflowCallBuilder microflowCall(String name);

    Map<String, IDataType> getInputParameters(String microflowName);
}
