/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.core;

import com.dravivo.core.actionmanagement.MicroflowCallBuilder;
import com.dravivo.core.actionmanagement.UserActionCallBuilder;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.conf.LicenseInfo;
import com.dravivo.core.internal.ICore;
import com.dravivo.datastorage.DataStorage;
import com.dravivo.http.Http;
import com.dravivo.integration.Integration;
import com.dravivo.logging.ILogNode;
import com.dravivo.metrics.Metrics;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import java.util.Map;
import java.util.UUID;

/** The static door over the core that initialize receives. */
public final class Core {
    private static volatile ICore core;
    private static volatile Metrics metrics;

    private Core() {
    }

    /**
     * This stub keeps only the core and the metrics; the http, integration, data storage, license
     * and reserved arguments are ignored.
     */
    public static void initialize(ICore core, Http http, Integration integration, DataStorage dataStorage,
                                  Metrics metrics, LicenseInfo licenseInfo, Object reserved1, Object reserved2) {
        Core.core = core;
        Core.metrics = metrics;
    }

    public static ILogNode getLogger(String name) { return core.getLogger(name); }

    public static UUID getProjectId() { return core.getProjectId(); }

    public static Configuration getConfiguration() { return core.getConfiguration(); }

    public static Metrics metrics() { return metrics; }

    public static IContext createSystemContext() { return core.createSystemContext(); }

    public static IMetaObject getMetaObject(String entityName) { return core.getMetaObject(entityName); }

    public static IDravivoObject instantiate(IContext context, String entityName) { return core.instantiate(context, entityName); }

    public static IDravivoObject commit(IContext context, IDravivoObject object) { return core.commit(context, object); }

    public static boolean delete(IContext context, IDravivoObject object) { return core.delete(context, object); }

    public static UserActionCallBuilder userActionCall(String name) { return core.userActionCall(name); }

    public static MicroflowCallBuilder microflowCall(String name) { return core.microflowCall(name); }

    public static Map<String, IDataType> getInputParameters(String microflowName) { return core.getInputParameters(microflowName); }
}
