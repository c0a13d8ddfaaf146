/*
 * Turns chat input and attachments into two strings: the visible message, with attachment links
 * inserted at their offsets and snippet links appended, and the prompt context, built from command
 * rules first, then the context of each distinct attachment, then snippet file contents.
 */
package fleet.ai.frontend.attachments

import fleet.ai.common.PromptContextBuilder
import fleet.ai.common.promptContextBuilder
import fleet.ai.frontend.api.AiChatCommandWithPrompt
import fleet.ai.frontend.api.FileContentType
import fleet.util.async.catching
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource
import elnovia.model.ActionOwnerId

private val logger: KLogger = KLoggers.logger(loggerNameFromSource {})

val CHAT_INPUT_OWNER_ID: ActionOwnerId = ActionOwnerId("ai-chat-text-input")

fun generateMessageFromInput(text: String, inlays: List<Pair<AiAttachment, Long>>, snippets: List<Pair<AiAttachmentSnippet, Long>>): String {
  return buildString {
    append(text)
    // Insert from the highest offset down so that lower offsets stay valid
    inlays.sortedByDescending { (_, offset) -> offset }.forEach { (it, offset) ->
      if (offset < 0) return@forEach
      // At offset 0 a space is added unless the text already starts with one, so "hi" becomes "
      // [x]hi".
      val space = if (offset == 0L && !startsWith(" ")) " " else ""
      // Falls back to the inlay text when there is no markdown link.
      val markdownLink = it.markdownLink ?: it.inlayText
      val inlayLink = "$space$markdownLink"
      insert(offset.toInt(), inlayLink)
    }
    if (snippets.isNotEmpty()) {
      append('\n')
    }
    // Snippet links are appended after the text in descending offset order; their offsets are not
    // used for insertion.
    snippets.sortedByDescending { (_, offset) -> offset }.forEach { (it, _) ->
      append(it.markdownLink)
      append('\n')
    }
  }
}

suspend fun generateMessageContext(attachments: List<AiAttachment>, snippets: List<AiAttachmentSnippet>, namedProgress: suspend (String) -> Unit = {}): String {
  val contextBuilder = promptContextBuilder("")
  appendForcedRules(attachments, contextBuilder)
  appendAttachments(attachments, namedProgress, contextBuilder)
  appendSnippets(snippets, contextBuilder)
  return contextBuilder.build()
}

private fun appendSnippets(snippets: List<AiAttachmentSnippet>, contextBuilder: PromptContextBuilder) {
  snippets.forEach {
    // Snippets without a file address are skipped, and backticks are trimmed from both ends of the
    // selected text.
    contextBuilder.file(it.value.fileAddress ?: return@forEach, FileContentType.Lines, it.value.selectedText.trim('`'))
  }
}

private suspend fun appendAttachments(attachments: List<AiAttachment>, namedProgress: suspend (String) -> Unit, contextBuilder: PromptContextBuilder) {
  // Only the first attachment with a given key is used; a failure in one is logged and the others
  // still run.
  attachments.distinctBy { it.key }.forEach { attachmentValue ->
    catching {
      attachmentValue.contentFetchingProgressText?.let { namedProgress(it) }
      attachmentValue.appendContext(contextBuilder)
    }.onFailure { if (logger.isErrorEnabled) logger.error(it, "Error during collecting attachment context: $attachmentValue") }
  }
}

private fun appendForcedRules(attachments: List<AiAttachment>, contextBuilder: PromptContextBuilder) {
  // Only command attachments whose command carries a prompt add a rule.
  attachments.filterIsInstance<AiAttachmentCommand>()
    .mapNotNull { it.command as? AiChatCommandWithPrompt }
    .map(AiChatCommandWithPrompt::promptText)
    .forEach { contextBuilder.rule(it) }
}
