/*
 * Defines what an SVG view is made of: the text editor of the file beside the rendered image. A
 * serializable location records the file and the editor place. A durable entity holds the file
 * address and the editor view it wraps, and its bytes reread the file on each access, giving null
 * on any failure. A change creates the two split-mode states, small factories wrap the entity and
 * the editor view into the view's collaborators, and the composable lays out the split. The
 * plugin's load delegates to svgImageView.
 */
package fleet.imageviewer.frontend

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.ui.components.split.SplitDirection
import elnovia.ui.components.split.SplitPart
import elnovia.ui.components.split.SplitState
import elnovia.ui.components.split.StretchPolicy
import elnovia.ui.components.split.splitView
import fleet.api.FileAddress
import fleet.api.localPath
import fleet.frontend.editor.editorLayouts
import fleet.frontend.editor.editorView
import fleet.frontend.navigation.EditorLocation
import fleet.frontend.navigation.RenderOptions
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.ui.components.PreviewSplitMode
import fleet.frontend.ui.components.PreviewSplitModeStateEntity
import fleet.kernel.DurableEntityType
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import kotlinx.serialization.Serializable
import java.nio.file.Files

/** Where an SVG view is: its file, and the place in the editor beside the image. */
@Serializable
data class SvgImageViewLocation(val fileAddress: FileAddress, val editorLocation: EditorLocation?)

/** An SVG file shown in a view, with the editor view that the image view wraps. */
data class SvgImageFileEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<SvgImageFileEntity>(SvgImageFileEntity::class, ::SvgImageFileEntity) {
    val svgFileAddressAttr = requiredTransient<FileAddress>("svgFileAddress")
    val editorViewAttr = requiredTransient<ViewEntity<EditorLocation>>("editorView")
  }

  /**
   * Both properties read the attributes declared in the companion through delegation.
   */
  val svgFileAddress: FileAddress by svgFileAddressAttr
  val editorView: ViewEntity<EditorLocation> by editorViewAttr

  /** The file's content; null while the file cannot be read. */
  val bytes: ByteArray? get() = runCatching { Files.readAllBytes(svgFileAddress.localPath()) }.getOrNull()
}

/** The split-mode states of a new SVG view: the split itself and its preview. */
internal fun ChangeScope.viewSplitModeChange(): Pair<PreviewSplitModeStateEntity, PreviewSplitModeStateEntity> =
  listOf(SvgSplitModeId, SvgPreviewSplitModeId).map { id ->
    new(PreviewSplitModeStateEntity) {
      // The first entity gets SvgSplitModeId and the second SvgPreviewSplitModeId, and both start
      // in Split mode. The destructuring below relies on this order to return split first, then
      // preview.
      it[PreviewSplitModeStateEntity.idAttr] = id
      it[PreviewSplitModeStateEntity.modeAttr] = PreviewSplitMode.Split
    }
  }.let { (split, preview) -> split to preview }

/**
 * Each factory below only constructs its collaborator. The parameter order differs between them,
 * so svgImagePersistentLocation takes the editor view first.
 */
internal fun svgImageNavigationSupport(svgFile: SvgImageFileEntity, editorView: ViewEntity<EditorLocation>) = EditorNavigationResolver(svgFile, editorView)
internal fun svgImageActionContext(svgFile: SvgImageFileEntity) = ActionContextForwarder(svgFile)
internal fun svgImageCurrentLocation(svgFile: SvgImageFileEntity, editorView: ViewEntity<EditorLocation>) = SvgImageLocationProvider(svgFile, editorView)
internal fun svgImagePersistentLocation(editorView: ViewEntity<EditorLocation>, svgFile: SvgImageFileEntity) = PersistentSvgImageLocationProvider(editorView, svgFile)
internal fun svgImageClosingPolicy(editorView: ViewEntity<EditorLocation>) = ClosingPolicyConfigurer(editorView)
internal fun svgImageStatusBar(editorView: ViewEntity<EditorLocation>) = StatusBarConfigurer(editorView)
internal fun svgImageHeader(editorView: ViewEntity<EditorLocation>) = HeaderConfigurer(editorView)
/**
 * The renderer receives both split-mode states in split, preview order.
 */
internal fun svgImageRenderer(svgFile: SvgImageFileEntity, splitState: PreviewSplitModeStateEntity, splitPreviewState: PreviewSplitModeStateEntity) =
  SvgImageRenderer(svgFile, splitState, splitPreviewState)

internal const val SvgPreviewSplitKey = "svg image preview split"

/** The editor takes half of the view. */
internal val svgImageSplitStateInit: () -> SplitState = { SplitState.fromPolicy(StretchPolicy.Proportional(0.5f)) }

/**
 * Each call returns a new state from the shared initialiser, so it always starts at an even split.
 */
internal fun svgImageSplitState(svgFile: SvgImageFileEntity): SplitState = svgImageSplitStateInit()

/** The editor of the SVG's text beside the rendered image. */
@Composable
internal fun ElnoviaContext.svgImageTabViewContent(
  state: StateCell<SplitState>,
  editorView: ViewEntity<EditorLocation>,
  options: RenderOptions,
  svgFile: SvgImageFileEntity,
) {
  // The state cell is given as the initial state. The first part shows every editor layout of the
  // wrapped view, and the second shows the image.
  splitView(SplitDirection.HORIZONTAL, initialState = state) { part ->
    when (part) {
      SplitPart.FIRST -> editorView.editorLayouts().forEach { editorView(it) }
      SplitPart.SECOND -> SvgImageLoadingContent(svgFile)
    }
  }
}

/** Opens .svg files in the image view. */
class SvgImageViewerPlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = Companion
  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) = svgImageView()
}
