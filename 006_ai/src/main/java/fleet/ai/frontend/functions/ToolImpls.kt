package fleet.ai.frontend.functions

import elnovia.model.ActionId
import elnovia.model.CommonDataKeys
import elnovia.model.DataKey
import elnovia.model.perform
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.api.findFileByPath
import fleet.api.FsApi
import fleet.api.isDirectory
import fleet.api.listDirectory
import fleet.common.settings.Settings
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.allActions
import fleet.frontend.layout.lastFocusedWindow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Performs the action on the context of the focused window, with [typedText] as the typed text; tells how it went. */
internal fun invokeActionImpl(actionId: String, typedText: String?): String {
  val action = allActions().firstOrNull { it.identifier.id == actionId } ?: return "FAILURE: action '$actionId' not found"
  val context = lastFocusedWindow().actionContextCollector.collectActionContext()
    .let { context -> typedText?.let { context.put(CommonDataKeys.typedText, it) } ?: context }
  return if (context.perform(action)) "SUCCESS" else "FAILURE: action '$actionId' can't be performed in the current context"
}

/** The settings the model may change: each key with its current value, as JSON. */
internal val settingsSchema: String
  get() = buildJsonArray {
    Settings.keys.values.sortedBy { it.key }.forEach { key ->
      add(buildJsonObject {
        put("settingId", key.key)
        put("value", Json.encodeToJsonElement(key.serializer as kotlinx.serialization.KSerializer<Any?>, Settings.get(key)))
      })
    }
  }.toString()

/** Sets the setting to [newValue], read as JSON of the setting's type, or as a string when it is not JSON. */
@Suppress("UNCHECKED_CAST")
internal fun changeSettingImpl(settingId: String, newValue: String): String {
  val key = Settings.keys[settingId] ?: return "FAILURE: setting '$settingId' not found"
  val element = runCatching { Json.parseToJsonElement(newValue) }.getOrElse { JsonPrimitive(newValue) }
  val value = runCatching { Json.decodeFromJsonElement(key.serializer as kotlinx.serialization.KSerializer<Any?>, element) }
    .recoverCatching { Json.decodeFromJsonElement(key.serializer as kotlinx.serialization.KSerializer<Any?>, JsonPrimitive(newValue)) }
    .getOrElse { return "FAILURE: '$newValue' is not a value of setting '$settingId'" }
  Settings.set(key, value)
  return "SUCCESS"
}

private const val MAX_DEPTH = 4

/** The deepest directories below [directoryPath], at most [MAX_DEPTH] levels down, found depth first; nothing for the project root. */
internal suspend fun getDirectoriesImpl(directoryPath: String): String {
  val fs: FsApi = fileSystem ?: return "Filesystem is not available"
  val address = findFileByPath(directoryPath) ?: return "Directory not found: $directoryPath"
  if (!fs.isDirectory(address.path)) return "Not a directory: $directoryPath"
  fun deepest(path: fleet.api.ProtocolPath, depth: Int): List<String> {
    val children = fs.listDirectory(path).getOrNull().orEmpty().filter { it.isDirectory && !it.name.startsWith(".") }
    return if (children.isEmpty() || depth == MAX_DEPTH) listOf(path.joinToString()) else children.flatMap { deepest(it.path, depth + 1) }
  }
  val isRoot = fleet.common.fs.SharedWorkspaceRootEntity.all().any { it.dirAddress == address }
  val directories = if (isRoot) Directories(isRoot = true) else Directories(deepest(address.path, 0))
  return if (directories.isRoot) "The project root directory is not accepted" else directories.paths.joinToString("\n")
}

/** The context data print_context reports, with what each holds. */
internal fun printContextDataKeys(): Map<DataKey<*>, String> = mapOf(
  FleetDataKeys.window to "window",
  FleetDataKeys.editorEntity to "focused editor",
  FleetDataKeys.lastEditorEntity to "last focused editor",
  AiDataKeys.aiChatTab to "AI chat",
  AiDataKeys.snippetEntity to "code snippet",
  CommonDataKeys.typedText to "typed text",
)
