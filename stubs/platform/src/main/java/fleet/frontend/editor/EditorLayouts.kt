// Stand-in for the host's editor views: an editor view entity per open file, with its editor layouts and tabs.
package fleet.frontend.editor

import andel.editor.Document
import andel.editor.Editor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import elnovia.ClosureContext
import elnovia.ElnoviaContext
import fleet.api.FileAddress
import fleet.api.localPath
import fleet.api.name
import fleet.common.document.EditorEntity
import fleet.common.document.languageId
import fleet.common.settings.SettingsKey
import fleet.frontend.navigation.EditorLocation
import fleet.frontend.navigation.View
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.ui.editor.EditorSettingsKey
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import kotlinx.serialization.builtins.serializer

/** Settings of one editor layout, changed by copy. */
class EditorSettings(private val values: Map<EditorSettingsKey<*>, Any?> = emptyMap()) {
  fun <T> assoc(key: EditorSettingsKey<T>, value: T): EditorSettings = EditorSettings(values + (key to value))

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: EditorSettingsKey<T>): T = if (key in values) values[key] as T else key.key.defaultValue
}

object EditorRenderingSettingsKeys {
  val showFileStatus = SettingsKey("editor.showFileStatus", true, Boolean.serializer())
  val showFileIsLocked = SettingsKey("editor.showFileIsLocked", true, Boolean.serializer())
  val activeLineHighlightEnabled = SettingsKey("editor.activeLineHighlight", true, Boolean.serializer())
  val lineNumbers = SettingsKey("editor.lineNumbers", elnovia.model.components.editor.RenderLineNumbers.On, elnovia.model.components.editor.RenderLineNumbers.serializer())
  val showBreakpoints = SettingsKey("editor.showBreakpoints", true, Boolean.serializer())
  val showFoldings = SettingsKey("editor.showFoldings", true, Boolean.serializer())
  val showLineStatus = SettingsKey("editor.showLineStatus", true, Boolean.serializer())
  val scrollStartAtTheBottom = SettingsKey("editor.scrollStartAtTheBottom", false, Boolean.serializer())
  val hoverTooltipDelayMs = SettingsKey("editor.hoverTooltipDelayMs", 500, Int.serializer())
  val caretBlinkingEnabled = SettingsKey("editor.caretBlinking", true, Boolean.serializer())
}

data class EditorLayoutEntity(override val eid: EID) : Entity {
  companion object : EntityType<EditorLayoutEntity>(EditorLayoutEntity::class, ::EditorLayoutEntity) {
    /** Ids for intervals of editor markup. */
    val nextId = java.util.concurrent.atomic.AtomicLong()
    val editorAttr = requiredRef<EditorEntity>("editor")
    val viewAttr = requiredRef<ViewEntity<*>>("view")
    val editorSettingsAttr = requiredTransient<EditorSettings>("editorSettings")
    val userActionTimestampAttr = optionalTransient<Pair<Long, andel.editor.EditorCommandType>>("userActionTimestamp")
    val linesCacheAttr = optionalTransient<andel.editor.LinesCache>("linesCache")
    val markupAttr = optionalTransient<EditorMarkup>("markup")
  }

  val editor: EditorEntity by editorAttr
  val editorSettings: EditorSettings by editorSettingsAttr
  val document: fleet.common.document.DocumentEntity get() = editor.document
  val linesCache: andel.editor.LinesCache get() = com.jetbrains.rhizomedb.Db.value(eid, linesCacheAttr) as andel.editor.LinesCache? ?: andel.editor.LinesCache(document.text)
  /** The interlines and folds of the layout. */
  val editorMarkup: EditorMarkup get() = com.jetbrains.rhizomedb.Db.value(eid, markupAttr) as EditorMarkup? ?: EditorMarkup()

  fun removeInterline(scope: com.jetbrains.rhizomedb.ChangeScope, id: Long, inclusiveStart: Boolean) {
    scope.set(this, markupAttr, editorMarkup.copy(interlines = editorMarkup.interlines.removeByIds(listOf(id))))
  }

  fun addInterlines(scope: com.jetbrains.rhizomedb.ChangeScope, intervals: List<andel.intervals.Interval<Long, Any>>) {
    scope.set(this, markupAttr, editorMarkup.copy(interlines = editorMarkup.interlines.addIntervals(intervals)))
  }

