/*
 * Lays out one thread entry inside a list item's column. A full-width row holds the thread's name
 * on the left and its date on the right, followed by an 8 dp gap and then the thread summary. Both
 * texts go through buildStringWithMatcher with the list item's opts.matcher. The summary passes
 * the theme's secondary text color as its base color, while the name uses the default.
 */
package fleet.ai.frontend.view

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.ai.frontend.api.internal.ChatThreadEntity
import fleet.compose.theme.theme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys

import elnovia.ui.components.list.ListItemOpts

internal class ThreadItemColumn(private val thread: ChatThreadEntity,
                               private val opts: ListItemOpts) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(columnScope: ColumnScope) {
    with(columnScope) {
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // weight(1f) measures the name after threadDate, so the name only takes the width the date
        // leaves and cannot push the date out of the row.
        UiText(buildStringWithMatcher(thread.name, opts.matcher), style = TextStyleKeys.default, modifier = Modifier.weight(1f))
        // threadDate is called in the RowScope, and SpaceBetween places it at the row's right
        // edge.
        threadDate(thread)
      }
      Spacer(Modifier.height(8.dp))
      UiText(buildStringWithMatcher(thread.summary, opts.matcher, baseColor = theme.get(ThemeKeys.textSecondary)), style = TextStyleKeys.default)
    }
  }
}
