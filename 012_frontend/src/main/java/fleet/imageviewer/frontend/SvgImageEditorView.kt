/*
 * Shows SVG files in the editor as rendered images. A navigation dispatcher sends non-directory
 * files whose detected media type is image/svg to a view location, and the registered view type
 * builds that view. Building a view creates two split-mode states and an SvgImageFileEntity in
 * change blocks, turns off the file-status and lock indicators in each layout of the editor view,
 * and links that layout's tab relation to the new entity. Rendering wraps the content in
 * distraction-free mode and a preview split. The loading content shows a placeholder until bytes
 * arrive, then decodes them into a painter, or shows a message if decoding fails.
 */
package fleet.imageviewer.frontend

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.dp

import fleet.api.name
import fleet.common.language.detectMediaType
import fleet.compose.theme.components.Delayed
import fleet.compose.theme.components.UiText
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.frontend.editor.EditorTabRelationEntity
import fleet.frontend.editor.editorLayouts
import fleet.frontend.navigation.EditorLocation
import fleet.frontend.navigation.RenderOptions
import fleet.frontend.navigation.View
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.ViewTypeBuilder
import fleet.frontend.navigation.fileNavigationDispatcher
import fleet.frontend.navigation.viewType
import fleet.frontend.ui.components.PreviewSplitModeStateEntity
import fleet.frontend.ui.components.PreviewSplitModeStateId
import fleet.frontend.ui.components.previewSplitWithFileStatus
import fleet.frontend.ui.db.stateWithDurableInit
import fleet.frontend.ui.editor.distractionFreeModeView
import fleet.frontend.ui.editor.toEditorSettingsKey
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ViewTypeId

import java.io.ByteArrayInputStream
import java.util.Optional

import kotlin.jvm.optionals.getOrNull

import elnovia.ElnoviaContext
import elnovia.ui.withModifier

/**
 * The same id is used when the dispatcher creates a ViewLocation and when the view type is
 * registered, so the two must match.
 */
private val SvgImageViewTypeId: ViewTypeId<SvgImageViewLocation> = ViewTypeId("svgImage")
internal val SvgSplitModeId = PreviewSplitModeStateId("svg")
internal val SvgPreviewSplitModeId = PreviewSplitModeStateId("svg-preview")

internal fun ContributionScope.svgImageView() {
  // Returning null declines the navigation: with no file address, with no image/svg media type,
  // for a directory, or when the parameters give no editor location.
  fileNavigationDispatcher(81) { parameters, fileNavigationData ->
    val fileAddress = parameters.fileAddress ?: return@fileNavigationDispatcher null
    // A file with several detected media types qualifies if any one of them is image/svg.
    val isSvg = detectMediaType(fileAddress).any {
      it.mainType == "image" && it.subType == "svg"
    }
    if (!isSvg || fileNavigationData.isDirectory) return@fileNavigationDispatcher null
    val editorLocation = EditorLocation.fromNavigationParameters(parameters)
                         ?: return@fileNavigationDispatcher null
    ViewLocation(SvgImageViewTypeId, SvgImageViewLocation(fileAddress, editorLocation))
  }

  viewType(SvgImageViewTypeId, SvgImageViewLocation.serializer()) {
    view { editorView, location -> view(editorView, location) }
  }
}

