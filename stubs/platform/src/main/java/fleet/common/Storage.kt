// Stand-in for the host's storage keys of durable entities (entities live in memory here, whatever their key) and usage logging.
package fleet.common

const val workspaceDbStorageKey: String = "workspace"

/** Logs a usage event with its values in field order. */
fun log(event: fleet.dock.connectors.fus.FusEvent, vararg values: Any?) {
  fleet.dock.connectors.fus.FusLog.events += event to values.toList()
}

/** Logs a usage event with named field values. */
fun logVararg(event: fleet.dock.connectors.fus.FusEvent, vararg values: fleet.dock.connectors.fus.FieldValue) {
  fleet.dock.connectors.fus.FusLog.events += event to values.toList()
}

/** The workspace's document service; this host's is always there. */
suspend fun waitForWorkspaceDocumentService(): fleet.common.document.WorkspaceDocumentService = fleet.common.document.WorkspaceDocumentService()
