/*
 * Fills a relsp client configurator with the refactored Rust pieces: initialization options, a
 * capabilities patch, a document selector, hover middleware, a status-handler factory and
 * experimental options.
 */
package fleet.rust.workspace

import fleet.workspace.relsp.api.LspClientConfigurator
import kotlinx.coroutines.CoroutineScope

internal class RefactoredConfigureClient(private val lspScope: CoroutineScope) : (LspClientConfigurator) -> Unit {
  override fun invoke(configurator: LspClientConfigurator) {
    configurator.initializationOptions = RefactoredInitializationOptions
    configurator.clientCapabilities(RefactoredCapabilitiesCommands)
    configurator.documentSelector = RefactoredDocumentSelector
    configurator.elementInfoMiddleware = RefactoredElementInfoMiddleware()
    // The scope from the constructor is passed on, so every status handler the factory builds gets
    // that same scope.
    configurator.messageHandlers = listOf(RefactoredMessageHandlerFactory(lspScope))
    configurator.experimental(RefactoredExperimentalOptions)
  }
}
