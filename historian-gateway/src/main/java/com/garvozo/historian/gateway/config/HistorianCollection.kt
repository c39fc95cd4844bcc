/*
 * Keeps the gateway's live historians in maps keyed by lowercased name, guarded by this instance's
 * lock, and drives each historian's lifecycle. Subclasses supply the startup and shutdown hooks
 * and build historians from their resource type T. Adding a historian shuts down any old entry
 * with that name, creates the new one, wraps it for queries, registers a health check, starts it,
 * and passes its storage engine to the actor factory. Removal and collection shutdown undo these
 * steps in reverse. The collection also builds the resource type metadata, with routes and
 * per-instance metric and health-check keys.
 */
package com.garvozo.historian.gateway.config

import com.codahale.metrics.health.HealthCheck
import com.garvozo.historian.gateway.api.Historian
import com.garvozo.historian.gateway.api.HistorianExtensionPoint
import com.garvozo.historian.gateway.api.HistorianProvider
import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.historian.gateway.api.storage.StorageEngine
import com.garvozo.historian.gateway.interop.HistorianQueryInterface
import com.garvozo.historian.gateway.tags.actor.HistoryActorFactory
import com.garvozo.historian.gateway.util.HistorianConstants.QUERY_THROUGHPUT_ACTUAL_METRIC
import com.garvozo.historian.gateway.util.HistorianConstants.QUERY_THROUGHPUT_PROJECTED_METRIC
import com.garvozo.historian.gateway.util.HistorianConstants.STORAGE_THROUGHPUT_FAILURE_METRIC
import com.garvozo.historian.gateway.util.HistorianConstants.STORAGE_THROUGHPUT_PROJECTED_METRIC
import com.garvozo.historian.gateway.util.HistorianConstants.STORAGE_THROUGHPUT_SUCCESS_METRIC
import com.garvozo.historian.gateway.util.HistorianConstants.historianMetricKey
import com.garvozo.historian.gateway.util.HistorianConstants.historianStatusCheckKey
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.common.util.annotations.GuardedBy
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointCollection
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.config.ExtensionPointManager
import com.garvozo.ignition.gateway.config.ImmutableExtensionPointCollection
import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import com.garvozo.ignition.gateway.config.ResourceTypeMeta.newExtensionPointBuilder
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.model.ProfileStatus

/**
 * T is the decoded resource type handed to createHistorian; each map update and lifecycle call
 * below runs while holding this instance's monitor.
 */
