package fleet.ai.common

import fleet.api.FileAddress
import kotlinx.serialization.Serializable

/**
 * A part of a file attached to the chat: the whole file, or [selectedText] at [line].
 */
@Serializable
data class AiChatSnippetAttach(
  val wholeFile: Boolean,
  val line: Int,
  val presentableName: String,
  val fileAddress: FileAddress?,
  val selectedText: String,
)
