/*
 * Every member forwards to the static Core facade, so business-events code can hold a CoreProxy
 * value instead of calling Core directly. The object keeps no state of its own. logger, projectId,
 * configuration and metrics are getters, so each read calls Core again and nothing is cached.
 * Because of that, configuration changes seen by Core are also seen by getConstantValue.
 */
package com.dravivo.databroker.utils

import com.dravivo.core.Core
import com.dravivo.core.actionmanagement.MicroflowCallBuilder
import com.dravivo.core.actionmanagement.UserActionCallBuilder
import com.dravivo.core.conf.Configuration
import com.dravivo.core.conf.LicenseInfo
import com.dravivo.core.internal.ICore
import com.dravivo.databroker.interfaces.CoreProxy
import com.dravivo.datastorage.DataStorage
import com.dravivo.http.Http
import com.dravivo.integration.Integration
import com.dravivo.logging.ILogNode
import com.dravivo.metrics.Metrics
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import java.util.UUID

/**
 * As a singleton it can be passed wherever a CoreProxy is expected, such as ExceptionLogger or the
 * outbox serializer.
 */
internal object CoreProxyImpl : CoreProxy {
    /**
     * Reads through configuration, so constants come from the same Core configuration.
     */
    override fun getConstantValue(configName: String): Any =
        configuration.getConstantValue(configName)

    /**
     * Each read fetches the "BusinessEvents" log node from Core, so every message from this proxy
     * carries that node name.
     */
    override val logger: ILogNode get() = Core.getLogger("BusinessEvents")
    override val projectId: UUID get() = Core.getProjectId()

    override fun initialize(
        core: ICore,
        http: Http?,
        integration: Integration?,
        dataStorage: DataStorage?,
        metrics: Metrics?,
        licenseInfo: LicenseInfo?
    ) {
        // Core.initialize takes two more arguments, which are always passed as null here, so
        // callers of this proxy cannot set them.
        return Core.initialize(
            core,
            http,
            integration,
            dataStorage,
            metrics,
            licenseInfo,
            null,
            null
        )
    }

    override fun userActionCall(name: String): UserActionCallBuilder {
        return Core.userActionCall(name)
    }

    override fun instantiate(context: IContext, objectType: String): IDravivoObject =
        Core.instantiate(context, objectType)

    override fun commit(context: IContext, mxObject: IDravivoObject): IDravivoObject =
        Core.commit(context, mxObject)

    override fun delete(context: IContext, mxObject: IDravivoObject): Boolean =
        Core.delete(context, mxObject)

    /**
     * getConstantValue reads through this getter, so each constant lookup fetches the current Core
     * configuration first.
     */
    override val configuration: Configuration get() =
        Core.getConfiguration()

    override fun microflowCall(microflowName: String): MicroflowCallBuilder =
        Core.microflowCall(microflowName)

    override fun getInputParameters(microflowName: String): Map<String, IDataType> =
        Core.getInputParameters(microflowName)

    override fun getMetaObject(objectName: String): IMetaObject =
        Core.getMetaObject(objectName)

    override fun createSystemContext(): IContext =
        Core.createSystemContext()

    /**
     * metrics and metrics() both return Core.metrics(), so either name gives the same result.
     */
    override val metrics: Metrics get() = Core.metrics()
    override fun metrics(): Metrics = Core.metrics()
}
