// Stand-in for the host's run task protocol.
package fleet.protocol.run

import fleet.api.FileAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RunTask(val id: String, val type: String, val cwd: FileAddress?, val task: JsonElement)

@Serializable
data class CommandLineTask(val commandLine: String, val arguments: List<String> = emptyList(), val environment: Map<String, String> = emptyMap()) {
  companion object {
    const val TYPE = "command-line"
  }
}
