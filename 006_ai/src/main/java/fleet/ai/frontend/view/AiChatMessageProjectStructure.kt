/*
 * Renders a chat chunk that holds an AI-generated project template: a file tree under a header
 * row, optional info and hint text, and buttons to create the workspace, regenerate it, or open it
 * in Docker. renderAiProjectChunk reads the chunk's options to decide which actions and buttons
 * exist, and attaches the actions to the whole column as context actions. ProjectFileTree
 * estimates a height from the node count, keeps that height from shrinking, and passes it to
 * overlayBtn. emitNode turns each AiProjectNode into a TreeItem recursively, and
 * renderProjectElement draws each row, dimming files whose content is not yet available.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max

import fleet.ai.frontend.AiActions
import fleet.ai.frontend.actions.aiProjectCreateAction
import fleet.ai.frontend.actions.aiProjectDeployAction
import fleet.ai.frontend.actions.isDockerAvailable
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.ChatComponentEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.common.ai.AiProject
import fleet.common.ai.AiProjectNode
import fleet.common.ai.collapseFoldersWithSingleChildFolder
import fleet.compose.foundation.contextActions
import fleet.compose.foundation.nonFocusable
import fleet.compose.theme.theme
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buttonStyle
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.components.largeAcceptButtonStyle
import fleet.compose.theme.components.largePrimaryButtonStyle
import fleet.compose.theme.graphics.applyAlpha
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.textSpec
import fleet.frontend.localPluginScope
import fleet.frontend.fsd.fileIcon

import elnovia.ElnoviaContext
import elnovia.state
import elnovia.getCurrent
import elnovia.read
import androidx.compose.ui.unit.times
import elnovia.model.Action
import elnovia.model.performAction
import elnovia.model.components.TreePath
import elnovia.ui.components.list.defaultListItemSpacing
import elnovia.ui.components.tree.TreeItem
import elnovia.ui.components.tree.TreeItemDecoration
import elnovia.ui.components.tree.TreeItemOpts
import elnovia.ui.components.tree.TreeViewOptions
import elnovia.ui.components.tree.defaultTreeItemDecorationModifier
import elnovia.ui.components.tree.treeModel
import elnovia.ui.components.tree.treeView
import elnovia.ui.core.boundary

@Composable
fun ElnoviaContext.renderAiProjectChunk(
  aiTab: AiAssistantTabEntity,
  message: ChatComponentEntity,
  chunk: ChatMessageChunk.ProjectTemplateChunk,
  isLastMessage: Boolean,
) {

  boundary {
    val scope = getCurrent(localPluginScope)

    val project = chunk.value

    // The deploy action may be null. The Docker context action and the Docker button both appear
    // only when it is non-null and the options allow it. A message UID is passed only when the
    // message is a ChatMessageEntity; otherwise null is passed.
    val aiProjectDeployAction = aiProjectDeployAction(
      scope, project, (message as? ChatMessageEntity)?.messageUID)

    // Context actions go in a fixed order: deploy first, then create.
    val actions : MutableList<Action> = mutableListOf()
    
    if (chunk.options.allowCreateInDockerButton && aiProjectDeployAction != null) {
      actions.add(aiProjectDeployAction)
    }

    if (chunk.options.allowCreateButton) {
      actions.add(aiProjectCreateAction(scope, chunk.value))
    }

    val options = chunk.options

    // Half the standard button height. It is used as the gap below the tree and is also added to
    // the tree's height estimate. For example, a 32dp button gives 16dp.
    val overlayButtonPadding = buttonStyle().decorations.height / 2

    Column(
      modifier = Modifier.contextActions(actions),
    ) {
      // Display the newly created tree view
      if(!project.isEmpty()) {
        // This is skipped when the file tree is exactly AiProjectNode.ROOT (see isEmpty).
        ProjectFileTree(
          message = message,
          project = project,
          options = options,
          overlayButtonPadding = overlayButtonPadding
        )

        // Gap between tree and button(s)
        Spacer(Modifier.padding(bottom = overlayButtonPadding))
      }

      // Optional info text
      if (options.infoText.isNotEmpty()) {
        InfoText(options.infoText)
      }

      if (options.allowHintText) {
        // The hint is shown only under the last message in the chat, so older template replies do
        // not repeat it.
        if (isLastMessage) {
          Spacer(Modifier.size(12.dp))

          val text = "For a more comprehensive setup, provide additional details about build system, libraries or project structure."
          UiText(
            modifier = Modifier.nonFocusable(),
            paragraphStyle = NoriaParagraphStyle.multiline,
            text = text
          )
        }
      }

      // Action buttons
      if (options.allowCreateButton || options.allowRegenerateButton) {
        Spacer(Modifier.size(8.dp))

        Row {
          if (options.allowCreateButton) {
            CreateButton(aiTab)
          }
          if (options.allowRegenerateButton) {
            // Regenerate is told whether a Create button sits beside it, and whether the tab is
            // still waiting for a response.
            RegenerateButton(options.allowCreateButton, aiTab.waitingForResponse())
          }
        }
      }

      // Button to open the project in Docker
      if (options.allowCreateInDockerButton && aiProjectDeployAction != null) {
        CreateInDockerButton(aiTab = aiTab, action = aiProjectDeployAction)
      }
    }
  }
}

@Composable
private fun ColumnScope.ProjectFileTree(
  message: ChatComponentEntity,
  project: AiProject,
  options: ChatMessageChunk.ProjectTemplateChunk.Options,
  overlayButtonPadding: Dp,
) {
  val CORNER_RADIUS = 4.dp

  // The collapsed tree drives both the height estimate and the rendered rows, so the row count
  // matches what is drawn.
  val projectNode = collapseFoldersWithSingleChildFolder(project.fileTree)

  // Compute the natural content height. Render levels = number of nodes below the root.
  val levelCount = projectNode.countRenderLevels() - 1

  val density = getCurrent(LocalDensity)
  val fontSize = textSpec(TextStyleKeys.default).fontSpec.size
  val fontHeightDp = with(density) { fontSize.toDp() } // in dp

  val lineSpacing: Dp = 8.dp
  val rowHeight = fontHeightDp + lineSpacing
  val headerHeightDp: Dp = 26.dp // height of the root row
  // Each row below the root gets the font height plus 8dp of spacing. For example, 5 rows with a
  // 13dp font give 5 × 21 + 26 (header) + 16 (button padding) = 147dp.
  val newContentHeight = levelCount * rowHeight + headerHeightDp + overlayButtonPadding

  // Monotonically-growing cell — only ever raises the height,
  // never lowers it.
  val actualHeight = state { newContentHeight }
  // The state is created once and only ever raised. If an estimate of 147dp is followed by 126dp,
  // the value stays at 147dp.
  actualHeight.update { max(it, newContentHeight) }

  overlayBtn(message, read(actualHeight)) {
    Column {
      val rootBackgroundColor = theme[ThemeKeys.listItemBackgroundSelected]
      // Only the top corners are rounded here; the bordered tree body below rounds only its bottom
      // corners, so the two join as one card.
      val shape = RoundedCornerShape(topStart = CORNER_RADIUS, topEnd = CORNER_RADIUS, bottomStart = 0.dp, bottomEnd = 0.dp)
      Row(
        modifier = Modifier
          .height(headerHeightDp)
          .fillMaxWidth()
          .background(rootBackgroundColor, shape)
          .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Slashes are trimmed from the root name for the header label.
        UiText(
          modifier = Modifier.pointerHoverIcon(PointerIcon.Default),
          text = projectNode.name.trim('/'),
          color = theme[ThemeKeys.listItemTextDefault]
        )
      }

      val overlayBtnModifier = Modifier.then(overlayBtnModifier(message, read(actualHeight)))

      val thinBorder = Thickness.thin
      val borderColor = theme[ThemeKeys.border]
      val bottomShape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = CORNER_RADIUS, bottomEnd = CORNER_RADIUS)
      // The minimum height follows the current estimate, newContentHeight, not the grown state
      // value. The grown value goes only to the overlay helpers.
      val treeModifier = overlayBtnModifier
        .border(thinBorder, borderColor, bottomShape)
        .heightIn(min = newContentHeight)

      // The root item is hidden (visible = false) because the header row already shows its name.
      // Children use the default visible = true. The tree is not scrollable, so its size comes
      // from the height estimate. Opening a node does nothing.
      treeView(
        treeModel(
          emitNode(project, message, projectNode, false),
          TreeViewOptions(
            expandedByDefault = true,
            focusable = false,
            scrollable = false,
            itemSpacing = defaultListItemSpacing(),
          ),
          onOpen = { _, _ -> },
        ),
        modifier = treeModifier
      )
    }
  }
}

/**
 * A project counts as empty when its file tree equals the shared ROOT node.
 */
