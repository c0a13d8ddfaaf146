/*
 * Marks text ranges in an editor through one `AiGeneratedChunkHighlighterEntity` per editor. The
 * first call creates it on layer 75, and later calls rebuild its interval set with the new
 * interval appended. `highlightPatch` turns a snippet's line patches into line ranges and
 * highlights removed lines with the diff-deleted key.
 */
package fleet.ai.frontend.editor

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.text.TextRange
import andel.text.textLines

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities

import fleet.ai.frontend.api.internal.AiChatSnippetEntity
import fleet.ai.frontend.api.internal.CodeSnippetLinePatchType
import fleet.ai.frontend.api.internal.CodeSnippetLinePatches
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.EditorLayoutEntity
import fleet.util.incrementAndGet

import elnovia.model.components.editor.TextAttributesKey
import elnovia.model.editorScheme

fun ChangeScope.highlight(editor: EditorEntity, range: TextRange, key: TextAttributesKey) {
  // Each interval gets a fresh id from the shared `nextId` counter, and its end is `range.end -
  // 1`.
  val newInterval = Interval(EditorLayoutEntity.nextId.incrementAndGet(), range.start, range.end - 1, true, true, key)
  // `singleOrNull` also yields null when several highlighters match, and then another one is
  // created.
  val highlighter = entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<AiGeneratedChunkHighlighterEntity>().singleOrNull()
  if (highlighter == null) {
    new_(AiGeneratedChunkHighlighterEntity) {
      set(EditorComponentEntity.editorAttr, editor)
      set(DocumentComponentEntity.documentAttr, editor.document)
      set(DocumentMarkupEntity.debugNameAttr, "AI Generated Code")
      set(DocumentMarkupEntity.layerAttr, 75)
      set(DocumentMarkupEntity.intervalsAttr, Intervals.droppingCollapsed().fromIntervals(listOf(newInterval)))
    }
  }
  else {
    set(highlighter, DocumentMarkupEntity.intervalsAttr, Intervals.droppingCollapsed().fromIntervals((highlighter.intervals?.asIterable()?.toList() ?: emptyList()) + listOf(newInterval)))
  }
}

fun ChangeScope.highlightPatch(editor: EditorEntity, snippet: AiChatSnippetEntity, linePatches: CodeSnippetLinePatches) {
  // Line ranges come from the snippet's own text but are highlighted in `editor`, so they assume
  // both texts line up.
  val lines = snippet.document.text.view().textLines(false)
  linePatches.forEach { lineIndex, patchType ->
    when (patchType) {
      CodeSnippetLinePatchType.REMOVE -> this@highlightPatch.highlight(editor, lines[lineIndex].range, editorScheme.diffDeleted)
      // Patch types other than removal add no highlight.
      CodeSnippetLinePatchType.UNKNOWN -> Unit
    }
  }
}
