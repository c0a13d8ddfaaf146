/*
 * Builds the completion popup for the AI chat input and inserts the chosen attachments into that
 * input. The popup's position and type select one of three searches: mentions (file, symbol and
 * `findFtsAttachments` results, plus fixed entries), inline chat commands, or commits for each
 * repository. The results become an `EditorPopup`, and confirming an item goes through
 * `AttachmentConfirmHandler`. `insertInlays` places attachments into the input's editor state as
 * inlays. `editorModelWithAttachments` wraps a state cell as an `EditorModel`.
 */
package fleet.ai.frontend.attachments

import andel.editor.Editor
import andel.editor.MutableEditor
import andel.editor.SimpleEditorState
import andel.editor.mutate
import andel.intervals.Interval
import andel.lines.getInlayOffset
import andel.lines.updateInlayHints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import com.jetbrains.rhizomedb.entities
import fleet.ai.common.ext.anyWordStartsWith
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.ChatComponentEntity
import fleet.ai.frontend.settings.AiFeature
import fleet.ai.frontend.view.AiChatOverlayHostKey
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.layout.lastFocusedView
import fleet.frontend.layout.lastShownView
import fleet.frontend.localPluginScope
import fleet.frontend.navigation.editorViewTypeId
import fleet.git.frontend.RepositoryEntity
import fleet.git.frontend.withGit
import fleet.kernel.plugins.PluginScope
import fleet.kernel.withEntities
import fleet.util.async.catching
import fleet.util.nextLongValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import elnovia.StateCell
import elnovia.model.components.TextInputData
import elnovia.readNonReactive
import elnovia.state
import elnovia.ui.components.PopupFocusPolicy
import elnovia.ui.components.PopupPlace
import elnovia.ui.components.editor.EditorModel
import elnovia.ui.components.editor.EditorPopup
import elnovia.ui.events.HandlerScope

@Composable
fun ColumnScope.attachmentsPopup(
  aiTab: AiAssistantTabEntity,
  textInputState: StateCell<TextInputData>,
): AiAttachmentsPopup {
  val pluginScope = localPluginScope.current
  // Holds where the popup is anchored and which search to run; a null position means no popup is
  // shown.
  val positionState = state<AiAttachmentsPopup.Position?>(init = NoPosition)
  val close = state(init = InitialClose)
  val position = positionState.read()
  // Keyed on `position`, so every position change restarts the producer and rebuilds the candidate
  // list for the new prefix.
  val state = produceState<EditorPopup?>(null, position) {
    // A cleared position also clears the popup.
    if (position == null) {
      value = null
      return@produceState
    }
    val attachments = when (position.type) {
      AiAttachmentsPopup.Type.Mention -> findMentions(pluginScope, position.prefix)
      AiAttachmentsPopup.Type.Command -> findCommands(position, aiTab)
      AiAttachmentsPopup.Type.Vcs -> findCommits(position, aiTab)
    }

    value = editorPopupWithAiInlays(
      inlays = attachments,
      offset = position.startOffset,
      prefixText = position.prefix,
      onConfirm = AttachmentConfirmHandler(positionState, position, textInputState, close),
      onCloseRequested = CloseRequestHandler(this@attachmentsPopup, close, positionState),
    )
  }
  // The caller gets both the popup state and the position cell, so it can move or clear the popup.
  return AiAttachmentsPopup(state, positionState)
}

private fun findCommands(
  position: AiAttachmentsPopup.Position,
  aiTab: AiAssistantTabEntity,
): List<AiAttachmentCommand> {
  if (!AiFeature.Chat.commands.isEnabled()) {
    return emptyList()
  }
  // inline commands are only offered at the very start of the input
  if (position.startOffset != 0L) {
    return emptyList()
  }
  return AiChatCommand.inlineCommands
    .filter { it.enabled() && it.command.startsWith(position.prefix, 1, true) }
    .filter {
      // Stop is offered only while the tab is waiting for a response, and Regenerate only when the
      // chat has at least one user message.
      when (it) {
        is AiChatCommand.Stop -> aiTab.waitingForResponse()
        is AiChatCommand.Regenerate -> {
          entities(ChatComponentEntity.ParentChatAttr, aiTab.chat).any { it.isUserMsg }
        }
        else -> true
      }
    }
    .map { AiAttachmentCommand(it) }
}

private suspend fun findMentions(pluginScope: PluginScope, prefixText: String): List<AiAttachment> {
  val result: MutableList<AiAttachment> = mutableListOf()

  // Passed as the limit to each of the three searches.
  val limit = 4

  // All three searches start before any is awaited, so they run concurrently in the plugin scope.
  val fileAttachments = getSafeAsync(pluginScope) {
    findFilesAttachments(prefixText, limit)
  }

  // Prefers the last shown editor view and falls back to the last focused one; with neither,
  // `document` is null.
  val view = (lastShownView(editorViewTypeId)?.userEntity ?: lastFocusedView(editorViewTypeId)) as EditorLayoutEntity?
  val document = view?.document

  val symbolsAttachments = getSafeAsync(pluginScope) {
    findSymbolsAttachments(document, prefixText, limit)
  }
  val ftsAttachments = getSafeAsync(pluginScope) {
    findFtsAttachments(prefixText, limit)
  }

  // Results are awaited in a fixed order, so files come first, then symbols, then the remaining
  // results, whatever order the searches finish in.
  result.addAll(fileAttachments.await())
  result.addAll(symbolsAttachments.await())
  result.addAll(ftsAttachments.await())

  // A fixed entry appears only when `anyWordStartsWith` matches the prefix against its popup text.
  if (anyWordStartsWith(AiAttachmentSubmenu.Vcs.popupText, prefixText, true)) {
    result.add(
      AiAttachmentSubmenu.Vcs,
    )
  }

  if (anyWordStartsWith(AiAttachmentLocalChanges.popupText, prefixText, true)) {
    result.add(AiAttachmentLocalChanges)
  }

  if (anyWordStartsWith(AiAttachmentLastChanges.popupText, prefixText, true)) {
    result.add(AiAttachmentLastChanges)
  }

  return result
}

