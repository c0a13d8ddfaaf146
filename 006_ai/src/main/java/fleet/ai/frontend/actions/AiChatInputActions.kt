/*
 * Turns the AI chat input's text, attachment inlays and attached snippets into a chat command, and
 * builds the actions around the input and its code snippets. sendMessageToChat checks the license,
 * checks for empty input and checks whether the tab is still waiting for a response. It then
 * clears the field and launches sendRequest. sendRequest builds the message text, records it in
 * the input history and deletes the attached snippets in one change, then sends a command chosen
 * by chat type to the tab's send channel. Every sent message goes into one shared history entity
 * keyed by AiAssistantInputHistoryKey.
 */
package fleet.ai.frontend.actions

import andel.intervals.Intervals
import andel.lines.Inlay
import andel.text.charSequence
import androidx.compose.ui.focus.FocusRequester
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists
import fleet.ai.common.MessagePresentation
import fleet.ai.frontend.AiActionIds
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.cloud.isAiLicenseActive
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.AiReports
import fleet.ai.frontend.api.internal.ChatSnippetAttachmentEntity
import fleet.ai.frontend.api.internal.attachedSnippets
import fleet.ai.frontend.attachments.AiAttachment
import fleet.ai.frontend.attachments.AiAttachmentSnippet
import fleet.ai.frontend.attachments.AiAttachmentsPopup
import fleet.ai.frontend.attachments.generateMessageFromInput
import fleet.ai.frontend.editor.InputHistory
import fleet.common.document.languageId
import fleet.common.document.mediaType
import fleet.common.log
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.clipboard.putToClipboard
import fleet.frontend.core.frontendDbStorageKey
import fleet.frontend.editor.scratch.openScratchEditor
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.FileViewLocation
import fleet.frontend.navigation.fileViewId
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.navigationLocation
import fleet.frontend.layout.WindowPanel
import fleet.frontend.layout.isInPanel
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.plugins.PluginScope
import fleet.navigation.frontend.api.AiChatType
import kotlinx.coroutines.launch
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.Action
import elnovia.model.CommonDataKeys
import elnovia.model.CommonTrigger
import elnovia.model.buildAction
import elnovia.model.components.TextInputData
import elnovia.readNonReactive
import elnovia.ui.events.HandlerScope

/**
 * Key of the single InputHistory entity that addToHistory looks up or creates, shared by every
 * sent message.
 */
const val AiAssistantInputHistoryKey = "ai-assistant-input"

fun HandlerScope.sendMessageToChat(
  pluginScope: PluginScope,
  textInputState: StateCell<TextInputData>,
  assistantTabEntity: AiAssistantTabEntity,
) {
  if (!isAiLicenseActive()) {
    return
  }
  // Inlays and content are captured before the field is cleared below, so the launched request
  // still has them.
  val inlays = read(textInputState).editor.editorLayout.inlays
  val inputText = read(textInputState).content
  val attachedSnippets = assistantTabEntity.chat.attachedSnippets()
  // There is nothing to send unless there is non-blank text, at least one inlay or at least one
  // attached snippet.
  if (inputText.isBlank() && inlays.asIterable().none() && attachedSnippets.isEmpty()) return
  // Stops when the tab entity no longer exists (null) or a response is still awaited (true); only
  // an explicit false lets the message through.
  if (assistantTabEntity.takeIfExists()?.waitingForResponse() != false) return
  // The field is cleared only for a request that is sent, so text that is not sent stays.
  textInputState.update { tis -> tis.clear() }

  // The request is sent in the plugin scope, so the handler returns before the suspend work
  // finishes.
  pluginScope.launch {
    sendRequest(inlays, inputText, attachedSnippets, assistantTabEntity)
  }
}

private suspend fun sendRequest(
  inlays: Intervals<Long, Inlay>,
  inputText: String,
  attachedSnippets: List<ChatSnippetAttachmentEntity>,
  assistantTabEntity: AiAssistantTabEntity,
) {
  // Keeps only the AiAttachment inlays, each paired with its start offset.
  val attachments = filterInlays<AiAttachment>(inlays)
  // Snippets have no place in the text, so each one gets offset Long.MAX_VALUE, which is above any
  // real inlay offset.
  val snippets = attachedSnippets.map {
    AiAttachmentSnippet(it.attachment) to Long.MAX_VALUE
  }
  val content = generateMessageFromInput(inputText, attachments, snippets)

  // The history entry and the snippet deletions are made in one change, before the command is
  // sent.
  change {
    addToHistory(content)
    for (it in attachedSnippets) {
      delete(it)
    }
  }
  val type = assistantTabEntity.chatType
  // Regular chats get the raw input, the snippets and a Markdown presentation of the generated
  // content. Project chats get the generated content as input and no snippets.
  val command = when (type) {
    AiChatType.Tasks,
    AiChatType.LLM,
    AiChatType.UnitTestGeneration -> {
      AiChatCommand.NewRequest(
        userInput = inputText,
        attachments = attachments,
        snippets = snippets,
        presentation = MessagePresentation.Text.Markdown(content)
      )
    }
    AiChatType.AiProject,
    AiChatType.NewProjectTemplate -> {
      AiChatCommand.AiProjectRequest(
        userInput = content,
        attachments = attachments
      )
    }
    // Docker workspace chats are not expected to send from this input, so this case throws.
    AiChatType.WorkspaceInDocker -> error("Unexpected send request")
  }
  assistantTabEntity.sendChannel.send(command)
}

