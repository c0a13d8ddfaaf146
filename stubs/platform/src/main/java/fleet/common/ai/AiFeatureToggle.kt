// Stand-in for the host's AI feature toggles: a boolean local setting per feature.
package fleet.common.ai

import fleet.common.settings.Settings
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.util.enumSetOf
import kotlinx.serialization.builtins.serializer

class AiFeatureToggle(val featureId: String, val name: String, default: () -> Boolean = { false }) {
  val key: String get() = featureId
  val description: String get() = name
  val settingsKey = SettingsKey(featureId, default(), Boolean.serializer(), true, locations = enumSetOf(SettingsLocation.LOCAL))

  fun isEnabled(): Boolean = Settings.get(settingsKey)

  @get:JvmName("enabled")
  val isEnabled: Boolean get() = isEnabled()

  override fun toString(): String = featureId
}

/** Toggles that several AI parts share. */
object AiFeatureCommon {
  object Project {
    val template = AiFeatureToggle("ai.project.template.enabled", "Enables AI project generation from a template")
    val dockerSuggest = AiFeatureToggle("ai.project.docker.suggest.enabled", "Suggests running generated projects in Docker")
    val mockData = AiFeatureToggle("ai.project.mock.data.enabled", "Generates projects with mock data")
  }
}

fun aiProjectTemplateAvailable(): Boolean = AiFeatureCommon.Project.template.isEnabled()

/** Whether an account is signed in, which the AI features need. */
fun aiIsLoggedIn(): Boolean = fleet.authentication.jbaAuthenticationStatus() is fleet.authentication.JbaAuthenticationStatus.Authenticated
