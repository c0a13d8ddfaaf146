/*
 * Lays out titled lists of suggestion transformations down a column, one section for each pair in
 * listModels. A section shows its description, then its list at full width, then a spacer.
 */
package fleet.ai.completion.frontend.debug.history

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.HorizontalSeparator
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import elnovia.scope
import elnovia.ui.withModifier
import elnovia.ui.components.list.ListModel

internal class SuggestionStepsColumn(
  private val listModels: List<Pair<String, ListModel<SuggestionTransformation>>>,
  private val metadata: AiCompletionExecutionMetadata,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(column: ColumnScope) {
    for ((index, kv) in listModels.withIndex()) {
      val (description, listModel) = kv
      // Keys each section by the session id paired with its position, so the first section of a
      // session is keyed (sessionId, 0).
      column.scope(metadata.sessionId to index) {
        if (description != null) {
          UiText(description, style = TextStyleKeys.defaultSemiBold)
          Spacer(Modifier.height(8.dp))
        }

        column.withModifier(Modifier.fillMaxWidth(), SuggestionStepsListModifier(listModel))
        Spacer(Modifier.height(8.dp))

        // Skips the separator after the last section, so three sections get two separators and a
        // single section gets none.
        if (index != listModels.lastIndex) {
          HorizontalSeparator(Modifier.fillMaxWidth())
          Spacer(Modifier.height(8.dp))
        }
      }
    }
  }
}
