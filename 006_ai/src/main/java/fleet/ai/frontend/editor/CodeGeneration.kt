/*
 * Generates code with the model from a prompt typed into an interline and lets the user review it
 * in place. togglePromptInterline opens a PromptInterlineEntity at the caret's line, and the
 * renderer's input calls confirmPrompt on Enter, which removes the prompt and runs generate.
 * generate asks the model, writes the re-indented answer into the document under an undo group
 * keyed by the prompt's session, highlights it, and records an AiCodeGenerationEntity holding the
 * new range and the replaced text. It also adds a review interline below the code. In that review,
 * Dismiss restores the recorded text, Accept drops the record and keeps the code, Regenerate
 * dismisses and generates again with the same parameters and session, and Close removes only the
 * interline.
 */
package fleet.ai.frontend.editor

import andel.editor.EditorCommandType
import andel.editor.replaceRange
import andel.text.TextRange
import andel.text.charSequence
import andel.text.textLines
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import elnovia.StateCell
import elnovia.ui.components.TextInput
import elnovia.ui.components.createTextInputData
import elnovia.ui.components.editor.editorLineHeight
import elnovia.ui.components.largeTextInputStyle
import elnovia.ui.components.textInputModel
import elnovia.ui.core.ScrollState
import fleet.frontend.editor.components.InterlineRenderer
import fleet.frontend.icons.IconKeys
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import elnovia.model.ActionId
import elnovia.model.buildAction
import elnovia.model.editorScheme
import fleet.ai.common.prompt
import fleet.ai.common.prompts.actionModelId
import fleet.ai.common.system
import fleet.ai.common.user
import fleet.ai.frontend.actions.notifyError
import fleet.ai.frontend.api.internal.AiReports
import fleet.ai.frontend.api.requestLlmSync
import fleet.common.document.EditorEntity
import fleet.compose.foundation.contextActions
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ghostButtonStyle
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.components.EditorInterlineEntity
import fleet.frontend.editor.components.EntityBasedInterline
import fleet.frontend.editor.generatedEdit
import fleet.frontend.editor.layout
import fleet.frontend.editor.multiCaret
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.util.UID
import fleet.util.nextLongValue
import kotlinx.coroutines.launch

/** What to generate: code from a prompt at [offset], in place of [selection] when one is given, indented by [indent]. */
sealed class AiGenerationParams {
  /**
   * Prefixed to every non-blank line of the generated code.
   */
  abstract val indent: String

  /**
   * `offset` anchors the surrounding context sent to the model and is the insertion point when
   * `selection` is null.
   */
  data class GenerateCode(val prompt: String, val offset: Long, val selection: TextRange?, override val indent: String) : AiGenerationParams()
}

/** Code the model generated into [editor]: where it is now, and the text it replaced. */
data class AiCodeGenerationEntity(override val eid: EID) : Entity {
  companion object : EntityType<AiCodeGenerationEntity>(AiCodeGenerationEntity::class, ::AiCodeGenerationEntity) {
    /**
     * The cascade flag ties the record's lifetime to its editor's.
     */
    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    /**
     * The prompt's session. It keys the undo group for both the generation and its dismissal, so
     * they share one group.
     */
    val sessionAttr = requiredTransient<UID>("session")
    val paramsAttr = requiredTransient<AiGenerationParams>("params")
    /**
     * Set once, at insertion, to start through start plus the inserted text's length. Dismiss
     * replaces exactly this range.
     */
    val rangeAttr = requiredTransient<TextRange>("range")
    /**
     * The text the generation replaced; it is empty when the code was only inserted.
     */
    val originalTextAttr = requiredTransient<String>("originalText")
  }

  val editor: EditorEntity by editorAttr
  val session: UID by sessionAttr
  val params: AiGenerationParams by paramsAttr
  val range: TextRange by rangeAttr
  val originalText: String by originalTextAttr
}

