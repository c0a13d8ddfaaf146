/*
 * Represents one full-text search hit as an attachment. The key pairs the address with the line
 * number, so hits on different lines of one file stay distinct. Only the matched line's preview
 * goes into the prompt.
 */
package fleet.ai.frontend.attachments

import fleet.ai.common.PromptContextBuilder
import fleet.ai.frontend.api.FileContentType
import fleet.ai.frontend.markdown.InlineLinkInfo
import fleet.api.FileAddress
import fleet.frontend.fsd.fileIcon
import elnovia.model.ThemeKey

class AiAttachmentFts(
  val name: String,
  val linePreview: String,
  val lineNumber: Long,
  val offset: Long,
  val address: FileAddress
) : AiAttachment {

  override val popupIconKey: ThemeKey<String> = address.fileIcon()
  override val key = Pair(address, lineNumber)
  override val popupText = linePreview
  override val inlayText = name + ":" + lineNumber
  override val tooltipText = address.path.joinToString() + ":" + lineNumber
  override val grayText = address.path.joinToString()

  /**
   * Passing offset makes the link point at the match inside the file rather than at the file as a
   * whole.
   */
  override val markdownLink: String = InlineLinkInfo.encodeToMarkdown(fileAddress = address, text = inlayText, offset = offset)

  override fun name() = inlayText

  override suspend fun appendContext(contextBuilder: PromptContextBuilder) {
    contextBuilder.file(fileAddress = address, FileContentType.Lines, text = linePreview)
  }
}
