@file:JvmName("AiAttachmentFileKt")

package fleet.ai.frontend.attachments

import fleet.frontend.fsd.fileIcon
import fleet.frontend.ui.gotoPanel.GotoFileItem
import fleet.frontend.ui.gotoPanel.getRecentAndWorkspaceFiles

suspend fun findFilesAttachments(prefixText: String, limit: Int): List<AiAttachment> {
  // Fetch twice as many candidates, since the prefix filter below may drop some of them
  val recentAndWorkspaceFiles: List<GotoFileItem.FileItem> = getRecentAndWorkspaceFiles(prefixText, 2 * limit)
  // Case-insensitive prefix match on the file name only, so "rea" keeps "README.md". The result
  // never exceeds limit items.
  return recentAndWorkspaceFiles
    .filter { fileItem -> fileItem.fileName.startsWith(prefix = prefixText, ignoreCase = true) }
    .take(limit)
    .toAttachments()
}

private fun List<GotoFileItem.FileItem>.toAttachments(): List<AiAttachment> {
  return map { fileItem: GotoFileItem.FileItem ->
    val icon = fileItem.fileAddress.fileIcon()
    val presentableName = fileItem.fileName
    // The file name serves as both popup and inlay text.
    AiAttachmentFile(fileItem.fileAddress, fileItem.relativePath, icon, presentableName)
  }
}