// Collects the inlays of type T together with their start offsets.
private inline fun <reified T> filterInlays(inlays: Intervals<Long, Inlay>): List<Pair<T, Long>> {
  // For example, an attachment inlay spanning 5 to 12 gives (attachment, 5). Inlays of other types
  // are dropped.
  return inlays.asIterable().mapNotNull {
    val value = it.data
    val offset = it.from
    if (value is T) {
      value to offset
    }
    else null
  }
}

/**
 * Builds an action, also bound to the Cancel trigger, that deletes the given snippet attachment in
 * an asynchronous change.
 */
fun Any.removeCodeSnippetAction(pluginScope: PluginScope, chatSnippetAttachEntity: ChatSnippetAttachmentEntity): Action {
  return buildAction(AiActionIds.close, "Remove Snippet") {
    shortcut(CommonTrigger.Cancel)
    callback {
      pluginScope.changeAsync {
        delete(chatSnippetAttachEntity)
      }
    }
  }
}

fun Any.mentionAction(
  textInputState: StateCell<TextInputData>,
  attachmentsPopup: AiAttachmentsPopup,
  inputFocusRequester: FocusRequester,
): Action {
  return buildAction(AiActionIds.toggleAttachmentsPopup, "Attach") {
    callback {
      val now = read(textInputState)
      // Offset of the character just before the caret. It is -1 when the caret is at 0, and
      // getOrNull then returns null, so an "@" is typed.
      val caretPos = now.editor.multiCaret.primaryCaret.offset.toInt() - 1
      // Types an "@" only when one is not already before the caret, so invoking the action again
      // adds no second "@".
      if (now.content.getOrNull(caretPos) != '@') {
        textInputState.update {
          it.typeIn("@")
        }
      }
      // Index of the "@" just before the caret, e.g. "hi @|" gives 3; a caret at 0 gives 0, not -1.
      val pos = (readNonReactive(textInputState).editor.multiCaret.primaryCaret.offset.toInt() - 1).coerceAtLeast(0)
      // Toggles the mention list at that "@" with an empty query, then returns focus to the input
      // field.
      attachmentsPopup.toggleMentions(pos, "")
      inputFocusRequester.requestFocus()
    }
  }
}

fun Any.copySnippetAction(pluginScope: PluginScope, assistantTabEntity: AiAssistantTabEntity): Action {
  return buildAction(AiActionIds.copySnippet, "Copy Snippet") {
    val windowManagerReq = required(CommonDataKeys.windowManagerActionDataKey)
    val snippetEntityReq = required(AiDataKeys.snippetEntity)
    callback {
      val snippetEntity = getValue(snippetEntityReq)
      // The snippet text is copied into a String before the saga starts.
      val text = snippetEntity.document.text.view().charSequence().toString()
      pluginScope.saga {
        // Logs the copy event only while the tab still exists; the clipboard copy happens either
        // way.
        if (assistantTabEntity.exists()) {
          log(AiReports.copySnippetEvent, assistantTabEntity.chat.uid.id, assistantTabEntity.chat.source)
        }
        val windowManager = getValue(windowManagerReq)
        putToClipboard(windowManager, text)
      }
    }
  }
}

/** The action that opens the snippet's file [fileAddress] in the focused window. */
fun OpenFileFromSnippetAction(pluginScope: PluginScope, fileAddress: FileAddress?): Action =
  buildAction(AiActionIds.openFileFromSnippet, "Open File") {
    val windowReq = required(FleetDataKeys.window)
    callback {
      val window = getValue(windowReq)
      // A null address does nothing. Otherwise navigation to the file is launched in the window
      // taken from the action's data.
      if (fileAddress != null) pluginScope.launch { navigate(fileViewId, FileViewLocation(navigationLocation(FileDescriptor.Address(fileAddress)), null), ShowOpts(windowEntity = window)) }
    }
  }

fun Any.createFileFromSnippetAction(pluginScope: PluginScope): Action {
  return buildAction(AiActionIds.newFileFromSnippet, "New File from Snippet") {

    val documentEntityReq = required(AiDataKeys.snippetEntity)
    val windowReq = required(FleetDataKeys.window)
    val tabGroupReq = optional(FleetDataKeys.tabGroupEntity)
    callback {

      val windowEntity = getValue(windowReq)
      val tabGroupEntity = getValue(tabGroupReq)

      val documentEntity = getValue(documentEntityReq).document
      val text = documentEntity.text.view().charSequence().toString()
      pluginScope.saga {
        // Blank text gets no media type or language id, so the scratch editor receives null for
        // both.
        val mediaType = documentEntity.mediaType.takeIf { text.isNotBlank() }
        val languageId = documentEntity.languageId.takeIf { text.isNotBlank() }
        openScratchEditor(
          text = text,
          opts = ShowOpts(true, true, false, false, true, false, tabGroupEntity?.takeIf { isInPanel(it, WindowPanel.Main) }, window = windowEntity),
          mediaType = mediaType,
          languageId = languageId
        )
      }
    }
  }
}

/**
 * Finds the history entity by key, or creates it with an empty list and the frontend storage key,
 * then prepends the input so the newest entry comes first.
 */
private fun ChangeScope.addToHistory(input: String) {
  val entity = entity(InputHistory.keyAttr, AiAssistantInputHistoryKey)
                 ?: new(InputHistory) {
                   it[InputHistory.keyAttr] = AiAssistantInputHistoryKey
                   it[InputHistory.historyAttr] = listOf()
                   it[Durable.storageKeyAttr] = frontendDbStorageKey
                 }
  // Skips the input when it equals the newest entry. With history ["a","b"], input "a" leaves it
  // unchanged, while "c" gives ["c","a","b"].
  if (entity.history.firstOrNull() != input) {
    set(entity, InputHistory.historyAttr, listOf(input) + entity.history)
  }
}
