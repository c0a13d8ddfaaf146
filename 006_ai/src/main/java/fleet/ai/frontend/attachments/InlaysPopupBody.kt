/*
 * Shows AI attachments in a popup list styled like code completion, and lets the user pick one.
 * The class holds the attachments, the typed prefix and two callbacks. render must run inside a
 * BoxWithConstraintsScope, because the popup width comes from its maxWidth. Each row shows an
 * optional icon, then the attachment text with characters matching the prefix highlighted, then
 * optional gray text. Confirming a row passes the handler scope and the attachment to onConfirm,
 * and then asks for the popup to close.
 */
package fleet.ai.frontend.attachments

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.Edge
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.layout.Resizable
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.Trim
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.components.popupItemCellColors
import fleet.compose.theme.surface
import fleet.compose.theme.ui.largeShadow
import fleet.frontend.code.completion.ui.completionListSizing
import fleet.frontend.code.completion.ui.completionListVerticalContentInset
import fleet.frontend.code.completion.ui.completionSizeState
import fleet.frontend.ui.gotoPanel.GotoMatcher
import fleet.util.enumSetOf
import fleet.util.enumSetOfNone

import elnovia.StateCell
import elnovia.ui.components.list.ListItem
import elnovia.ui.components.list.ListViewOptions
import elnovia.ui.components.list.defaultListCell
import elnovia.ui.components.list.defaultListCellHeight
import elnovia.ui.components.list.listModel
import elnovia.ui.components.list.listView
import elnovia.ui.events.HandlerScope

internal class InlaysPopupBody(
  private val inlays: List<AiAttachment>,
  private val onConfirm: (HandlerScope, AiAttachment) -> Unit,
  private val onCloseRequested: () -> Boolean,
  private val prefixText: String,
) {
  @Composable
  fun BoxWithConstraintsScope.render() {
    val completionItemsSize = inlays.size
    // A list with fewer than six items counts as compact: five items is compact, six is not. This
    // flag changes both the sizing and which edges can be dragged.
    val isCompact = completionItemsSize < 6
    val listCellHeight = defaultListCellHeight
    // The height is one cell per item plus the inset at the top and the bottom. For example, three
    // items give three cell heights plus two insets. This matches the vertical contentPadding
    // given to the list below.
    val intrinsicHeight = listCellHeight * completionItemsSize + completionListVerticalContentInset * 2

    // The width is fixed to the constraint's maxWidth and wrapped in a constant cell, since
    // completionSizeState takes a state cell.
    val popupWidth = StateCell.Constant(maxWidth)
    val completionListProposedSize = completionSizeState(isCompact, listCellHeight, popupWidth)
    Resizable(
      modifier = Modifier.completionListSizing(isCompact, intrinsicHeight, listCellHeight),
      proposedSize = completionListProposedSize,
      // Compact lists cannot be resized; longer ones resize from the top edge
      enabledEdges = if (isCompact) enumSetOfNone<Edge>() else enumSetOf(Edge.Top),
    ) {
      val shape = RoundedCornerShape(4.dp)
      // The shadow and the surface use the same rounded shape, so the shadow follows the popup's
      // corners.
      val modifier = Modifier.largeShadow(shape).surface(
        background = getTheme().get(ThemeKeys.popupBackground),
        thickness = Thickness.regular,
        border = getTheme().get(ThemeKeys.border),
        shape = shape,
      )
      // The row count comes from inlays.size, and each row reads inlays[idx]. The confirm callback
      // receives the attachment stored as the ListItem value.
      listView(
        model = listModel(
          itemCount = inlays.size,
          viewOptions = ListViewOptions(
            autoSizeX = true,
            autoSizeY = true,
            stickySelection = false,
            contentPadding = PaddingValues(vertical = completionListVerticalContentInset),
          ),
          onConfirm = { item ->
            onConfirm(this, item)
            onCloseRequested()
          },
        ) { idx ->
          val item = inlays[idx]
          // Rows are keyed by item.key, so the list can keep track of rows when the attachments
          // change.
          ListItem(
            key = item.key,
            value = item,
          ) { opts ->
            defaultListCell(opts, { popupItemCellColors(it) }) { colors ->
              Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp)
              ) {
                val icon = item.popupIconKey
                // A popup icon always wins. A file or symbol without an icon gets a 16dp spacer,
                // so its text lines up with rows that have icons. Any other kind gets neither, so
                // its text starts at the row's edge.
                when {
                  icon != null -> {
                    Icon(icon)
                  }
                  item is AiAttachmentFile || item is AiAttachmentSymbol -> {
                    Spacer(Modifier.width(16.dp))
                  }
                }

                val code = TextStyleKeys.code
                // A new matcher is built for each row from prefixText. It is case-insensitive and
                // fuzzy, so matched characters in popupText get the match colours. Middle trimming
                // keeps both ends of long text visible.
                UiText(
                  text = buildStringWithMatcher(
                    text = item.popupText,
                    textStyle = code,
                    color = colors.text,
                    matchColor = getTheme().get(ThemeKeys.completionMatchText),
                    matchBackground = getTheme().get(ThemeKeys.completionMatchBackground),
                    textMatcher = GotoMatcher(prefixText, isCaseSensitive = false, useFuzzyMatch = true).toMatcher(),
                  ),
                  textStyle = TextStyleKeys.default,
                  trim = Trim.Middle,
                )

                // The gray text is drawn only when it is non-null and not blank, so a value of
                // only spaces is skipped.
                item.grayText?.takeIf { it.isNotBlank() }?.let {
                  val text = item.grayText ?: ""
                  UiText(text, colors.secondaryText, trim = Trim.Middle)
                }
              }
            }
          }
        },
        modifier = modifier,
      )
    }
  }
}