internal suspend fun ViewTypeBuilder<SvgImageViewLocation>.view(
  editorView: ViewEntity<EditorLocation>,
  location: SvgImageViewLocation
): View<SvgImageViewLocation> {
  // Both split-mode states are created in one change block and destructured here, then handed to
  // the renderer below.
  val (splitState, splitPreviewState) = change { viewSplitModeChange() }

  // The entity is created and the layout settings are rewritten inside the same change block as
  // the tab-relation update.
  val svgFile = change {
    new(SvgImageFileEntity) {
      it[SvgImageFileEntity.svgFileAddressAttr] = location.fileAddress
      it[SvgImageFileEntity.editorViewAttr] = editorView
    }.also { svgImage ->
      // hide the file status and lock indicators in every layout showing this image
      editorView.editorLayouts().forEach { layout ->
        layout[EditorLayoutEntity.editorSettingsAttr] =
          layout.editorSettings
            .assoc(EditorRenderingSettingsKeys.showFileStatus.toEditorSettingsKey(), false)
            .assoc(EditorRenderingSettingsKeys.showFileIsLocked.toEditorSettingsKey(), false)
        // The upsert is keyed on the layout attribute, so a layout with an existing tab relation
        // gets its owner replaced instead of gaining a second relation.
        upsert(
          EditorTabRelationEntity,
          EditorTabRelationEntity.editorLayoutAttr,
          layout
        ) {
          it[EditorTabRelationEntity.ownerEntityAttr] = svgImage
        }
      }
    }
  }
  // Every helper shares the same svgFile entity and editorView, so navigation, location, header
  // and rendering all describe the same image.
  return View(svgFile) {
    navigationSupport(svgImageNavigationSupport(svgFile, editorView))
    actionContext(svgImageActionContext(svgFile))
    currentLocation(svgImageCurrentLocation(svgFile, editorView))
    persistentLocation(svgImagePersistentLocation(editorView, svgFile))
    closingPolicy(svgImageClosingPolicy(editorView))
    statusBar(svgImageStatusBar(editorView))
    header(svgImageHeader(editorView))
    Renderer(svgImageRenderer(svgFile, splitState, splitPreviewState))
  }
}

@Composable
internal fun ElnoviaContext.svgImageTabView(
  svgFile: SvgImageFileEntity,
  editorLayout: EditorLayoutEntity,
  options: RenderOptions,
  splitState: PreviewSplitModeStateEntity,
  splitPreviewState: PreviewSplitModeStateEntity,
) {
  distractionFreeModeView {
    // The split state is keyed by SvgPreviewSplitKey and uses svgImageSplitStateInit for its
    // initial value. The lambda derives the state from this svgFile.
    val splitViewState = stateWithDurableInit(SvgPreviewSplitKey, svgImageSplitStateInit) { svgImageSplitState(svgFile) }
    val editorView = svgFile.editorView
    previewSplitWithFileStatus(
      editorLayout,
      options,
      splitState,
      splitPreviewState) {
      svgImageTabViewContent(splitViewState, editorView, options, svgFile)
    }
  }
}

@Composable
internal fun ElnoviaContext.SvgImageLoadingContent(
  svgFile: SvgImageFileEntity
) {
  withModifier(Modifier.padding(20.dp)) {
    // Null bytes mean the content is not loaded yet, so a placeholder wrapped in Delayed is shown
    // instead of an error.
    val bytes = svgFile.bytes
    if (bytes == null) {
      Delayed {
        UiText("Loading...")
      }
    }
    else {
      SvgImageContent(svgFile.svgFileAddress.name, bytes)
    }
  }
}

@Composable
private fun ElnoviaContext.SvgImageContent(name: String, bytes: ByteArray) {
  val density = LocalDensity.current
  // Keying on bytes and density reruns decoding only when either one changes. A failure is also
  // remembered as an empty Optional, so broken content is not parsed again on every recomposition.
  val painter: Optional<Painter> = remember(bytes, density) {
    // Any Exception thrown while parsing becomes Optional.empty() and leads to the fallback text
    // below.
    try {
      Optional.of(loadSvgPainter(ByteArrayInputStream(bytes), density))
    }
    catch (e: Exception) {
      Optional.empty()
    }
  }
  val painterValue = painter.getOrNull()
  if (painterValue != null) {
    // ContentScale.Fit scales the image to fit within the full available size while keeping its
    // aspect ratio.
    Image(
      painter = painterValue,
      contentDescription = null,
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Fit
    )
  }
  else {
    // The fallback fills the same area as the image and centers the file name in the message.
    Box(
      modifier = Modifier.fillMaxSize(),
      contentAlignment = Alignment.Center
    ) {
      UiText("Image '$name' is not loaded")
    }
  }
}
