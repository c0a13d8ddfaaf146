/*
 * Builds a server-status message handler for each language client. It wraps the client as the
 * Refactored variant and passes on the constructor's scope.
 */
package fleet.rust.workspace

import fleet.workspace.relsp.LspLanguageClient
import kotlinx.coroutines.CoroutineScope

internal class RefactoredMessageHandlerFactory(private val lspScope: CoroutineScope) : (LspLanguageClient) -> RustAnalyzerServerStatusMessageHandler {
  override fun invoke(languageClient: LspLanguageClient): RustAnalyzerServerStatusMessageHandler {
    return RustAnalyzerServerStatusMessageHandler(lspScope, LanguageClient.Refactored(languageClient))
  }
}
