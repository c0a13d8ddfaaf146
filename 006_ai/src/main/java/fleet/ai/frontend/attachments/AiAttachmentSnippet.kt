package fleet.ai.frontend.attachments

import fleet.ai.common.AiChatSnippetAttach
import fleet.ai.frontend.markdown.InlineLinkInfo

/** A snippet attached to the chat, as the message that is sent refers to it. */
data class AiAttachmentSnippet(val value: AiChatSnippetAttach) {
  /** A link to the snippet's file, at its line unless the whole file is attached; the plain name without a file. */
  val markdownLink: String
    get() {
      val name = value.presentableName + if (value.wholeFile) "" else ":${value.line}"
      val file = value.fileAddress ?: return name
      return InlineLinkInfo.encodeToMarkdown(file, name, if (value.wholeFile) null else value.line.toLong())
    }
}
