/*
 * Draws the editor navigation bar: a row with the current file's address and, when one exists, the
 * nearest named syntax ancestor, both driven by keyboard actions. NavigationBar reads the
 * status-bar data into cells, counts the visible items and shares a popupState pair with the items
 * and with the actions from navigationBarContextActions. That pair holds the focused item index
 * and the open popup type, if any. filesTreeModel builds the popup's directory tree with one entry
 * preselected, and confirming a file navigates to it and returns focus to the editor.
 * fileAddrAtIndex and findNamedParent derive the addresses and syntax nodes the items show.
 */
package fleet.frontend.navigationBar

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import fleet.api.FileAddress
import fleet.ast.NodeWithAspect
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.common.document.EditorEntity
import fleet.compose.runtime.rememberCell
import fleet.frontend.IslandsLayoutKeys
import fleet.frontend.PanelsStyle
import fleet.frontend.filetree.FileWorkspaceTreeItem
import fleet.frontend.filetree.FileWorkspaceTreeItemImpl
import fleet.frontend.filetree.FilesTreeOptions
import fleet.frontend.filetree.NewFileWorkspaceTreeItem
import fleet.frontend.filetree.WorkspaceTreeItem
import fleet.frontend.filetree.WorkspaceTreeSettingsKeys
import fleet.frontend.filetree.workspaceTreeItemEntryKey
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.lang.PresentableNodeAspect
import fleet.frontend.lang.aspects.IJNodeAspect
import fleet.frontend.localPluginScope
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.ui.editor.EditorStatusBarData
import fleet.frontend.ui.layout.window.localWindowEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga

import kotlinx.coroutines.launch

import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.remember
import elnovia.state
import elnovia.model.Action
import elnovia.model.CommonTrigger
import elnovia.model.Propagate
import elnovia.model.buildAction
import elnovia.model.performAction
import elnovia.model.components.TreePath
import elnovia.model.components.TreeState
import elnovia.ui.withModifier
import elnovia.ui.components.list.ListViewLayoutStrategy
import elnovia.ui.components.list.SpeedSearchOptions
import elnovia.ui.components.list.defaultListItemSpacing
import elnovia.ui.components.tree.TreeItem
import elnovia.ui.components.tree.TreeModel
import elnovia.ui.components.tree.TreeViewOptions
import elnovia.ui.components.tree.treeModel
import elnovia.ui.components.tree.treeView
import elnovia.ui.core.boundary
import elnovia.ui.events.HandlerScope

/**
 * Each item is drawn only when its value is non-null, and the "/" separator is drawn only before
 * the structure item, so a bar with just a file shows no separator.
 */
@Composable
internal fun ElnoviaContext.NavigationBar(data: State<EditorStatusBarData>, requestEditorFocus: (ClosureContext) -> Unit) {
  boundary {
    // Null unless the current pane's view type is EditorViewType.SomeFile, so panes that are not
    // file editors get no file item.
    val fileAddress = rememberCell {
      (data.value.currentPane?.viewState?.viewType as? EditorViewType.SomeFile)?.file
    }
    val namedParentAstNodeWithAspect = rememberCell {
      data.value.namedParentAstNodeWithAspect
    }
    // Set from focus changes of the whole focus group below, so it is true while any child of the
    // bar holds focus.
    var hasFocus by remember { mutableStateOf(false) }

    withModifier(Modifier.onFocusChanged {
      hasFocus = it.hasFocus
    }.focusGroup()) {
      val address = fileAddress.value
      val namedParent = namedParentAstNodeWithAspect.value
      // Between 0 and 2. It bounds the Next action: with one item, the index can never leave 0.
      val navbarItemsCount = listOfNotNull(address, namedParent).count()
      // The first value is the focused item index and the second is the open popup type, or null
      // when no popup is open. It starts at item 0 with no popup.
      val popupState = state<Pair<Int, NavigationBarPopupType?>> {
        0 to null
      }

      // The actions are rebuilt with the current item count on each composition, so Next clamps to
      // the items actually shown.
      val keyboardTriggerModifier = Modifier.onKeyTriggerActions(
        actions = listOf(
          NavbarActionIds.Open.id,
          NavbarActionIds.Next.id,
          NavbarActionIds.Prev.id,
          NavbarActionIds.FocusEditor.id,
        ),
        actionContext = navigationBarContextActions(navbarItemsCount, popupState, requestEditorFocus)
      )

      withModifier(keyboardTriggerModifier) {
        Row {
          address?.let {
            FileNavigationBarFileItem(it, popupState, requestEditorFocus, data.value.editor)
          }

          namedParent?.let {
            pathSeparator()
            FileNavigationBarStructureItem(it, popupState, requestEditorFocus)
          }
        }
      }
    }
  }
}