private fun AiProject.isEmpty() : Boolean = fileTree == AiProjectNode.ROOT

/**
 * Returns the number of nodes in this subtree, the node itself included. For example, a root
 * holding one folder with two files gives 1 + (1 + 1 + 1) = 4. Recursion depth equals the tree
 * depth.
 */
fun AiProjectNode.countRenderLevels(): Int {
  var levelCount = 1
  children.forEach {
    levelCount += it.countRenderLevels()
  }

  return levelCount
}

/**
 * The node itself serves as the item key. Children are built lazily through getChildren, and each
 * one falls back to visible = true. A null finished flag on the message is treated as not
 * finished.
 */
private fun emitNode(project: AiProject, message: ChatComponentEntity, node: AiProjectNode, visible: Boolean = true): TreeItem<AiProjectNode> {
  return TreeItem<AiProjectNode>(
    data_ = node,
    key = node,
    expandable = true,
    expandedByDefault = true,
    visible = visible,
    getChildren = { node.children.map { emitNode(project, message, it) } },
  ) { path, opts -> renderProjectElement(path, opts, node, project, message.finished ?: false) }
}

@Composable
private fun ElnoviaContext.renderProjectElement(path: TreePath,
                                             opts: TreeItemOpts,
                                             node: AiProjectNode,
                                             project: AiProject,
                                             fullyGenerated: Boolean,
) {
  val isFolder = node.isDirectory
  // Every row gets the same decoration modifier. Only folders get an indent icon.
  val modifier = defaultTreeItemDecorationModifier()

  return TreeItemDecoration(
    path,
    opts,
    itemCellColors = {
      val opts = FixedColors(it.isSelected || it.isHovered)
      itemCellColors(opts)
    },
    modifier = modifier,
    indentIcon = isFolder
  ) { _, _, colors: ItemCellColors ->
    if (node.isDirectory) {
      UiText(
        modifier = Modifier.pointerHoverIcon(PointerIcon.Default),
        text = node.name,
        color = colors.text
      )
    } else if (node.isFile) {
      // File content is looked up by the node's path in the project's content map.
      val content = project.content[node.path]
      // A file counts as generated once it has non-empty content or the whole message has
      // finished. Otherwise its name is drawn at half opacity.
      val contentGenerated = !content.isNullOrEmpty() || fullyGenerated

      Row {
        Icon(fileIcon(node.name, null))
        Spacer(Modifier.size(2.dp))

        UiText(
          modifier = Modifier.pointerHoverIcon(PointerIcon.Default),
          text = node.name,
          color = colors.text.applyAlpha(if (contentGenerated) 1.0f else 0.5f)
        )
      }
    }
  }
}


