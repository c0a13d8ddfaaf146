/*
 * Tests the navigation bar against a temporary workspace with two Kotlin files. It covers the
 * status-bar data at several caret offsets, the moves between items that the bar's actions make on
 * the popup state, and the popup directory tree with opening a confirmed file. Plugins load once,
 * in the companion's init. Each test instance makes its own workspace.
 */
package fleet.frontend.navigationBar

import andel.editor.moveCaret
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.ActionContext
import elnovia.model.components.TreePath
import elnovia.model.perform
import elnovia.ui.components.tree.TreeModel
import elnovia.ui.events.HandlerScope
import fleet.api.name
import fleet.api.toFileAddress
import fleet.common.document.EditorEntity
import fleet.frontend.LocalPluginScope
import fleet.frontend.editor.editorLayouts
import fleet.frontend.editor.openEditorView
import fleet.frontend.filetree.WorkspaceTreeItem
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.lang.LangPlugin
import fleet.frontend.lang.PresentableNodeAspect
import fleet.frontend.ui.layout.window.WindowEntity
import fleet.frontend.ui.layout.window.localWindowEntity
import fleet.kernel.changeBlocking
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.loadPlugin
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NavigationBarTest {
  companion object {
    init {
      loadPlugin(LangPlugin())
      loadPlugin(NavigationBarPlugin())
    }
  }

  private val workspace = Files.createTempDirectory("ws").also {
    Files.createDirectories(it.resolve("src"))
    // In Greeter.kt, offsets 0–15 are the class line, 16–27 hold "  val x = 1", 28–43 the greet
    // line, and 44 starts "    g()".
    Files.writeString(it.resolve("src/Greeter.kt"), "class Greeter {\n  val x = 1\n  fun greet() {\n    g()\n  }\n}\n")
    Files.writeString(it.resolve("src/Other.kt"), "fun other() {}\n")
  }

  /**
   * The editor view opens in a blocking call, and its single editor layout supplies the editor
   * that gets the caret.
   */
  private fun editorAt(offset: Int): EditorEntity {
    val view = runBlocking { openEditorView(workspace.resolve("src/Greeter.kt").toFileAddress(), "kotlin") }
    return view.editorLayouts().single().editor.also { it.editor.moveCaret(offset.toLong()) }
  }

  /**
   * The result is null when no named parent encloses the caret.
   */
  private fun structureName(editor: EditorEntity): String? = editorStatusBarData(editor).namedParentAstNodeWithAspect?.let {
    (it.aspect as PresentableNodeAspect).presentableName(it.node)
  }

  @Test
  fun `the bar shows the file and the declaration around the caret`() {
    // Offset 48 is the g of the call g() inside greet's body.
    val inFunction = editorAt(48)
    val data = editorStatusBarData(inFunction)
    assertEquals(EditorViewType.SomeFile(inFunction.file!!), data.currentPane?.viewState?.viewType)
    assertEquals("greet", structureName(inFunction))
    // Offset 20 is the l of val, inside the class body but outside any function, so the enclosing
    // name is Greeter.
    assertEquals("Greeter", structureName(editorAt(20)))
    // With the caret at the very end of the text, after the closing brace and newline, no
    // declaration encloses it.
    assertNull(structureName(editorAt(0).also { it.editor.moveCaret(it.document.text.charCount) }))
  }

  @Test
  fun `next and previous move between the items, open shows the tree, focus goes back to the editor`() {
    // The state starts at item 0 with no popup.
    val popup = StateCell(mutableStateOf<Pair<Int, NavigationBarPopupType?>>(0 to null))
    var focused = 0
    // The bar has two items. The focus callback only counts its calls.
    val actions = navigationBarContextActions(2, popup) { focused++ }.associateBy { it.id }
    fun perform(id: NavbarActionIds) = ActionContext(emptyMap()).perform(actions.getValue(id.id))
    // Prev at index 0 stays at 0.
    perform(NavbarActionIds.Prev)
    assertEquals(0 to null, popup.value)
    perform(NavbarActionIds.Open)
    assertEquals(0 to NavigationBarPopupType.Tree, popup.value)
    // Next moves to index 1 and clears the open popup.
    perform(NavbarActionIds.Next)
    assertEquals(1 to null, popup.value)
    // With two items, Next at index 1 stays at 1.
    perform(NavbarActionIds.Next)
    assertEquals(1 to null, popup.value)
    perform(NavbarActionIds.Prev)
    assertEquals(0 to null, popup.value)
    perform(NavbarActionIds.FocusEditor)
    assertEquals(1, focused)
  }

  @Test
  fun `the popup tree lists the directory and navigates to the confirmed file`() {
    val editor = editorAt(0)
    // The window is provided to the composition, and the test then polls its openedFile.
    val window = changeBlocking { new(WindowEntity) }
    val directory = FSDirectory(workspace.resolve("src").toFileAddress())
    val other = FSEntry(workspace.resolve("src/Other.kt").toFileAddress())
    var model: TreeModel<WorkspaceTreeItem>? = null
    // The tree model is built inside a rendered composition, with a plugin scope and the window
    // provided. The model is kept after the scene closes.
    ImageComposeScene(300, 200) {
      CompositionLocalProvider(LocalPluginScope provides PluginScope(), localWindowEntity provides window) {
        model = ElnoviaContext().filesTreeModel(directory, FSEntry(editor.file!!), editor) {}
      }
    }.apply { render() }.close()
    val tree = model!!
    // Only the directory's two files are listed, in this order.
    assertEquals(listOf("Greeter.kt", "Other.kt"), tree.rows().map { it.first.data.name })
    // The editor's own file starts selected.
    assertEquals(listOf("Greeter.kt"), tree.selected().map { it.data.name })
    // The path is built from the child outward: Other.kt's address with the directory's path as
    // its parent.
    tree.select(TreePath(other.address, TreePath(directory.address, null)), HandlerScope(ActionContext(emptyMap())))
    tree.confirm(HandlerScope(ActionContext(emptyMap())))
    // Opening happens asynchronously, so the test polls for up to five seconds.
    val deadline = System.currentTimeMillis() + 5000
    while (window.openedFile == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
    assertEquals("Other.kt", window.openedFile?.name)
    assertTrue(fileAddrAtIndex(other.address, 1) == directory.address)
  }
}