/**
 * Drops rightIdx components from the end of the path and keeps the rest of the address. For
 * example, a/b/c with 1 gives a/b, and 0 returns the same path. A count larger than the path gives
 * an empty path, and a negative count makes dropLast throw.
 */
internal fun fileAddrAtIndex(initialAddr: FileAddress, rightIdx: Int): FileAddress {
  val newPath = initialAddr.path.copy(components = initialAddr.path.components.dropLast(rightIdx))
  return initialAddr.copy(path = newPath)
}

@Composable
internal fun ElnoviaContext.pathSeparator() {
  boundary {
    Text(text = "/")
  }
}

/**
 * The root directory is hidden (showRoot false), and its tree item is parented under a
 * NavigationBarPopupTreeRoot built from rootItem and editor.
 */
@Composable
internal fun ElnoviaContext.filesTreeModel(
  rootItem: FSDirectory,
  selectedItem: FSEntry,
  editor: EditorEntity,
  requestEditorFocus: (ClosureContext) -> Unit,
): TreeModel<WorkspaceTreeItem> {
  val window = localWindowEntity.current
  val popupRoot = NavigationBarPopupTreeRoot(rootItem, editor)
  // A two-level path, root then selected, so the preselection matches only when selectedItem is a
  // direct child of rootItem.
  val selectedTreeItemPath = TreePath(
    key = selectedItem.workspaceTreeItemEntryKey(),
    parent = TreePath(
      key = rootItem.workspaceTreeItemEntryKey(),
      parent = null,
    )
  )
  val filesTreeOptions = FilesTreeOptions(showExcludedDirectories = false, showHybridMode = true, showFileIcons = false)

  val scope = localPluginScope.current

  // Created once through state, so later selection changes made in the tree are kept across
  // recompositions.
  val stateCell: StateCell<TreeState> = state {
    TreeState(selection = setOf(selectedTreeItemPath))
  }

  return navigationBarTreeModel<WorkspaceTreeItem>(
    root = FileWorkspaceTreeItemImpl(
      dirEntry = rootItem,
      fsRoot = null,
      parent = popupRoot
    ).treeItem(
      pluginScope = scope,
      filesTreeOptions = filesTreeOptions
    ),
    options = TreeViewOptions(
      selectOnPointerEnter = queryFrontendSettings(WorkspaceTreeSettingsKeys.toggleFolderMode) == WorkspaceTreeSettingsKeys.ClickMode.singleClick,
      showRoot = false,
      multiSelect = false,
      speedSearchOptions = SpeedSearchOptions.Default(),
      contentPadding = PaddingValues(vertical = when (IslandsLayoutKeys.panelsStyleKey.current) {
        // Rectangular panels get no vertical padding and rounded panels get 6dp above and below.
        PanelsStyle.Rectangular -> 0.dp
        PanelsStyle.Rounded -> 6.dp
      }),
      itemSpacing = defaultListItemSpacing(),
    ),
    state = stateCell,
    onConfirm = { confirmedItems ->
      (confirmedItems.singleOrNull()?.item as? FileWorkspaceTreeItem)?.let { item ->
        item.fileAddress()?.let { fileAddress ->
          // Files close the popup once opened, directories keep it open
          val notDirectory = item.entry !is FSDirectory && item.entry != null
          // Navigation runs in the plugin scope, and focus goes back to the editor inside the same
          // saga, after navigate.
          scope.saga {
            navigate(
              window = window,
              navigateTo = fileAddress,
            )
            if (notDirectory) {
              requestEditorFocus(this@navigationBarTreeModel)
            }
          }
          // Performing Cancel through the action context is what dismisses the popup.
          if (notDirectory) {
            actionContext.performAction(CommonTrigger.Cancel)
          }
        }
      }
      Propagate.STOP
    },
  )
}

/**
 * Only the root starts expanded and only non-root items take pointer focus. Keyboard focus is
 * limited to NewFileWorkspaceTreeItem. Selection and confirmation are launched as coroutines in
 * pluginScope rather than run inside the UI handler.
 */
