/*
 * Helpers that read an editor's selection and visible text range.
 */
package fleet.ai.frontend.functions

import andel.text.TextRange
import com.jetbrains.rhizomedb.entities
import fleet.common.document.EditorEntity
import fleet.common.document.EditorVisibleTextRange
import fleet.frontend.editor.multiCaret

internal const val MAX_TOKENS = 6 * 1000

/**
 * Only the primary caret counts; null when it has no selection.
 */
internal fun EditorEntity.getSelection(): TextRange? {
  val caret = multiCaret.primaryCaret
  return if (caret.hasSelection()) caret.selection else null
}

/**
 * Searches the visible-range entities of this editor's document and keeps the first owned by this
 * editor, or null.
 */
internal fun EditorEntity.getVisibleRange(): TextRange? =
  entities(EditorVisibleTextRange.documentAttr, document).firstOrNull { it.editor == this }?.visibleTextRange