  /** When the user last acted in the layout. */
  @Suppress("UNCHECKED_CAST")
  val userActionTimestamp: Pair<Long, andel.editor.EditorCommandType>? get() = com.jetbrains.rhizomedb.Db.value(eid, userActionTimestampAttr) as Pair<Long, andel.editor.EditorCommandType>?
}

/** Which entity owns the tab of an editor layout. */
data class EditorTabRelationEntity(override val eid: EID) : Entity {
  companion object : EntityType<EditorTabRelationEntity>(EditorTabRelationEntity::class, ::EditorTabRelationEntity) {
    val editorLayoutAttr = requiredRef<EditorLayoutEntity>("editorLayout", com.jetbrains.rhizomedb.RefFlags.UNIQUE)
    val ownerEntityAttr = requiredRef<Entity>("ownerEntity")
  }

  val owner: Entity by ownerEntityAttr
}

fun ViewEntity<*>.editorLayouts(): List<EditorLayoutEntity> = Db.find(EditorLayoutEntity.viewAttr, this).map { EditorLayoutEntity(it.eid) }

/** What a status bar item of an editor is drawn from. */
typealias EditorStatusBarItem = @Composable ElnoviaContext.(EditorEntity, (ClosureContext) -> Unit) -> Unit

object EditorStatusBar {
  val items = mutableListOf<EditorStatusBarItem>()
}

fun ContributionScope.editorStatusBarItem(name: String, item: EditorStatusBarItem) {
  EditorStatusBar.items += item
  register("editor status bar item", name, item)
}

/**
 * The editor's text in a monospaced font, under its status bar items; under each line, the interlines of the layout
 * that start on it, each drawn by the renderer registered for its entity type, as high as its height in lines.
 */
@Composable
fun ElnoviaContext.editorView(layout: EditorLayoutEntity) {
  val editor = layout.editor
  Column(Modifier.background(Color.White)) {
    for (item in EditorStatusBar.items) {
      Column(Modifier.fillMaxWidth().background(Color(0xFFEDEDED)).padding(4.dp)) { item(editor) {} }
    }
    Column(Modifier.padding(8.dp)) {
      var start = 0L
      for (line in editor.document.text.toString().split('\n')) {
        val end = start + line.length
        BasicText(line, style = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp))
        for (interval in layout.editorMarkup.interlines.query(start, end).filter { it.from >= start }) {
          val interline = interval.data as? fleet.frontend.editor.components.EntityBasedInterline ?: continue
          val renderer = Db.typeOf(interline.entity.eid)?.let { fleet.frontend.editor.components.InterlineRenderers.byType[it] } ?: continue
          // As high as the interline's height in lines says, once it is set.
          val height = interline.entity.lineBasedHeight?.let { (it.hundredths * elnovia.ui.components.editor.editorLineHeight().value / 100).dp }
          key(interval.id) { Box(if (height != null) Modifier.height(height) else Modifier) { renderer(interline.entity, interline) } }
        }
        start = end + 1
      }
    }
  }
}

/** Opens an editor view of a file: an editor over the file's text in one layout. */
suspend fun openEditorView(file: FileAddress, language: String): ViewEntity<EditorLocation> {
  val document = fleet.common.document.openTextDocument(file) { it }
  val user = fleet.frontend.user.currentUser()
  return change {
    val editor = new(EditorEntity) {
      it[EditorEntity.editorAttr] = Editor(document.document, language)
      it[EditorEntity.fileAttr] = file
      it[EditorEntity.documentEntityAttr] = document
      it[EditorEntity.userAttr] = user
    }
    lateinit var viewEntity: ViewEntity<EditorLocation>
    val view = View<EditorLocation>(editor) {
      currentLocation { EditorLocation(file, editor.editor.currentCaret.offset) }
      persistentLocation { EditorLocation(file, editor.editor.currentCaret.offset) }
      header.displayName = file.name
      Renderer { context, _ -> context.emit { viewEntity.editorLayouts().forEach { editorView(it) } } }
    }
    @Suppress("UNCHECKED_CAST")
    viewEntity = new(ViewEntity) {
      it[ViewEntity.viewAttr] = view
      it[ViewEntity.typeAttr] = fleet.navigation.common.api.ViewTypeId<EditorLocation>("editor")
    } as ViewEntity<EditorLocation>
    val layout = new(EditorLayoutEntity) {
      it[EditorLayoutEntity.editorAttr] = editor
      it[EditorLayoutEntity.viewAttr] = viewEntity
      it[EditorLayoutEntity.editorSettingsAttr] = EditorSettings()
      it[EditorLayoutEntity.userActionTimestampAttr] = System.currentTimeMillis() to andel.editor.EditorCommandType.NAVIGATION
    }
    viewEntity[ViewEntity.userEntityAttr] = layout
    new(VisibleEditorEntity) { it[VisibleEditorEntity.editorAttr] = editor }
    new(fleet.common.document.EditorVisibleTextRange) {
      it[fleet.common.document.EditorVisibleTextRange.documentAttr] = document
      it[fleet.common.document.EditorVisibleTextRange.editorAttr] = editor
      it[fleet.common.document.EditorVisibleTextRange.visibleTextRangeAttr] = andel.text.TextRange(0, document.text.charCount)
    }
    viewEntity
  }
}

