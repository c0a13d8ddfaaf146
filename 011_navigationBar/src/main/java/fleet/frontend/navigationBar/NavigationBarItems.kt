/*
 * Builds the pieces of an editor's navigation bar: a key handler that turns arrow, Enter and
 * Escape presses into bound actions, status-bar data taken from the caret's place in the
 * document's syntax tree, and clickable items for the file and for the declaration around the
 * caret. Both items share one popup state, a pair of the selected item index and an optional popup
 * type. A click sets that pair to the item's index with the tree popup. The file item shows a
 * directory tree only while the pair is exactly index 0 with the tree popup.
 */
package fleet.frontend.navigationBar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.Action
import elnovia.model.ActionContext
import elnovia.model.ActionId
import elnovia.model.CommonTrigger
import elnovia.model.perform
import fleet.api.FileAddress
import fleet.api.name
import fleet.ast.NodeWithAspect
import fleet.ast.documentAST
import fleet.com.jetbrains.lang.syntax.lastLeaf
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.common.document.EditorEntity
import fleet.frontend.filetree.WorkspaceTreeItem
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.lang.PresentableNodeAspect
import fleet.frontend.lang.aspects.getNodeAspectProvider
import fleet.frontend.ui.editor.EditorPane
import fleet.frontend.ui.editor.EditorStatusBarData
import fleet.frontend.ui.editor.PaneViewState

enum class NavigationBarPopupType { Tree }

/** What an editor pane shows. */
sealed class EditorViewType {
  data class SomeFile(val file: FileAddress) : EditorViewType()
}

enum class NavbarActionIds(val id: ActionId) {
  Open(ActionId("navigationBar.open")),
  Next(ActionId("navigationBar.next")),
  Prev(ActionId("navigationBar.prev")),
  FocusEditor(ActionId("navigationBar.focusEditor")),
}

/**
 * Only these four keys have triggers. Any other key, or any event that is not a key-down, finds no
 * trigger, so the handler returns false and the event goes on to other handlers.
 */
private val keyTriggers = mapOf(
  Key.DirectionLeft to CommonTrigger.ArrowLeft,
  Key.DirectionRight to CommonTrigger.ArrowRight,
  Key.Enter to CommonTrigger.Confirm,
  Key.Escape to CommonTrigger.Cancel,
)

/** Pressed keys perform those of [actionContext]'s actions, among [actions], that their trigger is bound to. */
internal fun Modifier.onKeyTriggerActions(actions: List<ActionId>, actionContext: List<Action>): Modifier = onPreviewKeyEvent { event ->
  val trigger = keyTriggers[event.key].takeIf { event.type == KeyEventType.KeyDown } ?: return@onPreviewKeyEvent false
  // Among the actions whose id is listed and that carry the trigger, `any` performs them in order
  // and stops at the first whose perform returns true. That result tells Compose whether the event
  // was consumed, so it is false when nothing matches.
  actionContext.filter { it.id in actions && trigger in it.triggers }.any { ActionContext(emptyMap()).perform(it) }
}

/** The status bar data of an editor: its file, and the named declaration around the caret. */
internal fun editorStatusBarData(editor: EditorEntity): EditorStatusBarData {
  // The whole document is parsed, so the named parent matches the current text and caret.
  val root = documentAST(editor.editor.document, editor.editor.language).root()
  // When no leaf is found at the caret offset, the last leaf of the tree is used instead.
  val leaf = root.leafByOffset(editor.editor.currentCaret.offset) ?: root.lastLeaf()
  val aspects = getNodeAspectProvider(editor.editor.document)
  // The lambda gives a node's presentable aspect, or null when the node has none or has one of
  // another kind. The tests show that the result is null when no named declaration encloses the
  // caret.
  val namedParent = findNamedParent(leaf) { aspects.aspect(PresentableNodeAspect.Id, it) as? PresentableNodeAspect }
  // The pane's view type is SomeFile only when the editor has a file; otherwise it is null.
  return EditorStatusBarData(editor, EditorPane(PaneViewState(editor.file?.let { EditorViewType.SomeFile(it) })), namedParent)
}

@Composable
private fun ElnoviaContext.navigationBarItem(text: String, index: Int, popupState: StateCell<Pair<Int, NavigationBarPopupType?>>) {
  // An item counts as selected whenever the index matches, whether or not a popup is open.
  val selected = popupState.value.first == index
  androidx.compose.foundation.layout.Box(
    Modifier.background(if (selected) Color(0xFFB3D4FF) else Color(0xFFEDEDED))
      .clickable { popupState.value = index to NavigationBarPopupType.Tree }
      .padding(horizontal = 6.dp, vertical = 2.dp)
  ) { Text(text) }
}

/** The file's name; its popup is the tree of the file's directory. */
@Composable
internal fun ElnoviaContext.FileNavigationBarFileItem(
  address: FileAddress,
  popupState: StateCell<Pair<Int, NavigationBarPopupType?>>,
  requestEditorFocus: (ClosureContext) -> Unit,
  editor: EditorEntity,
) {
  Column {
    navigationBarItem(address.name, 0, popupState)
    // Selecting index 0 with a null popup type, as Next and Prev leave it, shows no tree.
    if (popupState.value == 0 to NavigationBarPopupType.Tree) {
      // Index 1 gives the file's directory, as the popup-tree test checks for a file in src.
      val directory = FSDirectory(fileAddrAtIndex(address, 1))
      navigationBarTreeView(filesTreeModel(directory, FSEntry(address), editor, requestEditorFocus))
    }
  }
}

/** The name of the declaration around the caret. */
@Composable
internal fun ElnoviaContext.FileNavigationBarStructureItem(
  node: NodeWithAspect<*>,
  popupState: StateCell<Pair<Int, NavigationBarPopupType?>>,
  requestEditorFocus: (ClosureContext) -> Unit,
) {
  // The cast throws if the node's aspect is not a PresentableNodeAspect. A null presentable name
  // falls back to the node type's text. This item always has index 1.
  navigationBarItem((node.aspect as PresentableNodeAspect).presentableName(node.node) ?: node.node.type.toString(), 1, popupState)
}

/** The parent of the popup tree's items: the directory shown, for the editor the bar belongs to. */
internal class NavigationBarPopupTreeRoot(val directory: FSDirectory, val editor: EditorEntity) : WorkspaceTreeItem() {
  /**
   * The key is the directory address, so the root is identified by address.
   */
  override val key: Any get() = directory.address
  override val name: String get() = directory.name
  /**
   * The root is always expandable, even when the directory is empty.
   */
  override val expandable: Boolean get() = true
}
