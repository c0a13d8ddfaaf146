/*
 * Turns workspace files into AI chat attachments. findFilesAttachments fetches recent and
 * workspace files, keeps those whose name starts with the typed prefix (ignoring case), and caps
 * the list at limit. toAttachments then wraps each match in an AiAttachmentFile with its icon. The
 * attachment is keyed by its file address and adds the whole file text to the prompt.
 */
package fleet.ai.frontend.attachments

import fleet.ai.common.PromptContextBuilder
import fleet.ai.frontend.api.FileContentType
import fleet.ai.frontend.api.getTextOfFile
import fleet.ai.frontend.markdown.InlineLinkInfo
import fleet.api.FileAddress
import fleet.api.name
import fleet.common.fs.RelativePath
import fleet.common.fs.relativePath
import elnovia.model.ThemeKey
import fleet.frontend.fsd.fileIcon
import fleet.frontend.ui.gotoPanel.GotoFileItem
import fleet.frontend.ui.gotoPanel.getRecentAndWorkspaceFiles

class AiAttachmentFile(
  private val fileAddress: FileAddress,
  private val relativePath: RelativePath?,
  override val popupIconKey: ThemeKey<String>?,
  override val popupText: String,
) : AiAttachment {

  override val key = fileAddress
  override val inlayText = popupText
  /**
   * Falls back to the bare file name when no relative path was supplied.
   */
  override val grayText = relativePath?.joinToString() ?: fileAddress.name

  override val markdownLink: String = InlineLinkInfo.encodeToMarkdown(fileAddress = fileAddress)

  override val tooltipText: String = fileAddress.path.joinToString()

  override fun name(): String {
    // Recomputes the relative path from the address; if that yields null, the label uses only the
    // path's last name.
    return relativePath(fileAddress, true)?.joinToString(true)?.let { relativePathToFile -> "file content $relativePathToFile" } ?: "file content ${fileAddress.path.name}"
  }

  override suspend fun appendContext(contextBuilder: PromptContextBuilder) {
    // The text is read when the prompt is built, not when the file is attached, so later edits are
    // included.
    contextBuilder.file(fileAddress, FileContentType.Full, getTextOfFile(fileAddress))
  }
}

suspend fun findFilesAttachments(prefixText: String, limit: Int): List<AiAttachment> {
  // Fetch twice as many candidates, since the prefix filter below may drop some of them
  val recentAndWorkspaceFiles: List<GotoFileItem.FileItem> = getRecentAndWorkspaceFiles(prefixText, 2 * limit)
  // With limit 5, up to 10 candidates come back; if only 3 of them start with the prefix, 3
  // attachments are returned.
  return recentAndWorkspaceFiles
    .filter { fileItem -> fileItem.fileName.startsWith(prefix = prefixText, ignoreCase = true) }
    .take(limit)
    .toAttachments()
}

private fun List<GotoFileItem.FileItem>.toAttachments(): List<AiAttachment> {
  return map { fileItem: GotoFileItem.FileItem ->
    val icon = fileItem.fileAddress.fileIcon()
    // The file name becomes both the popup text and the inlay text.
    val presentableName = fileItem.fileName
    AiAttachmentFile(fileItem.fileAddress, fileItem.relativePath, icon, presentableName)
  }
}
