/*
 * Declares the terraform-ls settings, each readable at host or project scope, and collects the
 * values that differ from their defaults for a given file. The keys are indexed by their dotted
 * name. queryTerraformLsSettings queries each key for the file and writes only the changed values
 * into a TerraformLsSettings, which turns each dotted name into nested maps. The resulting nested
 * map is then returned.
 */
package fleet.plugins.terraform.common

import fleet.api.FileAddress
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.querySettings
import fleet.schema.protocol.AbsoluteExistingFilePath
import fleet.schema.protocol.AbsoluteFilePath
import fleet.schema.protocol.RelativeDirectoryPath
import fleet.schema.protocol.RelativeFilePath
import fleet.util.enumSetOf
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Every name needs a prefix segment followed by at least one more segment, because
 * TerraformLsSettings drops the first segment and uses the last one as the leaf key.
 */
val terraformLsSettings = listOf(
  SettingsKey(
    key = "terraform-ls.terraform.logFilePath",
    defaultValue = AbsoluteFilePath(""),
    serializer = AbsoluteFilePath.serializer(),
    scopes = enumSetOf(SettingsLocation.HOST, SettingsLocation.PROJECT)
  ),
  SettingsKey(
    key = "terraform-ls.terraform.timeout",
    defaultValue = "",
    serializer = String.serializer(),
    scopes = enumSetOf(SettingsLocation.HOST, SettingsLocation.PROJECT)
  ),
  SettingsKey(
    key = "terraform-ls.terraform.path",
    defaultValue = AbsoluteExistingFilePath(""),
    serializer = AbsoluteExistingFilePath.serializer(),
    scopes = enumSetOf(SettingsLocation.HOST, SettingsLocation.PROJECT)
  ),
  SettingsKey(
    key = "terraform-ls.indexing.ignorePaths",
    defaultValue = listOf<RelativeFilePath>(),
    serializer = ListSerializer(RelativeFilePath.serializer()),
    scopes = enumSetOf(SettingsLocation.HOST, SettingsLocation.PROJECT)
  ),
  SettingsKey(
    key = "terraform-ls.indexing.ignoreDirectoryNames",
    defaultValue = listOf<RelativeDirectoryPath>(),
    serializer = ListSerializer(RelativeDirectoryPath.serializer()),
    scopes = enumSetOf(SettingsLocation.HOST, SettingsLocation.PROJECT)
  ),
  SettingsKey(
    key = "terraform-ls.ignoreSingleFileWarning",
    defaultValue = false,
    serializer = Boolean.serializer(),
    scopes = enumSetOf(SettingsLocation.HOST, SettingsLocation.PROJECT)
  ),
  SettingsKey(
    key = "terraform-ls.experimentalFeatures.validateOnSave",
    defaultValue = false,
    serializer = Boolean.serializer(),
    scopes = enumSetOf(SettingsLocation.HOST, SettingsLocation.PROJECT)
  )
).associateBy { it.key }

fun queryTerraformLsSettings(f: FileAddress): Map<String, Any?> {
  val result = TerraformLsSettings()
  for ((key, setting) in terraformLsSettings) {
    val value = setting.querySettings(f)
    // Values equal to the default add no entry, so a timeout left as the empty string adds nothing
    // and an untouched configuration yields an empty map.
    if (value != setting.defaultValue) {
      result[key] = value
    }
  }
  return result.map
}
