// Stand-in for the host's relsp LSP client: the language client a server talks to, which records what it is told.
package fleet.workspace.relsp

/** How documents of a language are reported to the server. */
data class ReportingOptions(val languageId: String, val reportChanges: Boolean = true, val reportDiagnostics: Boolean = true)

class LspLanguageClient(val serverName: String) {
  val statuses = mutableListOf<Pair<String, String?>>()
  val messages = mutableListOf<Pair<String, String>>()

  fun showStatus(health: String, message: String?) {
    statuses += health to message
  }

  fun showMessage(level: String, message: String) {
    messages += level to message
  }
}
