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

class AiAttachmentFile(
  private val fileAddress: FileAddress,
  private val relativePath: RelativePath?,
  override val popupIconKey: ThemeKey<String>?,
  override val popupText: String,
) : AiAttachment {

  override val key = fileAddress
  override val inlayText = popupText
  /**
   * Falls back to the file name when no relative path was given.
   */
  override val grayText = relativePath?.joinToString() ?: fileAddress.name

  override val markdownLink: String = InlineLinkInfo.encodeToMarkdown(fileAddress = fileAddress)

  override val tooltipText: String = fileAddress.path.joinToString()

  override fun name(): String {
    // Prefers the path relative to its root, recomputed here rather than taken from relativePath;
    // falls back to the bare file name.
    return relativePath(fileAddress, true)?.joinToString(true)?.let { relativePathToFile -> "file content $relativePathToFile" } ?: "file content ${fileAddress.path.name}"
  }

  override suspend fun appendContext(contextBuilder: PromptContextBuilder) {
    // Reads the whole file text only when the prompt is built, sent as Full content.
    contextBuilder.file(fileAddress, FileContentType.Full, getTextOfFile(fileAddress))
  }
}
