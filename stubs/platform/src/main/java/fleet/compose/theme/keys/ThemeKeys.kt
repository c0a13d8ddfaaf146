// Stand-in for the host's theme keys, with plain light-theme colours.
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import elnovia.model.ThemeKey

object ThemeKeys {
  val textPrimary = ThemeKey("text.primary", Color(0xFF1E1F22))
  val textSecondary = ThemeKey("text.secondary", Color(0xFF6C707E))
  val aiSnippetEditorBackground = ThemeKey("ai.snippet.editor.background", Color(0xFFF7F8FA))
}
