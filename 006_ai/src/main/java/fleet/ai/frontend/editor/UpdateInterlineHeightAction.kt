/*
 * Resizes an existing interline inside a change scope. It finds the entity and its interval,
 * removes the interline, and stores a height scaled by 22 over the line height. It then re-adds
 * the interval under the same id and bounds, and recomputes the lines cache for the affected
 * offsets. If the entity, the editor layout or the interval is missing, it returns without
 * changes.
 */
package fleet.ai.frontend.editor

import andel.intervals.Interval
import andel.lines.LineBasedHeight
import andel.lines.updateHeights

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.takeIfExists

import fleet.frontend.document.invalidatedHeightOffsets
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.allInterlines
import fleet.frontend.editor.layout
import fleet.frontend.editor.components.EditorInterlineEntity
import fleet.frontend.editor.components.EntityBasedInterline

internal class UpdateInterlineHeightAction(
  private val interline: EntityBasedInterline,
  private val lineHeight: Float,
  private val heightRatio: Long,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    val entity = interline.entity.takeIfExists()
    // The entity may already be deleted, and then nothing is updated.
    if (entity == null) return
    val interlineId = entity.interlineId
    val editorEntity = entity.editor
    val editorLayout = editorEntity.layout ?: return
    val editorMarkup = editorLayout.editorMarkup
    val oldInterval = editorMarkup.interlines.findById(interlineId)
    if (oldInterval == null) return
    // The offsets and folds are read from the old interval before it is removed, because they
    // drive the cache update at the end.
    val invalidatedHeightOffsets = invalidatedHeightOffsets(listOf(oldInterval))
    val folds = editorMarkup.folds.query(invalidatedHeightOffsets.first().toLong(), invalidatedHeightOffsets.last().toLong())
    // remove old interline
    editorLayout.removeInterline(changeScope, interlineId, inclusiveStart = false)
    // update height
    val lineHeightRatio = 22f / lineHeight
    // Example: with `lineHeight` 11 the ratio is 2, so a `heightRatio` of 10 stores 20; with
    // `lineHeight` 22 the height is stored unscaled.
    changeScope.set(entity, EditorInterlineEntity.lineBasedHeightAttr, LineBasedHeight((heightRatio * lineHeightRatio).toLong()))
    // add updated interline
    editorLayout.addInterlines(changeScope, listOf(Interval(interlineId, oldInterval.from, oldInterval.to, false, false, interline)))
    // update lines cache
    changeScope.set(
      editorLayout,
      EditorLayoutEntity.linesCacheAttr,
      updateHeights(editorLayout.linesCache, editorEntity.allInterlines, folds = folds, invalidatedHeightOffsets)
    )
  }
}
