// Stand-in for the host's workspace tree items: entries of the file system as tree items.
package fleet.frontend.filetree

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.model.Propagate
import elnovia.ui.components.tree.TreeItem
import elnovia.ui.components.tree.TreeItemChildren
import fleet.api.FileAddress
import fleet.common.settings.SettingsKey
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import kotlinx.serialization.Serializable

/**
 * Builds workspace tree items over file system entries. An item's key is its entry's address, and
 * a directory item is expandable. A directory's children are made as new items on each childItems
 * call, each labelled with default FilesTreeOptions and with a confirm that only continues.
 */
data class FilesTreeOptions(val showExcludedDirectories: Boolean = true, val showHybridMode: Boolean = false, val showFileIcons: Boolean = true)

object WorkspaceTreeSettingsKeys {
  @Serializable
  enum class ClickMode { singleClick, doubleClick }

  val toggleFolderMode = SettingsKey("workspaceTree.toggleFolderMode", ClickMode.doubleClick, ClickMode.serializer())
}

fun FSEntry.workspaceTreeItemEntryKey(): Any = address

abstract class WorkspaceTreeItem {
  abstract val key: Any
  abstract val name: String
  abstract val expandable: Boolean
  open val parent: WorkspaceTreeItem? get() = null
  open suspend fun onSelected(options: FilesTreeOptions) {}
  open suspend fun onConfirm() {}

  @Composable
  open fun nodeLabel(options: FilesTreeOptions) = BasicText(name + if (expandable) "/" else "")
}

abstract class FileWorkspaceTreeItem : WorkspaceTreeItem() {
  abstract val entry: FSEntry?
  fun fileAddress(): FileAddress? = entry?.address
}

class NewFileWorkspaceTreeItem(override val parent: WorkspaceTreeItem?) : WorkspaceTreeItem() {
  override val key: Any = "new file"
  override val name: String = "New File"
  override val expandable: Boolean = false
}

/** An entry of the tree; a directory's children are its entries. */
class FileWorkspaceTreeItemImpl(val dirEntry: FSEntry, val fsRoot: FSDirectory?, override val parent: WorkspaceTreeItem?) :
  FileWorkspaceTreeItem(), TreeItemChildren<WorkspaceTreeItem> {
  override val entry: FSEntry get() = dirEntry
  override val key: Any get() = dirEntry.workspaceTreeItemEntryKey()
  override val name: String get() = dirEntry.name
  override val expandable: Boolean get() = dirEntry is FSDirectory

  override fun childItems(parent: TreeItem<WorkspaceTreeItem>): List<TreeItem<WorkspaceTreeItem>> =
    (dirEntry as? FSDirectory)?.children().orEmpty().map { child ->
      val item = FileWorkspaceTreeItemImpl(child, fsRoot, this)
      TreeItem<WorkspaceTreeItem>(key = item.key, data = item, expandable = item.expandable, speedSearchText = item.name,
                                  onConfirm = { _, _ -> Propagate.CONTINUE }, label = { _: ElnoviaContext, _: Boolean -> item.nodeLabel(FilesTreeOptions()) })
    }
}
