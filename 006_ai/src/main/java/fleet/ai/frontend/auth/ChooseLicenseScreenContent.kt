/*
 * Fills the screen column with an AiMainContentColumn whose body is ChooseLicenseMainContent,
 * called with that column's scope.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.ColumnScope

internal object ChooseLicenseScreenContent : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(aiScreen: ColumnScope) {
    aiScreen.AiMainContentColumn(
      content = { ChooseLicenseMainContent(this) }
    )
  }
}
