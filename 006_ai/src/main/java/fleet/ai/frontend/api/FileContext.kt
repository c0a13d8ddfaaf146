package fleet.ai.frontend.api

import fleet.api.FileAddress

/** How much of a file a prompt gets. */
enum class FileContentType(val description: String) {
  Full("full file content"),
  Lines("selected lines"),
  Symbols("declarations only"),
}

/** A file as it goes into a prompt, or why it doesn't. */
sealed class FileContext {
  data class WithContent(val address: FileAddress, val type: FileContentType, val content: String) : FileContext()

  /** The file exists but gives nothing usable. */
  data class Irrelevant(val address: FileAddress) : FileContext()

  /** No file system serves this workspace root. */
  data class RootNotFound(val workspaceRoot: FileAddress) : FileContext()
}
