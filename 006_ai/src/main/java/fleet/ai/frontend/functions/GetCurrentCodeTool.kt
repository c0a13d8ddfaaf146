/*
 * Builds the reply for a chat tool about the focused editor. The reply is a File heading, then the
 * selected text (or the visible text when nothing is selected), then a Context section when a
 * syntax tree exists. The whole reply is trimmed by takeAiTokens and wrapped in a
 * FunctionResponse.
 */
package fleet.ai.frontend.functions

import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import andel.editor.substring
import fleet.ai.common.takeAiTokens
import fleet.ai.frontend.api.getSyntaxTreeContext
import fleet.api.getName
import fleet.common.document.getDocumentFileEntity
import kotlinx.serialization.json.JsonObject

internal object GetCurrentCodeTool : AiFunctionTool() {

  override val name = "get-current-code"

  override val description = """    This function returns filename and selected/visible code of current opened file in IDE.
    You have to recall this function on any mention, because code can be changed."""

  override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
    // Without an open editor the call fails here, before any message is built.
    val editor = getCurrentOpenedEditor() ?: error("There are no opened files.")
    val document = editor.document
    // Uses the label "temporary file" when the document has no file entity or address, and passes
    // that same label to getSyntaxTreeContext.
    val fileName = document.getDocumentFileEntity()?.fileAddress?.getName() ?: "temporary file"
    val selection = editor.getSelection()
    val root = getSyntaxTreeContext(document, fileName)

    // The MAX_TOKENS limit applies to the whole assembled message, headings and Context section
    // included.
    val message = buildString {
      append("File: $fileName").appendLine()

      if (selection != null) {
        appendLine()
        appendLine("Selected code:")
        appendLine(document.text.substring(selection))
      }
      else {
        appendLine()
        appendLine("Visible code:")
        // A null visible range still emits the heading, followed by an empty line.
        appendLine(editor.getVisibleRange()?.let { document.text.substring(it) } ?: "")
      }

      if (root != null) {
        appendLine()
        appendLine("Context:")
        appendLine(getFormattedContext(root))
      }
    }.takeAiTokens(MAX_TOKENS)

    return FunctionResponse(this, message)
  }
}
