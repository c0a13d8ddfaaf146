/*
 * Declares compose preview settings keys, each with a name, a default value, a serializer and the
 * set of locations it may be stored in. The three host-level keys at the end also pass a kind
 * object declared in its own file.
 */
package fleet.mercury.common.compose.preview

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.util.enumSetOf
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.builtins.serializer

/**
 * Defaults to false, and its location set holds just LOCAL.
 */
val disablePreviews: SettingsKey<Boolean> = SettingsKey("compose.previews.disable", false, Boolean.serializer(), false,
  locations = enumSetOf(SettingsLocation.LOCAL))

/**
 * Defaults to true and is stored per project.
 */
val enableAndroidPreviews: SettingsKey<Boolean> = SettingsKey("compose.previews.android.enabled", true, Boolean.serializer(), false,
  locations = enumSetOf(SettingsLocation.PROJECT))

/**
 * Same default and location as enableAndroidPreviews, but under its own key.
 */
val enableAndroidPreviewsInCommon: SettingsKey<Boolean> = SettingsKey("compose.previews.android.enabledInCommon", true, Boolean.serializer(), false,
  locations = enumSetOf(SettingsLocation.PROJECT))

internal val androidPreviewDebugPanel: SettingsKey<Boolean> = SettingsKey("compose.previews.android.debugPanel", false, Boolean.serializer(), false,
  locations = enumSetOf(SettingsLocation.PROJECT))

/**
 * Defaults to true and is stored at the local location.
 */
val androidPreviewEngineV2: SettingsKey<Boolean> = SettingsKey("compose.previews.android.engine.v2", true, Boolean.serializer(), false,
  locations = enumSetOf(SettingsLocation.LOCAL))

/**
 * Host-level boolean that defaults to false.
 */
internal val dontCancelPreviewWhenNewChangesArrive: SettingsKey<Boolean> = SettingsKey(
  "compose.previews.dontCancelPreviewWhenNewChangesArrive",
  false,
  Boolean.serializer(),
  false,
  locations = enumSetOf(SettingsLocation.HOST),
  kind = DontCancelPreviewWhenNewChangesArriveKind
)
/**
 * Value is in milliseconds, so the default of 2.seconds.inWholeMilliseconds is 2000.
 */
internal val instantReloadTime: SettingsKey<Long> = SettingsKey(
  "compose.previews.instantReloadTime",
  2.seconds.inWholeMilliseconds,
  Long.serializer(),
  false,
  locations = enumSetOf(SettingsLocation.HOST),
  kind = InstantReloadTimeKind
)
/**
 * Also in milliseconds, so 1.seconds gives a default of 1000, half of instantReloadTime.
 */
internal val reloadCooldownTime: SettingsKey<Long> = SettingsKey(
  "compose.previews.reloadCooldownTime",
  1.seconds.inWholeMilliseconds,
  Long.serializer(),
  false,
  locations = enumSetOf(SettingsLocation.HOST),
  kind = ReloadCooldownTimeKind
)
