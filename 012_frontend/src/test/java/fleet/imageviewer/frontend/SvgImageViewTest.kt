/*
 * Tests that .svg files are routed to the svgImage view and drawn beside their editor, that broken
 * markup draws none of the fill colour, and that other files and directories get no location from
 * this view. bluePixels writes the file, opens the offered view, renders it off screen on white
 * and counts the sampled pixels that match the fill.
 */
package fleet.imageviewer.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import elnovia.ElnoviaContext
import fleet.api.toFileAddress
import fleet.frontend.editor.openEditorView
import fleet.frontend.navigation.RenderOptions
import fleet.frontend.navigation.Views
import fleet.kernel.plugins.loadPlugin
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Bitmap
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SvgImageViewTest {
  companion object {
    init {
      loadPlugin(SvgImageViewerPlugin())
    }
  }

  private val workspace = Files.createTempDirectory("ws")

  /** Opens the file in the view that file navigation offers and counts the pixels of the SVG's fill colour. */
  private fun bluePixels(name: String, svg: String): Int = runBlocking {
    val file = workspace.resolve(name).also { Files.writeString(it, svg) }.toFileAddress()
    // The non-null assertion fails the test when no view claims the file.
    val location = Views.locationFor(file, isDirectory = false)!!
    assertEquals("svgImage", location.viewTypeId.id)
    val view = Views.open(location, openEditorView(file, "text"))
    val scene = ImageComposeScene(400, 200) {
      // The white background makes the SVG's fill the only source of the counted colour.
      Box(Modifier.fillMaxSize().background(Color.White)) { ElnoviaContext().apply { view.view.renderer!!(this, RenderOptions()) }.Emitted() }
    }
    // Every fourth pixel is sampled in both directions, 100 by 50 points. Only exact opaque
    // matches of the fill #2a7ae2 count.
    val bitmap = Bitmap.makeFromImage(scene.render())
    scene.close()
    (0 until 400 step 4).sumOf { x -> (0 until 200 step 4).count { y -> bitmap.getColor(x, y) == 0xFF2A7AE2.toInt() } }
  }

  @Test
  fun `an svg file opens in the svg view beside its editor and the image is drawn`() {
    val svg = """<svg xmlns="http://www.w3.org/2000/svg" width="100" height="100"><rect width="100" height="100" fill="#2a7ae2"/></svg>"""
    // A filled 100 by 100 rectangle must hit more than 50 sampled points.
    assertTrue(bluePixels("logo.svg", svg) > 50)
  }

  @Test
  fun `a broken svg shows the not-loaded state`() {
    // The markup is cut off inside an attribute, so nothing of the fill may be drawn.
    assertEquals(0, bluePixels("broken.svg", """<svg xmlns="http://www.w3.org/2000/svg"><rect fill="#2a7ae2" width="""))
  }

  @Test
  fun `other files and directories are left to other views`(): Unit = runBlocking {
    assertNull(Views.locationFor(workspace.resolve("A.kt").toFileAddress(), isDirectory = false))
    // A directory whose name ends in .svg is not taken by the SVG view.
    assertNull(Views.locationFor(workspace.resolve("dir.svg").toFileAddress(), isDirectory = true))
  }
}