/** Opens the prompt of code generation at the caret, or closes the one that is open. */
fun ChangeScope.togglePromptInterline(pluginScope: PluginScope, editor: EditorEntity, selection: TextRange?, replacementEndOffset: Long?) {
  // Calling with prompts already open in this editor deletes all of them and opens none, which is
  // what makes the call a toggle.
  val open = entities(EditorInterlineEntity.editorAttr, editor).filterIsInstance<PromptInterlineEntity>()
  if (open.isNotEmpty()) {
    open.forEach { it.delete() }
    return
  }
  // The prompt anchors to the selection start when there is a selection, otherwise to the primary
  // caret.
  val offset = selection?.start ?: editor.multiCaret.primaryCaret.offset
  val line = editor.document.text.view().textLines().atCharOffset(offset)
  val interline = new(PromptInterlineEntity) {
    it[EditorInterlineEntity.editorAttr] = editor
    it[EditorInterlineEntity.interlineIdAttr] = nextLongValue()
    // The indent is the line's leading run of spaces and tabs: for "\t  val x" it is "\t  ".
    it[PromptInterlineEntity.IndentAttr] = line.asCharSequence().takeWhile { c -> c == ' ' || c == '\t' }.toString()
    // Each prompt gets a fresh session, which later becomes the undo group key of its generation.
    it[PromptInterlineEntity.SessionAttr] = UID.random()
    // The selection's end can be stretched: a selection 10..20 with a replacement end of 25 gives
    // 10..25.
    it[PromptInterlineEntity.SelectionToRewriteAttr] = selection?.let { range -> TextRange(range.start, replacementEndOffset ?: range.end) }
    it[PromptInterlineEntity.PreserveReviewInterlineAttr] = false
  }
  // The prompt is placed at the start of the anchor line.
  addInterline(editor, interline, line.fromChar)
}

/** Generates the code the prompt asks for, in place of the interline's selection or at its line. */
suspend fun PromptInterlineEntity.confirmPrompt(pluginScope: PluginScope, prompt: String) {
  val editor = editor
  val layout = editor.layout
  // The fallbacks are the selection start, then the interline's position in the layout, then the
  // primary caret.
  val offset = selectionToRewrite?.start ?: layout?.editorMarkup?.interlines?.findById(interlineId)?.from ?: editor.multiCaret.primaryCaret.offset
  val params = AiGenerationParams.GenerateCode(prompt, offset, selectionToRewrite, indent)
  // The editor, parameters and session are all read before the prompt entity is deleted in the
  // next step.
  val session = session
  change { delete() }
  generate(pluginScope, editor, params, session)
}

