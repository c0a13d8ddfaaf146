package fleet.ai.frontend.auth

import androidx.compose.foundation.layout.ColumnScope

internal object ChooseLicenseScreenContent : ColumnScope.() -> Unit {
  /**
   * Puts the license choice content inside the shared AI main column.
   */
  override fun invoke(aiScreen: ColumnScope) {
    aiScreen.AiMainContentColumn(
      content = ChooseLicenseMainContent
    )
  }
}