/** Entities that belong to an editor, such as its highlighters. */
interface EditorComponentEntity : Entity {
  companion object : com.jetbrains.rhizomedb.Mixin<EditorComponentEntity>(EditorComponentEntity::class) {
    val editorAttr = requiredRef<EditorEntity>("editor", com.jetbrains.rhizomedb.RefFlags.CASCADE_DELETE_BY)
  }
}

/** An editor of the current user over the document, with the carets given (at the start when none). */
fun com.jetbrains.rhizomedb.ChangeScope.createEditor(document: fleet.common.document.DocumentEntity, carets: List<andel.editor.Caret> = emptyList()): EditorEntity =
  new(EditorEntity) {
    it[EditorEntity.editorAttr] = Editor(document.document, document.languageId?.id ?: "text").also { editor -> if (carets.isNotEmpty()) editor.carets = carets }
    it[EditorEntity.documentEntityAttr] = document
    it[EditorEntity.userAttr] = fleet.common.user.UserEntity.all().firstOrNull()
  }

/** An editor shown in a view. */
data class VisibleEditorEntity(override val eid: EID) : Entity {
  companion object : EntityType<VisibleEditorEntity>(VisibleEditorEntity::class, ::VisibleEditorEntity) {
    val editorAttr = requiredRef<EditorEntity>("editor", com.jetbrains.rhizomedb.RefFlags.CASCADE_DELETE_BY, com.jetbrains.rhizomedb.RefFlags.UNIQUE)
  }

  val editor: EditorEntity by editorAttr
}

/** The layout that shows the editor; null for an editor no view shows. */
val EditorEntity.layout: EditorLayoutEntity? get() = com.jetbrains.rhizomedb.entity(EditorLayoutEntity.editorAttr, this)

@JvmName("layoutOf")
fun getLayout(editor: EditorEntity): EditorLayoutEntity? = editor.layout

val EditorEntity.multiCaret: andel.editor.MultiCaret get() = editor.multiCaret

/** The range of the document that the editor shows; this host shows the whole text. */
fun EditorEntity.getRenderedTextRangeFlow(): kotlinx.coroutines.flow.StateFlow<andel.text.TextRange?>? =
  if (visible) kotlinx.coroutines.flow.MutableStateFlow(andel.text.TextRange(0, editor.document.text.charCount)) else null

/** The view that holds the layout. */
fun EditorLayoutEntity.ownerViewEntity(): ViewEntity<*>? = com.jetbrains.rhizomedb.Db.value(eid, EditorLayoutEntity.viewAttr) as ViewEntity<*>?

@JvmName("ownerViewEntityOf")
fun ownerViewEntity(layout: EditorLayoutEntity): ViewEntity<*>? = layout.ownerViewEntity()

/** Edits the editor as generated code, in the undo group of [undo]. */
fun EditorEntity.generatedEdit(scope: com.jetbrains.rhizomedb.ChangeScope, undo: andel.undo.UndoGroupKey, body: andel.editor.Editor.() -> Unit) {
  editor.body()
}

data class EditorMarkup(
  val interlines: andel.intervals.Intervals<Long, Any> = andel.intervals.Intervals.fromIntervals(emptyList()),
  val folds: andel.intervals.Intervals<Long, Any> = andel.intervals.Intervals.fromIntervals(emptyList()),
)

/** The interlines of every layout of the editor. */
val EditorEntity.allInterlines: andel.intervals.Intervals<Long, Any>
  get() = andel.intervals.Intervals.fromIntervals(EditorLayoutEntity.all().filter { it.editor == this }.flatMap { it.editorMarkup.interlines.asIterable() })
