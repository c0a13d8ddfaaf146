/*
 * Turns what rust-analyzer sends into editor terms and wires the server into either LSP client
 * API. A code lens becomes a highlight through offsetOf, and a run lens's runnable becomes a cargo
 * command line keyed by the lens's start. The status handler forwards the server-status
 * notification to a LanguageClient, which hides which of the two client APIs is in use. Both
 * server registrations share one launch command and each gets its own supervised child scope of
 * the plugin scope.
 */
package fleet.rust.workspace

import andel.text.Line
import andel.text.Text
import andel.text.TextRange
import com.google.gson.JsonElement
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.common.language.MediaType
import fleet.common.language.mediaTypeByFileName
import fleet.common.settings.queryHostSettings
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import fleet.rust.common.RustPluginSettings
import fleet.workspace.lsp.api.lspServer as stableLspClient
import fleet.workspace.relsp.api.lspServer as refactoredLspClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.Position

/** What rust-analyzer's code lenses mean to the editor: runnables become run configurations, lenses become highlights. */
object RustAnalyzer {
  /**
   * The command id that marks a run lens; it picks a lens's highlight attributes and selects
   * lenses for run configurations.
   */
  const val RUN_SINGLE = "rust-analyzer.runSingle"

  /** A runnable as rust-analyzer sends it in a run lens's arguments. */
  @Serializable
  internal data class Runnable(val label: String, val kind: String, val args: CargoArgs)

  /**
   * Only cargoArgs is required; absent lists decode as empty and absent folders as null.
   */
  @Serializable
  internal data class CargoArgs(
    val workspaceRoot: String? = null,
    val cwd: String? = null,
    val cargoArgs: List<String>,
    val cargoExtraArgs: List<String> = emptyList(),
    val executableArgs: List<String> = emptyList(),
  )

  private fun Text.offsetOf(position: Position): Long {
    val line = position.line.coerceAtMost(lineCount.toInt() - 1)
    return minOf(view().lineStartOffset(Line(line)).toLong() + position.character, view().lineEndOffset(Line(line)).toLong())
  }

  suspend fun codeLens2Highlight(modificationStamp: Long, text: Text, hostId: HostId, codeLens: CodeLens): DaemonApi.Highlight {
    val range = TextRange(text.offsetOf(codeLens.range.start), text.offsetOf(codeLens.range.end))
    val attributes = if (codeLens.command?.command == RUN_SINGLE) "rust.runnable" else "rust.codeLens"
    return DaemonApi.Highlight(modificationStamp, range, attributes, codeLens.command?.title)
  }

  /** A cargo command line for each run lens, at the lens's start. */
  fun getRunConfigsFromCodeLenses(json: Json, hostId: HostId, codeLenses: List<CodeLens>): Map<Position, RunTask> =
    codeLenses.mapNotNull { lens ->
      val command = lens.command?.takeIf { it.command == RUN_SINGLE } ?: return@mapNotNull null
      // The first argument must be a Gson element, printed back to JSON text for kotlinx to
      // decode; a run lens with no arguments throws here, and the caller's Json decides on unknown
      // keys.
      val runnable = json.decodeFromString(Runnable.serializer(), (command.arguments.first() as JsonElement).toString())
      val args = runnable.args
      // For cargoArgs [test], extra [--release] and executable args [tests::adds], this gives test
      // --release -- tests::adds; with no executable args no -- is added.
      val arguments = args.cargoArgs + args.cargoExtraArgs + (if (args.executableArgs.isEmpty()) emptyList() else listOf("--") + args.executableArgs)
      // cwd wins over workspaceRoot; with neither, the task has no working folder.
      val cwd = (args.cwd ?: args.workspaceRoot)?.let { FileAddress(hostId, ProtocolPath.of(it)) }
      // toMap keeps the last of several lenses that start at the same position.
      lens.range.start to RunTask(runnable.label, CommandLineTask.TYPE, cwd, json.encodeToJsonElement(CommandLineTask.serializer(), CommandLineTask("cargo", arguments)))
    }.toMap()
}

/** The language client of either LSP client API. */
sealed class LanguageClient {
  abstract fun showStatus(health: String, message: String?)
  abstract fun showMessage(level: String, message: String)

  class Stable(val client: fleet.workspace.lsp.LspLanguageClient) : LanguageClient() {
    override fun showStatus(health: String, message: String?) = client.showStatus(health, message)
    override fun showMessage(level: String, message: String) = client.showMessage(level, message)
  }

  class Refactored(val client: fleet.workspace.relsp.LspLanguageClient) : LanguageClient() {
    override fun showStatus(health: String, message: String?) = client.showStatus(health, message)
    override fun showMessage(level: String, message: String) = client.showMessage(level, message)
  }
}

/** Shows rust-analyzer's server status; a status other than ok is also told to the user. */
class RustAnalyzerServerStatusMessageHandler(private val lspScope: CoroutineScope, private val client: LanguageClient) :
  fleet.workspace.lsp.api.LspMessageHandler, fleet.workspace.relsp.api.LspMessageHandler {
  override fun handleNotification(method: String, params: JsonElement?): Boolean {
    if (method != "experimental/serverStatus") return false
    // A status whose params are not an object is still claimed, but nothing is shown.
    val status = params?.takeIf { it.isJsonObject }?.asJsonObject ?: return true
    // A missing or null health counts as ok, which sets the status without a message.
    val health = status["health"]?.takeUnless { it.isJsonNull }?.asString ?: "ok"
    val message = status["message"]?.takeUnless { it.isJsonNull }?.asString
    // The client is called in lspScope, so the notification returns before the status is shown.
    lspScope.launch {
      client.showStatus(health, message)
      if (health != "ok") client.showMessage(health, message ?: "rust-analyzer: $health")
    }
    return true
  }
}

/** Options rust-analyzer starts with: build scripts and proc macros on, and the run lenses the editor turns into run configurations. */
private fun rustAnalyzerInitializationOptions() = com.google.gson.JsonParser.parseString(
  """{"cargo": {"buildScripts": {"enable": true}}, "procMacro": {"enable": true}, "lens": {"enable": true, "run": {"enable": true}}}"""
).asJsonObject

/**
 * Each call parses the text anew, so each caller gets its own object to change.
 */
internal object StableInitializationOptions : () -> com.google.gson.JsonObject {
  override fun invoke() = rustAnalyzerInitializationOptions()
}

internal object RefactoredInitializationOptions : () -> com.google.gson.JsonObject {
  override fun invoke() = rustAnalyzerInitializationOptions()
}

/** Cargo's files are TOML documents. */
internal fun ContributionScope.createCargoExtensions() {
  mediaTypeByFileName("Cargo.toml", MediaType("text", "toml"))
  mediaTypeByFileName("Cargo.lock", MediaType("text", "toml"))
}

/**
 * The server path is read from host settings each time the command is built, not once at load.
 */
private val rustAnalyzerCommand = { listOf(queryHostSettings(RustPluginSettings.rustServerPath)) }

/**
 * The SupervisorJob is a child of the plugin scope's job: cancelling the plugin cancels LSP work,
 * but one failing coroutine does not cancel its siblings.
 */
private fun PluginScope.lspScope() = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext[Job]))

internal fun ContributionScope.stableLspServer(pluginScope: PluginScope) {
  stableLspClient("rust-analyzer", rustAnalyzerCommand, StableConfigureClient(pluginScope.lspScope()))
}

internal fun ContributionScope.refactoredLspServer(pluginScope: PluginScope) {
  refactoredLspClient("rust-analyzer", rustAnalyzerCommand, RefactoredConfigureClient(pluginScope.lspScope()))
}
