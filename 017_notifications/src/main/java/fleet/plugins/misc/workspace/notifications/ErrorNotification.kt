package fleet.plugins.misc.workspace.notifications

/** An error reported by the workspace, shown once per id. */
data class ErrorNotification(val id: String, val errorCode: String)
