// Stand-in for the host's document markup: highlighted text ranges of a document, in layers.
package fleet.frontend.document

import andel.editor.Document
import andel.intervals.Intervals
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import elnovia.model.components.editor.TextAttributesKey
import fleet.common.document.DocumentEntity

interface DocumentMarkupEntity : Entity {
  companion object : Mixin<DocumentMarkupEntity>(DocumentMarkupEntity::class) {
    val debugNameAttr = requiredTransient<String>("debugName")
    val layerAttr = requiredTransient<Int>("layer")
    val intervalsAttr = optionalTransient<Intervals<Long, TextAttributesKey>>("intervals")
  }

  @Suppress("UNCHECKED_CAST")
  val intervals: Intervals<Long, TextAttributesKey>? get() = Db.value(eid, intervalsAttr) as Intervals<Long, TextAttributesKey>?
}

/** Edits the document's text in the change. */
@Suppress("UNUSED_PARAMETER")
fun DocumentEntity.mutate(scope: ChangeScope, block: Document.() -> Unit) = document.block()
