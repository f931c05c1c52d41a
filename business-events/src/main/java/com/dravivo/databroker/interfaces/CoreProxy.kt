package com.dravivo.databroker.interfaces

import com.dravivo.core.actionmanagement.MicroflowCallBuilder
import com.dravivo.core.actionmanagement.UserActionCallBuilder
import com.dravivo.core.conf.Configuration
import com.dravivo.core.conf.LicenseInfo
import com.dravivo.core.internal.ICore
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
 * EventConsumerFactoryImpl passes this to FixingCloudEventDeserializer, so deserialization reaches
 * the runtime only through this interface.
 */
interface CoreProxy {
    /**
     * Metrics are exposed both here and through metrics(), so implementations must provide both.
     */
    val metrics: Metrics
    val logger: ILogNode
    val configuration: Configuration
    val projectId: UUID

    /**
     * Only core is required; each other service may be absent and is then passed as null.
     */
    fun initialize(
        core: ICore,
        http: Http?,
        integration: Integration?,
        dataStorage: DataStorage?,
        metrics: Metrics?,
        licenseInfo: LicenseInfo?
    )

    /***
     * Creates a call for UserAction `name`.
     */
    fun userActionCall(name: String): UserActionCallBuilder

    /***
     * Gets the constant `configName` value.
     */
    fun getConstantValue(configName: String): Any

    /***
     * Gets the empty dravivo object by `objectType`.
     */
    fun instantiate(context: IContext, objectType: String): IDravivoObject

    /***
     * Commits the dravivo object `mxObject`.
     */
    fun commit(context: IContext, mxObject: IDravivoObject): IDravivoObject

    /***
     * Deletes the dravivo object `mxObject`.
     */
    fun delete(context: IContext, mxObject: IDravivoObject): Boolean

    /***
     * Creates call for Dravivo microflow `microflowName`.
     */
    fun microflowCall(microflowName: String): MicroflowCallBuilder

    /***
     * Returns all input parameters with types of dravivo microflow.
     */
    fun getInputParameters(microflowName: String): Map<String, IDataType>

    /***
     * Returns dravivo meta object by `objectName`.
     */
    fun getMetaObject(objectName: String): IMetaObject

    /***
     * Gets the system context.
     */
    fun createSystemContext(): IContext

    /**
     * Provides access to the inner core Metrics.
     */
    fun metrics(): Metrics

}