private suspend fun generate(pluginScope: PluginScope, editor: EditorEntity, params: AiGenerationParams, session: UID) {
  // GenerateCode is the only subclass, so the cast always succeeds for the shown types.
  params as AiGenerationParams.GenerateCode
  val context = getSurroundingDeclarationTextWithCaretMarker(editor, params.offset)
  val request = prompt(actionModelId, "generate code in editor") {
    system("You write code into the user's file at <caret>. Answer with the code alone, without fences or explanations.")
    user(buildString {
      appendLine("Code around the caret:")
      appendLine(context)
      // The selected text goes to the model alongside the context, sliced through Int offsets.
      params.selection?.let { appendLine("Code to rewrite:\n" + editor.document.text.view().charSequence().substring(it.start.toInt(), it.end.toInt())) }
      append("Task: ${params.prompt}")
    })
  }
  // On failure the user is notified and nothing in the document changes.
  val answer = requestLlmSync(request).getOrElse {
    pluginScope.notifyError(it.message ?: "Failed to generate code")
    return
  }.trim()
  // A fenced answer gives the code inside the fence.
  val code = if (answer.startsWith("```")) answer.substringAfter('\n', "").substringBeforeLast("```") else answer
  // The edit, the highlight, the record and the review interline are all made in one change.
  change {
    // Without a selection the range is empty at the offset, so the replacement is a pure
    // insertion.
    val range = params.selection ?: TextRange(params.offset, params.offset)
    val original = editor.document.text.view().charSequence().substring(range.start.toInt(), range.end.toInt())
    // Trailing whitespace is dropped, and each non-blank line loses its own leading whitespace and
    // gets the prompt's indent. Insertions also get a final newline. For example, with indent "
    // ", the code "if (a) {\n    b()\n}" becomes "  if (a) {\n  b()\n  }\n".
    val text = code.trimEnd().lines().joinToString("\n") { line -> if (line.isBlank()) line else params.indent + line.trimStart() } +
               if (params.selection == null) "\n" else ""
    val undo = AiUndoGroupKey(session)
    editor.generatedEdit(this, undo) {
      command(EditorCommandType.GENERATED_EDIT, undo) { document.replaceRange(range, text) }
    }
    // Inserting 12 characters at offset 100 gives the range 100..112.
    val generated = TextRange(range.start, range.start + text.length)
    // An empty result gets no highlight.
    if (text.isNotEmpty()) highlight(editor, generated, editorScheme.diffAdded)
    val generation = new(AiCodeGenerationEntity) {
      it[AiCodeGenerationEntity.editorAttr] = editor
      it[AiCodeGenerationEntity.sessionAttr] = session
      it[AiCodeGenerationEntity.paramsAttr] = params
      it[AiCodeGenerationEntity.rangeAttr] = generated
      it[AiCodeGenerationEntity.originalTextAttr] = original
    }
    val review = new(ReviewGeneratedFragmentInterlineEntity) {
      it[EditorInterlineEntity.editorAttr] = editor
      it[EditorInterlineEntity.interlineIdAttr] = nextLongValue()
      it[ReviewGeneratedFragmentInterlineEntity.CodeGenerationAttr] = generation
    }
    // The review sits at the end of the generated code.
    addInterline(editor, review, generated.end)
  }
}

private fun ChangeScope.addInterline(editor: EditorEntity, interline: EditorInterlineEntity, offset: Long) {
  // Adds a zero-width interval keyed by the interline's id. Nothing is added when the editor has
  // no layout.
  editor.layout?.addInterlines(this, listOf(andel.intervals.Interval(interline.interlineId, offset, offset, false, false, EntityBasedInterline(interline))))
}

/** Puts the original text back in place of the generated one. */
private fun ChangeScope.dismiss(generation: AiCodeGenerationEntity) {
  // Reusing the session key places the restoration in the same undo group as the generation.
  val undo = AiUndoGroupKey(generation.session)
  generation.editor.generatedEdit(this, undo) {
    command(EditorCommandType.GENERATED_EDIT, undo) { document.replaceRange(generation.range, generation.originalText) }
  }
  // The record is removed only after the original text is back.
  generation.delete()
}

/** The prompt under its line: the user types the task; Enter generates the code, Escape closes the prompt. */
internal fun promptInterlineRenderer(pluginScope: PluginScope): InterlineRenderer<PromptInterlineEntity> = { prompt, _ ->
  val input = remember { StateCell(mutableStateOf(createTextInputData())) }
  val focusRequester = remember { FocusRequester() }
  LaunchedEffect(prompt) { focusRequester.requestFocus() }
  Row(verticalAlignment = Alignment.CenterVertically) {
    // The gap lines the input up with the anchor line's indent.
    IndentGap(prompt.indent)
    // Enter runs confirmPrompt with the typed task. Escape on key-down deletes the prompt and
    // returns true, which consumes the key; every other key passes on.
    TextInput(
      textInputModel(input, onConfirm = { task -> pluginScope.launch { prompt.confirmPrompt(pluginScope, task) } }),
      Modifier.weight(1f).focusRequester(focusRequester).onPreviewKeyEvent { event ->
        (event.type == KeyEventType.KeyDown && event.key == Key.Escape).also { if (it) pluginScope.launch { change { prompt.delete() } } }
      },
      icon = IconKeys.Ai.assistant,
      placeholder = if (prompt.selectionToRewrite != null) "Describe how to rewrite the selection" else "Describe the code to generate",
      style = largeTextInputStyle(),
    )
  }
}