@Composable
private fun RowScope.CreateButton(aiTab: AiAssistantTabEntity) {
  // The button stays disabled while the tab is waiting for a response.
  val enabled = !aiTab.waitingForResponse()
  val buttonStyle = largeAcceptButtonStyle()

  Button(
    text = "Create Workspace",
    buttonStyle = buttonStyle,
    enabled = enabled,
  ) {
    // This triggers the global AiProjectCreate action through the action context. It does not use
    // the aiProjectCreateAction instance that renderAiProjectChunk adds to the context actions.
    actionContext.performAction(AiActions.AiProjectCreate.trigger)
  }

  // Keeps at least 4dp between Create and the Regenerate button that may follow it in the row.
  Spacer(Modifier.widthIn(min = 4.dp))
}

@Composable
private fun ColumnScope.CreateInDockerButton(aiTab: AiAssistantTabEntity, action: Action) {
  Spacer(Modifier.size(8.dp))

  // The button needs both an idle tab and Docker availability. A disabled reason is given only
  // when Docker is missing, so while the tab is waiting the button is disabled with no stated
  // reason.
  val enabled = !aiTab.waitingForResponse() && isDockerAvailable()
  val buttonStyle = largePrimaryButtonStyle()
  val disabledReason = if (isDockerAvailable()) null else "Docker Plugin is Unavailable"

  Button(
    text = "Open Workspace in Docker",
    buttonStyle = buttonStyle,
    enabled = enabled,
    explicitDisabledReason = disabledReason,
  ) {
    actionContext.performAction(action)
  }
}