abstract class HistorianCollection<T>(
  private val context: GatewayContext,
  extensionPoints: Array<HistorianExtensionPoint<*>>,
  private val actorFactory: HistoryActorFactory,
  protected val logger: LoggerEx,
) : ExtensionPointManager<HistorianExtensionPoint<*>> {

  /**
   * While false, addHistorian does nothing, so historians can only be added between startup and
   * shutdown.
   */
  @GuardedBy("this") private var isStarted = false

  /**
   * Keys are lowercased names, so "Core" and "core" share one entry, while the historian keeps its
   * own casing in getName.
   */
  @GuardedBy("this")
  private val nameToHistorian: MutableMap<String, Historian<*>> = mutableMapOf()

  /**
   * Kept in step with nameToHistorian: add, remove, rename and shutdown change both maps under the
   * same lock.
   */
  @GuardedBy("this")
  private val nameToQueryInterface: MutableMap<String, TagHistoryQueryInterface> = mutableMapOf()

  /**
   * Built once, at construction, from the given extension points and the context's module manager.
   */
  private val extensionPointCollection =
    ImmutableExtensionPointCollection.build(
      HistorianExtensionPoint.RESOURCE_TYPE,
      context.moduleManager,
      *extensionPoints,
    )

  /**
   * Returns a copy, so callers can iterate it after the lock is released.
   */
  val historians: List<Historian<*>>
    get() = synchronized(this) { nameToHistorian.values.toList() }

  override fun getExtensionPointResourceType(): ResourceType = HistorianExtensionPoint.RESOURCE_TYPE

  override fun getExtensionPointCollection(): ExtensionPointCollection<HistorianExtensionPoint<*>> {
    return extensionPointCollection
  }

  protected abstract fun onStartup()

  protected abstract fun onShutdown()

  @Throws(Exception::class)
  protected abstract fun createHistorian(name: String, resource: T): Historian<*>

  fun startup() {
    synchronized(this) {
      // The flag makes startup idempotent, so a second call does not run onStartup again.
      if (!isStarted) {
        isStarted = true
        onStartup()
      }
    }
  }

  fun shutdown() {
    synchronized(this) {
      if (isStarted) {
        isStarted = false
        // The subclass hook runs before the historians are shut down, and it still holds the lock.
        onShutdown()

        // Shutdown all the historian providers
        nameToHistorian.values.forEach { historianProvider: Historian<*> ->
          shutdownHistorian(historianProvider)
        }
        // Both maps are emptied, so a later startup begins with no historians until they are added
        // again.
        nameToHistorian.clear()
        nameToQueryInterface.clear()
      }
    }
  }

  /**
   * Gets a [Historian] by name.
   *
   * @param name the name of the [Historian] to get
   * @return the [Historian], or null if the [Historian] does not exist
   */
  fun getHistorian(name: String): Historian<*>? {
    // Blank names return null without taking the lock; otherwise the lookup is case-insensitive,
    // e.g. "CORE" finds a historian added as "Core".
    return if (name.isNotBlank()) {
      synchronized(this) { nameToHistorian[name.lowercase()] }
    } else null
  }

  /**
   * Gets a [TagHistoryQueryInterface] by name.
   *
   * @param name the name of the [Historian] to get
   * @return the [TagHistoryQueryInterface], or null if the [Historian] does not exist
   */
  fun getQueryInterface(name: String): TagHistoryQueryInterface? {
    return if (name.isNotBlank()) {
      synchronized(this) { nameToQueryInterface[name.lowercase()] }
    } else null
  }

  /**
   * If started, adds a [Historian]. Any previously added [Historian] with the same name will be shutdown and replaced.
   *
   * @param name the name of the [Historian]
   * @param resource the configuration associated with the [Historian]
   */
  internal fun addHistorian(name: String, resource: T) {
    // The lowercased key is computed outside the lock because it depends only on the argument.
    val nameKey = name.lowercase()
    synchronized(this) {
      if (isStarted) {
        // The old entry is removed and shut down before the new one is created, so its health
        // check and actor-factory engine are released before the replacement registers its own.
        val oldHistorian = nameToHistorian.remove(nameKey)
        nameToQueryInterface.remove(nameKey)
        if (oldHistorian != null) {
          logger.debug("Historian updated shutting down previous version: $name")
          shutdownHistorian(oldHistorian)
        }
        // A creation failure is logged and replaced by ErroredHistorianProvider, so the name still
        // resolves and reports ERRORED status.
        val historian = try {
          createHistorian(name, resource)
        } catch (e: Exception) {
          logger.error("Error adding historian: $name", e)
          ErroredHistorianProvider(name)
        }
        nameToHistorian[nameKey] = historian
        // A historian that already implements TagHistoryQueryInterface is used directly; otherwise
        // it is wrapped in HistorianQueryInterface.
        nameToQueryInterface[nameKey] = (historian as? TagHistoryQueryInterface) ?: HistorianQueryInterface(historian)
        // Startup errors are caught and logged inside startupHistorian, so the entry stays in both
        // maps even if it fails to start.
        startupHistorian(historian)
      }
    }
  }

  /**
   * Works whether or not the collection is started; an unknown name changes nothing.
   */
  protected fun removeHistorian(name: String) {
    val nameKey = name.lowercase()
    synchronized(this) {
      nameToQueryInterface.remove(nameKey)
      nameToHistorian.remove(nameKey)?.let(::shutdownHistorian)
    }
  }

  /**
   * Renames a [Historian] in place, keeping its data, when it takes the new name.
   *
   * @return false when there is no such historian or it does not take the new name
   */
  protected fun renameHistorian(oldName: String, newName: String): Boolean {
    synchronized(this) {
      val historian = nameToHistorian[oldName.lowercase()]
      // The historian is asked first; if it has no entry or refuses the new name, the method
      // returns false and leaves both maps unchanged.
      if (historian == null || !historian.handleNameChange(newName)) {
        return false
      }
      // The non-null assertions hold because the entry was just found under the same lock. A
      // case-only rename such as "Core" to "core" removes and re-adds the same key.
      nameToHistorian[newName.lowercase()] = nameToHistorian.remove(oldName.lowercase())!!
      nameToQueryInterface[newName.lowercase()] = nameToQueryInterface.remove(oldName.lowercase())!!
      // The health check is registered again under the new name, because its key is derived from
      // the name.
      context.healthCheckRegistry?.unregister(historianStatusCheckKey(oldName))
      context.healthCheckRegistry?.register(historianStatusCheckKey(newName), HistorianStatusCheck(historian))
      return true
    }
  }

  private fun startupHistorian(historian: Historian<*>) {
    try {
      // The health check is registered before startup, so a historian whose startup throws still
      // shows a status. The actor factory is notified only after startup succeeds.
      context.healthCheckRegistry?.register(historianStatusCheckKey(historian.name), HistorianStatusCheck(historian))
      historian.startup()
      logger.debug("Started historian: ${historian.name}")
      updateActorFactory(historian.name, historian)
    } catch (e: Exception) {
      logger.error("Error starting historian: ${historian.name}", e)
    }
  }

  private fun updateActorFactory(name: String, historian: Historian<*>?) {
    // Passes null when the historian is null or has no storage engine, and uses the same
    // lowercased key as the maps.
    actorFactory.onStorageEngineChanged(name.lowercase(), historian?.storageEngine?.orElse(null))
  }

  private fun shutdownHistorian(historian: Historian<*>) {
    try {
      // The actor factory is detached before the storage engine and the historian are shut down.
      // An exception skips the remaining steps and is only logged.
      context.healthCheckRegistry?.unregister(historianStatusCheckKey(historian.name))
      updateActorFactory(historian.name, null)
      historian.storageEngine.ifPresent(StorageEngine::shutdown)
      historian.shutdown()
      logger.debug("Shutdown historian: ${historian.name}")
    } catch (e: Exception) {
      logger.error("Error shutting down historian: ${historian.name}", e)
    }
  }

  /**
   * Good state maps to healthy with the status message. Any other state is unhealthy and reports
   * errorDetails when present, otherwise the message.
   */
  private class HistorianStatusCheck(private val historian: Historian<*>) : HealthCheck() {
    override fun check(): Result {
      val status = historian.status
      return when {
        status.state == ProfileStatus.State.Good -> Result.healthy(status.message.toString())

        status.errorDetails != null -> Result.unhealthy(status.errorDetails)

        else -> Result.unhealthy(status.message.toString())
      }
    }
  }

  /**
   * A placeholder historian with no-op lifecycle methods, empty settings and DISABLED status.
   */
  protected class DisabledHistorianProvider(private val name: String) : Historian<HistorianSettings> {
    override fun getName(): String = name

    override fun startup() = Unit

    override fun shutdown() = Unit

    override fun getSettings(): HistorianSettings = HistorianSettings.EMPTY

    override fun getStatus(): ProfileStatus = ProfileStatus.DISABLED
  }

  /**
   * The placeholder that addHistorian stores when createHistorian throws.
   */
  protected class ErroredHistorianProvider(private val name: String) : Historian<HistorianSettings> {
    override fun getName(): String = name

    override fun startup() = Unit

    override fun shutdown() = Unit

    override fun getSettings(): HistorianSettings = HistorianSettings.EMPTY

    override fun getStatus(): ProfileStatus = ProfileStatus.ERRORED
  }

  /**
   * Throws IllegalArgumentException when the type id is not in the extension point collection.
   */
  protected fun getHistorianType(typeId: String): HistorianExtensionPoint<*> {
    return extensionPointCollection.getType(typeId)
      .orElseThrow { IllegalArgumentException("Unable to add historian. Historian type not found: $typeId") }
  }

  protected fun reconfigureHistorianSettings(
    historian: Historian<HistorianSettings>,
    newResource: DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>>
  ): Boolean {
    // The new config's type decodes the settings. An empty result returns false; otherwise the
    // historian's handleSettingsChange decides the result.
    val settings = getHistorianType(newResource.config().type()).getSettings(newResource.config())
    return settings.map(historian::handleSettingsChange).orElse(false)
  }

  /**
   * The metric and health-check keys come from the same key functions used at registration, with
   * "%s" in place of the historian name, so each instance's entries line up with what
   * startupHistorian registers.
   */
  @Suppress("UNCHECKED_CAST")
  val meta = newExtensionPointBuilder(HistorianProvider::class.java)
    .resourceType(HistorianExtensionPoint.RESOURCE_TYPE)
    .categoryNameKey("Historian.Resources.Description")
    .extensionPointCollection(extensionPointCollection)
    .buildRouteDelegate { routes ->
      routes.profileSchema(HistorianProvider::class.java).openApiGroupName("historian").openApiTagName("historian-config")
    }
    .buildStatusDelegate { status ->
      status.instanceMetric("query", historianMetricKey("%s", "query"))
        .instanceMetric(QUERY_THROUGHPUT_ACTUAL_METRIC, historianMetricKey("%s", QUERY_THROUGHPUT_ACTUAL_METRIC))
        .instanceMetric(QUERY_THROUGHPUT_PROJECTED_METRIC, historianMetricKey("%s", QUERY_THROUGHPUT_PROJECTED_METRIC))
        .instanceMetric("storage", historianMetricKey("%s", "storage"))
        .instanceMetric(STORAGE_THROUGHPUT_SUCCESS_METRIC, historianMetricKey("%s", STORAGE_THROUGHPUT_SUCCESS_METRIC))
        .instanceMetric(STORAGE_THROUGHPUT_FAILURE_METRIC, historianMetricKey("%s", STORAGE_THROUGHPUT_FAILURE_METRIC))
        .instanceMetric(
          STORAGE_THROUGHPUT_PROJECTED_METRIC,
          historianMetricKey("%s", STORAGE_THROUGHPUT_PROJECTED_METRIC)
        )
        .instanceHealthCheck("status", historianStatusCheckKey("%s"))
    }
    .build() as ResourceTypeMeta<ExtensionPointConfig<HistorianProvider, HistorianSettings>>
}