/** The review under the generated code: the row of Dismiss, Accept, Regenerate and Close. */
internal fun reviewInterlineRenderer(pluginScope: PluginScope): InterlineRenderer<ReviewGeneratedFragmentInterlineEntity> = { review, interline ->
  val generation = review.codeGeneration
  val scrollState = remember { StateCell(mutableStateOf(ScrollState.empty())) }
  val reporter = remember { AiReports.AiEditorReporter("generate-code") }
  ReviewGeneratedFragmentInterlineScrollContent(
    scrollState, generation.params, Modifier, reporter, generation.session, pluginScope, generation, generation.editor, review, interline, editorLineHeight(),
  )
}

/** Space as wide as the indent, so that buttons line up with the code. */
@Composable
internal fun RowScope.IndentGap(indent: String) = Spacer(Modifier.width((indent.replace("\t", "    ").length * 7).dp))

/**
 * Restores the replaced text and deletes the generation record, but leaves the review interline to
 * the caller's code.
 */
@Composable
internal fun ReviewInterlineDismissButton(reporter: AiReports.AiEditorReporter, session: UID, pluginScope: PluginScope, codeGeneration: AiCodeGenerationEntity) =
  Button(text = "Dismiss", style = ghostButtonStyle()) { pluginScope.launch { change { dismiss(codeGeneration) } } }

/**
 * Keeps the generated code and removes only its record, so Dismiss can no longer restore the
 * replaced text.
 */
@Composable
internal fun ReviewInterlineAcceptButton(
  reporter: AiReports.AiEditorReporter, session: UID, pluginScope: PluginScope, codeGeneration: AiCodeGenerationEntity,
  editor: EditorEntity, reviewInterline: ReviewGeneratedFragmentInterlineEntity,
) = Button(text = "Accept") { pluginScope.launch { change { codeGeneration.delete() } } }

@Composable
internal fun ReviewInterlineRegenerateButton(
  reporter: AiReports.AiEditorReporter, session: UID, pluginScope: PluginScope, codeGeneration: AiCodeGenerationEntity,
  generationParams: AiGenerationParams, reviewInterline: ReviewGeneratedFragmentInterlineEntity,
) = Button(text = "Regenerate", style = ghostButtonStyle()) {
  // The editor is read before dismiss deletes the record. generate then reuses the same parameters
  // and session, so the new code joins the same undo group, and the restored text lets the
  // original selection or offset apply again.
  pluginScope.launch {
    val editor = codeGeneration.editor
    change { dismiss(codeGeneration) }
    generate(pluginScope, editor, generationParams, session)
  }
}

/**
 * Removes only the interline; the generated code and its record remain.
 */
@Composable
internal fun ReviewInterlineCloseButton(
  reporter: AiReports.AiEditorReporter, session: UID, pluginScope: PluginScope, codeGeneration: AiCodeGenerationEntity,
  reviewInterline: ReviewGeneratedFragmentInterlineEntity,
) = Button(text = "Close", style = ghostButtonStyle()) { pluginScope.launch { change { reviewInterline.delete() } } }

/** Sets the interline's height from its [heightRatio] in hundredths of a line of [lineHeight]. */
internal fun updateInterlineHeight(pluginScope: PluginScope, interline: EntityBasedInterline, heightRatio: Long, lineHeight: Dp) {
  // The height update runs as its own change, launched in the plugin scope.
  pluginScope.launch { change(UpdateInterlineHeightAction(interline, lineHeight.value, heightRatio)) }
}

/** The arrow keys move the focus along the review buttons. */
internal fun reviewNavigationActions(): Modifier = Modifier.contextActions(
  buildAction(ActionId("ai/review-focus-next"), "Focus Next") { focusNextAction },
  buildAction(ActionId("ai/review-focus-previous"), "Focus Previous") { focusPrevAction },
)
