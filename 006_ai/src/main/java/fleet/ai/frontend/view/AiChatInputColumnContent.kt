/*
 * Shows the chat's input area in a column: the attached snippets come first, then a text input
 * with history completion and the send and attachment buttons at its end. A single snippet that
 * covers only part of a file gets a full snippet editor. Any other set of snippets is shown as
 * compact items that wrap across rows. The input stays enabled while no response is awaited and
 * input is allowed, and it is always enabled once a custom send action exists.
 */
package fleet.ai.frontend.view

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.ChatSnippetAttachmentEntity
import fleet.ai.frontend.attachments.AiAttachmentsPopup
import fleet.kernel.plugins.PluginScope
import elnovia.ui.components.textInputWithHistory
import elnovia.ui.components.TextInputModel
import elnovia.ui.components.TextInputStyle

/** The chat's text input: what was sent before is suggested, the attachments popup shows over it and [suffix] at its end. */
@Composable
internal fun Any.aiTextInput(
  state: TextInputModel,
  style: TextInputStyle,
  enabled: Boolean,
  history: List<String>,
  attachmentsPopup: AiAttachmentsPopup,
  suffix: @Composable () -> Unit,
) = textInputWithHistory(
  model = state,
  history = history,
  onEnter = EmptyStringHandler,
  snippetRenderer = inlayRenderer(),
  suggestionHeader = listOfNotNull(attachmentsPopup.popupState.value),
  historySuggestionProvider = { if (it.isNotEmpty()) history.firstOrNull { suggestion -> suggestion.startsWith(it) } else null },
  inputStyle = style,
  modelProvider = EditorModelProvider,
  enableTextInput = enabled,
  accessories = suffix,
)

/**
 * Implements a composable `(ColumnScope) -> Unit`, so an instance can be passed directly as column
 * content; all data comes in through the constructor.
 */
internal class AiChatInputColumnContent(
private val attachedSnippets: List<ChatSnippetAttachmentEntity>,
private val pluginScope: PluginScope,
private val assistantTabEntity: AiAssistantTabEntity,
private val attachmentsPopup: AiAttachmentsPopup,
private val textInputEnabled: Boolean,
private val textInputModel: TextInputModel,
private val inputHistory: List<String>,
) : @Composable (ColumnScope) -> Unit {

@Composable override fun invoke(columnScope: ColumnScope) {
 columnScope.apply {
  if (attachedSnippets.isNotEmpty()) {
   // singleOrNull yields null for two or more snippets, so several snippets always go to the
   // wrapping row.
   val singleAttach = attachedSnippets.singleOrNull()
   // Example: one snippet of lines inside a file gets the editor; one whole-file snippet, or three
   // snippets of any kind, become items in the row.
   if (singleAttach != null && !singleAttach.attachment.wholeFile) {
    renderCodeSnippetEditor(pluginScope, singleAttach)
   }
   else {
    // Each item gets 4dp padding at its end and bottom, which spaces the items both within a row
    // and between rows.
    FlowRow(
     content = {
      attachedSnippets.forEach { attachedSnippet ->
       Box(Modifier.padding(end = 4.dp, bottom = 4.dp), content = {
        renderCodeSnippetSimple(pluginScope, attachedSnippet)
       })
      }
     },
     modifier = Modifier
      .padding(start = 12.dp, top = 12.dp, end = 12.dp)
    )
   }
  }

  val hint = assistantTabEntity.getChatInputHint(this)
  val inlayRenderer = inlayRenderer()

  // A null popup state gives an empty header list, so no suggestion header is shown.
  val autoCompletePopup = listOfNotNull(attachmentsPopup.popupState.value)

  val inputStyle = inputStyleNoBorder()

  // Example: waiting = true and textInputEnabled = true with no customSend gives false; the same
  // state with customSend set gives true.
  val canSend = (!assistantTabEntity.waitingForResponse() && textInputEnabled)
    || assistantTabEntity.customSend != null

  textInputWithHistory(
   model = textInputModel,
   history = inputHistory,
   onEnter = EmptyStringHandler,
   hint = hint,
   snippetRenderer = inlayRenderer,
   suggestionHeader = autoCompletePopup,
   historySuggestionProvider = { if (it.isNotEmpty()) inputHistory.firstOrNull { suggestion -> suggestion.startsWith(it) } else null },
   inputStyle = inputStyle,
   modelProvider = EditorModelProvider,
   enableTextInput = canSend,
   accessories = {
    SendAndAttachmentButtons(
     assistantTabEntity,
     textInputEnabled,
     textInputModel,
    )
   },
  )
 }
}
}
