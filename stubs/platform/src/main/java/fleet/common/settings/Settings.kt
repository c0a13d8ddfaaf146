// Stand-in for the host's settings: keys with defaults, values kept in memory per key, readable and settable.
package fleet.common.settings

import fleet.api.FileAddress
import fleet.kernel.plugins.ContributionScope
import kotlinx.serialization.KSerializer
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap

enum class SettingsLocation { LOCAL, HOST, PROJECT, WORKSPACE }

class SettingsKey<T>(
  val key: String,
  val defaultValue: T,
  val serializer: KSerializer<T>,
  val isDebug: Boolean = false,
  locations: Set<SettingsLocation>? = null,
  scopes: Set<SettingsLocation>? = null,
  val kind: fleet.schema.protocol.ConfigSchemaKind? = null,
) {
  val locations: Set<SettingsLocation> = locations ?: scopes ?: EnumSet.allOf(SettingsLocation::class.java)
  override fun toString(): String = key

  init {
    Settings.keys.putIfAbsent(key, this)
  }
}

object Settings {
  // State that a composition observes, so that a view follows a setting's changes.
  private val values = androidx.compose.runtime.mutableStateMapOf<String, Any?>()
  val keys = ConcurrentHashMap<String, SettingsKey<*>>()

  @Suppress("UNCHECKED_CAST")
  fun <T> get(key: SettingsKey<T>): T = if (values.containsKey(key.key)) values[key.key] as T else key.defaultValue

  fun set(key: SettingsKey<*>, value: Any?) {
    values[key.key] = value
  }

  fun reset(key: SettingsKey<*>) {
    values.remove(key.key)
  }
}

/** The value in effect for a file; this stand-in keeps one value per key for all files. */
fun <T> SettingsKey<T>.querySettings(file: FileAddress): T = Settings.get(this)

fun <T> queryHostSettings(key: SettingsKey<T>): T = Settings.get(key)

/** Makes the keys known to the host's settings. */
fun ContributionScope.settingsKeys(vararg keys: SettingsKey<*>) {
  for (key in keys) register("settings key", key.key, key)
}

/** The value in effect on a host; this stand-in keeps one value per key for all hosts. */
fun <T> fleet.api.HostId.queryHostSettings(key: SettingsKey<T>): T = Settings.get(key)
