// Stand-in for the host's relsp LSP client configuration: it keeps what a server's plug-in sets.
package fleet.workspace.relsp.api

import andel.text.Text
import com.google.gson.JsonObject
import fleet.api.HostId
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.settings.SettingsKey
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.run.RunTask
import fleet.workspace.relsp.LspLanguageClient
import fleet.workspace.relsp.ReportingOptions
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.Position

interface LspElementInfoMiddleware {
  fun supportsRangeHoverRequest(): Boolean
}

/** Handles a notification that the server sends; true when handled. */
interface LspMessageHandler {
  fun handleNotification(method: String, params: com.google.gson.JsonElement?): Boolean
}

/** Assist titles that extract (to their kinds) and inline, and the prefixes of extracted declarations. */
data class ExtractRefactoringConfiguration(val extractKinds: Map<String, String>, val declarationPrefixes: List<String>, val inlineTitles: Set<String>)

class LspClientConfigurator(val serverName: String) {
  var initializationOptions: (() -> JsonObject)? = null
  val capabilities = ClientCapabilities().apply { experimental = JsonObject() }
  var documentSelector: ((DocumentLocation, MediaType) -> ReportingOptions?)? = null
  var elementInfoMiddleware: LspElementInfoMiddleware? = null
  var messageHandlers: List<(LspLanguageClient) -> LspMessageHandler> = emptyList()
  val experimental = ExperimentalOptionsBuilder()

  fun clientCapabilities(f: (ClientCapabilities) -> Unit) = f(capabilities)

  /** What was configured, in a line. */
  fun summary(): String = listOfNotNull(
    initializationOptions?.let { "init options ${it()}" },
    "experimental capabilities ${capabilities.experimental}",
    documentSelector?.let { "document selector" },
    elementInfoMiddleware?.let { "range hover ${it.supportsRangeHoverRequest()}" },
    "${messageHandlers.size} message handler(s)",
    experimental.extractRefactoringConfiguration?.let { "refactorings ${it.extractKinds.keys + it.inlineTitles}" },
    experimental.getRunConfigsFromCodeLenses?.let { "run configurations from code lenses" },
    "restart on ${experimental.requireServerRestartOptions}",
  ).joinToString("; ")

  fun experimental(f: (ExperimentalOptionsBuilder) -> Unit) = f(experimental)

  class ExperimentalOptionsBuilder {
    var extractRefactoringConfiguration: ExtractRefactoringConfiguration? = null
    var getRunConfigsFromCodeLenses: ((Json, HostId, List<CodeLens>) -> Map<Position, RunTask>)? = null
    var codeLens2Highlight: (suspend (Long, Text, HostId, CodeLens) -> DaemonApi.Highlight)? = null
    var requireServerRestartOptions: Set<SettingsKey<*>> = emptySet()
    var linearizeWritesAndHighlighting: ((HostId) -> Boolean)? = null
  }
}

/** Registers a language server: the command that starts it and how its client is configured. */
fun ContributionScope.lspServer(name: String, command: () -> List<String>, configure: (LspClientConfigurator) -> Unit): LspClientConfigurator {
  val configurator = LspClientConfigurator(name).also(configure)
  register("relsp server", "$name: ${configurator.summary()}", configurator)
  register("relsp server command", name, command)
  return configurator
}
