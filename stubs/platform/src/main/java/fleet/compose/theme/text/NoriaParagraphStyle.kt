// Stand-in for the host's paragraph styles.
package fleet.compose.theme.text

import androidx.compose.ui.text.style.TextAlign

class NoriaParagraphStyle(val textAlign: TextAlign, val multiline: Boolean) {
  companion object {
    val left = NoriaParagraphStyle(TextAlign.Left, false)
    val multiline = NoriaParagraphStyle(TextAlign.Left, true)
  }
}