private suspend fun findCommits(
  position: AiAttachmentsPopup.Position,
  aiTab: AiAssistantTabEntity,
): List<AiAttachment> {
  val commitsForRepos: MutableList<AiAttachment> = mutableListOf()
  // Each repository is queried through `withGit`; a null result adds nothing for that repository.
  RepositoryEntity.all().forEach { repo ->
    val commits = withEntities(repo) {
      withGit(repo, "Ai Chat") {
        commitsForRepo(repo, position)
      }
    }?.toList() ?: emptyList()
    commitsForRepos.addAll(commits)
  }
  // The Back entry always comes last, after the commits of every repository.
  return commitsForRepos + listOf(AiAttachmentSubmenu.Back)
}

/**
 * A failure inside `block` is caught and becomes an empty list, so one failing search still leaves
 * the others' results in the popup.
 */
private fun getSafeAsync(pluginScope: PluginScope, block: suspend () -> List<AiAttachment>): Deferred<List<AiAttachment>> {
  return pluginScope.async {
    catching { block() }.getOrDefault(emptyList())
  }
}

fun insertInlays(
  textInputState: StateCell<TextInputData>,
  vararg inlays: Pair<LongRange, AiAttachment>,
) {
  textInputState.update {
    var state = it.editor
    // Ranges are edited from the highest start offset down, so an edit never shifts a range not
    // yet handled. For example, with starts 2 and 10, the range at 10 is edited first and offset 2
    // is still valid.
    inlays.sortedByDescending { it.first.first }.forEach { (range, inlay) ->
      val editedState = state.mutate(inlayEdit(range))
      val layout = editedState.editorLayout
      val id = nextLongValue()
      // A one-character interval at the range start carries the attachment, with a fresh id from
      // `nextLongValue`.
      val interval = Interval(id, range.first, range.first + 1, false, false, inlay)
      val inlays = layout.inlays.addIntervals(listOf(interval))
      // The line cache is recomputed at the offsets of all inlays so that the layout reflects the
      // newly added one.
      state = editedState.copy(
        editorLayout = layout.copy(
          linesState = layout.linesCacheImpl.updateInlayHints(
            document = editedState.document.text,
            invalidatedLines = inlays.asIterable().map { it.getInlayOffset() },
            inlays = inlays,
            interlines = editedState.editorLayout.interlines,
            folds = editedState.editorLayout.folds,
          ),
          inlaysState = inlays,
        )
      )
    }
    it.copy(editor = state)
  }
}

fun editorModelWithAttachments(model: StateCell<SimpleEditorState>) = object : EditorModel {
  override val editor: Editor
    get() = model.readNonReactive()

  // The deferred completes through `afterCommit`. If `update` throws, the deferred is completed
  // with that error before it is rethrown, so anyone awaiting it is not left waiting.
  override fun mutate(f: (MutableEditor) -> Unit): Deferred<Unit> {
    val result = CompletableDeferred<Unit>()
    try {
      model.update {
        it.mutateModel(mutation = f, afterCommit = result)
      }
    }
    catch (c: Throwable) {
      result.completeExceptionally(c)
      throw c
    }
    return result
  }
}

fun editorPopupWithAiInlays(
  inlays: List<AiAttachment>,
  offset: Long,
  prefixText: String,
  onConfirm: HandlerScope.(AiAttachment) -> Unit,
  onCloseRequested: () -> Boolean,
): EditorPopup? {
  // An empty candidate list yields no popup at all.
  return if (inlays.isEmpty()) {
    null
  }
  else {
    EditorPopup(
      position = EditorPopup.Position.Offset(offset = offset + 1),
      editorPopupId = "attachment-completion-popup",
      editorPopupOwnerId = CHAT_INPUT_OWNER_ID,
      closeOnUnfocus = PopupFocusPolicy.CloseOnUnfocus,
      place = PopupPlace.Top,
      bounds = EditorPopupOffset,
      autoOpenImmediately = true,
      overlayHostKey = AiChatOverlayHostKey,
      onCloseRequested = onCloseRequested,
    ) {
      // The list receives the same close callback as the popup, so closing from either place runs
      // the same handler.
      InlayPopupConfirm(
        selections = inlays,
        onConfirm = onConfirm,
        onCloseRequested = onCloseRequested,
        prefixText = prefixText,
      )
    }
  }
}
