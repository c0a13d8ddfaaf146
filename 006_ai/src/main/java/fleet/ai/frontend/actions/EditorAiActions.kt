package fleet.ai.frontend.actions

import ai.grazie.model.llm.profile.LLMProfileID
import andel.editor.replaceRange
import andel.text.TextRange
import fleet.ai.common.getContextSize
import fleet.ai.common.prompt
import fleet.ai.common.prompts.actionModelId
import fleet.ai.common.system
import fleet.ai.common.user
import fleet.ai.frontend.api.cloud.GrazieCloudConfiguration
import fleet.ai.frontend.api.requestLlmSync
import fleet.ai.frontend.editor.findDocumentationCommentHandler
import fleet.ai.frontend.editor.findDocumentationCommentUnderCaret
import fleet.common.document.EditorEntity
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.CoroutineScope

/** Whether the range has more characters than the model's context is likely to hold in tokens, at about three a token. */
fun isTooLongApprox(range: TextRange, modelId: LLMProfileID): Boolean = (range.end - range.start) / 3 > getContextSize(modelId)

fun EditorEntity.isEmptyText(): Boolean = document.text.charCount == 0L

/** Writes the documentation comment of the declaration at the caret above it, in place of the comment there is. */
fun generateDocumentationRunBlock(editor: EditorEntity, configuration: GrazieCloudConfiguration, pluginScope: PluginScope): suspend CoroutineScope.(GrazieCloudConfiguration) -> Unit = {
  val handler = editor.findDocumentationCommentHandler()
  val declaration = handler?.let { editor.findDeclaration(it) }?.node
  if (handler != null && declaration != null) {
    val request = prompt(actionModelId, "generate documentation") {
      system("Write the documentation comment of the declaration the user gives. Answer with the comment's text alone, without comment markers.")
      user(declaration.text.toString())
    }
    requestLlmSync(request).onFailure { pluginScope.notifyError(it.message ?: "Failed to generate documentation") }.onSuccess { answer ->
      change {
        val text = editor.document.text.toString()
        val lineStart = text.lastIndexOf('\n', declaration.startOffset.toInt() - 1) + 1
        val indent = text.substring(lineStart).takeWhile { it == ' ' || it == '\t' }
        val lines = answer.trim().removePrefix("/**").removeSuffix("*/").lines().map { it.trim().removePrefix("*").trim() }.dropWhile { it.isEmpty() }.dropLastWhile { it.isEmpty() }
        val comment = (listOf("/**") + lines.map { " * $it".trimEnd() } + " */").joinToString("\n") { indent + it } + "\n"
        val existing = editor.findDocumentationCommentUnderCaret(handler)?.let { TextRange(text.lastIndexOf('\n', it.startOffset.toInt() - 1) + 1L, text.indexOf('\n', it.endOffset.toInt()).let { end -> if (end < 0) text.length.toLong() else end + 1L }) }
        editor.editor.document.replaceRange(existing ?: TextRange(lineStart.toLong(), lineStart.toLong()), comment)
      }
    }
  }
}
