// Stand-in for the host's editor interlines: content shown between the lines of an editor, kept as entities of the
// editor with a range of the text and a height in lines, drawn by the renderer registered for their entity type.
package fleet.frontend.editor.components

import andel.lines.LineBasedHeight
import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import elnovia.ElnoviaContext
import fleet.common.document.EditorEntity
import fleet.kernel.plugins.ContributionScope
import kotlinx.serialization.builtins.serializer

/** An interline of [editor], known to its layout by [interlineId]. */
interface EditorInterlineEntity : Entity {
  val editor: EditorEntity get() = com.jetbrains.rhizomedb.Db.value(eid, editorAttr) as EditorEntity
  val interlineId: Long get() = com.jetbrains.rhizomedb.Db.value(eid, interlineIdAttr) as Long
  val lineBasedHeight: LineBasedHeight? get() = com.jetbrains.rhizomedb.Db.value(eid, lineBasedHeightAttr) as LineBasedHeight?

  companion object : Mixin<EditorInterlineEntity>(EditorInterlineEntity::class, null) {
    val editorAttr = requiredRef<EditorEntity>("interlineEditor", RefFlags.CASCADE_DELETE_BY)
    val interlineIdAttr = requiredValue("interlineId", Long.serializer())
    val lineBasedHeightAttr = optionalTransient<LineBasedHeight>("lineBasedHeight")
  }
}

/** The interline of the layout's markup that an entity stands for. */
data class EntityBasedInterline(val entity: EditorInterlineEntity)

/** What draws an interline in the editor's view: its entity and the interline of the markup. */
typealias InterlineRenderer<E> = @Composable ElnoviaContext.(E, EntityBasedInterline) -> Unit

/** The renderers of interlines, by the entity type of the interline. */
object InterlineRenderers {
  val byType = java.util.concurrent.ConcurrentHashMap<EntityType<*>, InterlineRenderer<EditorInterlineEntity>>()
}

/** Registers what draws the interlines of the entity type. */
@Suppress("UNCHECKED_CAST")
fun <E : EditorInterlineEntity> ContributionScope.interlineRenderer(type: EntityType<E>, renderer: InterlineRenderer<E>) {
  InterlineRenderers.byType[type] = { entity, interline -> renderer(entity as E, interline) }
  register("interline renderer", type.toString(), renderer)
}
