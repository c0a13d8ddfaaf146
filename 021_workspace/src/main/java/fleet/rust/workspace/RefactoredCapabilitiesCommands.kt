/*
 * Writes the code-lens commands the client can execute into the experimental section of the LSP
 * client capabilities.
 */
package fleet.rust.workspace

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.eclipse.lsp4j.ClientCapabilities

/**
 * Capabilities
 * Registers the supported rust-analyzer commands in the experimental client capabilities
 */
internal object RefactoredCapabilitiesCommands : (ClientCapabilities) -> Unit {
  override fun invoke(capabilities: ClientCapabilities) {
    (capabilities.experimental as JsonObject).apply {
      // The result nests as commands, then commands again, then the two command names.
      // experimental must already hold a JsonObject or the cast throws.
      val codeLenses = JsonObject()
      codeLenses.add("commands", JsonArray().apply {
        add("rust-analyzer.runSingle")
        add("rust-analyzer.showReferences")
      })
      add("commands", codeLenses)
    }
  }
}
