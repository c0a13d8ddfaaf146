/*
 * Fills a stable lsp client configurator with initialization options, a capabilities patch, a
 * document selector, hover middleware, a status-handler factory and experimental options.
 */
package fleet.rust.workspace

import fleet.workspace.lsp.api.LspClientConfigurator
import kotlinx.coroutines.CoroutineScope

internal class StableConfigureClient(private val lspScope: CoroutineScope) : (LspClientConfigurator) -> Unit {
  override fun invoke(configurator: LspClientConfigurator) {
    configurator.initializationOptions = StableInitializationOptions
    configurator.clientCapabilities(StableCapabilitiesCommands)
    configurator.documentSelector = StableDocumentSelector
    configurator.elementInfoMiddleware = StableElementInfoMiddleware()
    // The scope from the constructor is passed on, so every status handler the factory builds gets
    // that same scope.
    configurator.messageHandlers = listOf(StableMessageHandlerFactory(lspScope))
    configurator.experimental(StableExperimentalOptions)
  }
}