internal fun WorkspaceTreeItem.treeItem(
  pluginScope: PluginScope,
  filesTreeOptions: FilesTreeOptions,
  root: Boolean = true
): TreeItem<WorkspaceTreeItem> {
  val item = this
  return TreeItem(
    key = key,
    data = item,
    expandable = item.expandable,
    expanded = root,
    focusable = item is NewFileWorkspaceTreeItem,
    focusableByPointer = !root,
    selectable = {
      pluginScope.launch {
        // Runs with the same files-tree options that render the label, so selection sees the same
        // display settings.
        item.onSelected(filesTreeOptions)
      }
    },
    onConfirm = { _, _ ->
      pluginScope.launch { item.onConfirm() }
      Propagate.STOP
    },
    speedSearchText = item.name,
    label = { _, _ -> item.nodeLabel(filesTreeOptions) }
  )
}

/**
 * Prev and Next clamp the index to 0 through navbarItemsCount - 1 and close any popup. Open keeps
 * the index and sets the popup to Tree. Cancel hands focus to the editor. For example, with 2
 * items at index 1, Next stays at 1 and Prev gives 0. With 0 items, both leave the index at 0.
 */
internal fun navigationBarContextActions(
  navbarItemsCount: Int,
  popupState: StateCell<Pair<Int, NavigationBarPopupType?>>,
  requestEditorFocus: (ClosureContext) -> Unit,
): List<Action> = listOf(
  buildAction(NavbarActionIds.Prev.id, "Previous Navigation Bar Item") {
    shortcut(CommonTrigger.ArrowLeft)
    callback {
      val index = popupState.value.first
      popupState.value = (if (index > 0) index - 1 else index) to null
    }
  },
  buildAction(NavbarActionIds.Next.id, "Next Navigation Bar Item") {
    shortcut(CommonTrigger.ArrowRight)
    callback {
      val index = popupState.value.first
      popupState.value = (if (index + 1 < navbarItemsCount) index + 1 else index) to null
    }
  },
  buildAction(NavbarActionIds.Open.id, "Open Navigation Bar Tree") {
    shortcut(CommonTrigger.Confirm)
    callback {
      popupState.value = popupState.value.first to NavigationBarPopupType.Tree
    }
  },
  buildAction(NavbarActionIds.FocusEditor.id, "Return Focus To Editor") {
    shortcut(CommonTrigger.Cancel)
    callback {
      requestEditorFocus(this)
    }
  },
)

/**
 * Maps each ancestor to its aspect and keeps it only if the aspect reports a file-structure
 * element. The first match is wrapped in IJNodeAspect, and the result is null when no ancestor
 * qualifies or aspectOf returns null for every one.
 */
internal fun findNamedParent(currentNode: SyntaxNode, aspectOf: (SyntaxNode) -> PresentableNodeAspect?): NodeWithAspect<PresentableNodeAspect>? = currentNode.ancestors().map { ancestor ->
  aspectOf(ancestor)?.takeIf {
    it.isFileStructureElement(ancestor)
  }?.let {
    IJNodeAspect(ancestor, it)
  }
}.filterNotNull().firstOrNull()

internal fun ContributionScope.registerNavbarActionIds() {}

/**
 * Always replaces the caller's layout strategy with EagerCompleteExpensive and passes every other
 * option, the state and both handlers through unchanged.
 */
@Composable
private fun <T> ElnoviaContext.navigationBarTreeModel(
  root: TreeItem<T>,
  options: TreeViewOptions = TreeViewOptions(itemSpacing = defaultListItemSpacing()),
  state: StateCell<TreeState> = state { TreeState() },
  onSelect: (HandlerScope.(List<TreeItem<T>>) -> Unit)? = null,
  onConfirm: (HandlerScope.(List<TreeItem<T>>) -> Propagate)? = null,
): TreeModel<T> = treeModel(
  root = root,
  options = options.copy(
    listLayoutStrategy = ListViewLayoutStrategy.EagerCompleteExpensive,
  ),
  state = state,
  onSelect = onSelect,
  onConfirm = onConfirm,
)

/**
 * autoFocus is false, so showing the tree does not by itself move focus into it.
 */
@Composable
internal fun <T> ElnoviaContext.navigationBarTreeView(treeModel: TreeModel<T>, modifier: Modifier = Modifier) {
  treeView<T>(
    data = treeModel,
    modifier = modifier,
    autoFocus = false,
  )
}
