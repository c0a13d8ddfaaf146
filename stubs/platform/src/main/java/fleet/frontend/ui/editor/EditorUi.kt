// Stand-in for the host's editor UI helpers.
package fleet.frontend.ui.editor

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import fleet.common.settings.SettingsKey

data class EditorSettingsKey<T>(val key: SettingsKey<T>)

fun <T> SettingsKey<T>.toEditorSettingsKey(): EditorSettingsKey<T> = EditorSettingsKey(this)

/** Distraction-free mode is off in this host: the content as it is. */
@Composable
fun ElnoviaContext.distractionFreeModeView(content: @Composable ElnoviaContext.() -> Unit) = content()

data class PaneViewState(val viewType: Any?)

data class EditorPane(val viewState: PaneViewState?)

/** What an editor's status bar shows: the editor, its pane and the named syntax node around the caret. */
data class EditorStatusBarData(
  val editor: fleet.common.document.EditorEntity,
  val currentPane: EditorPane?,
  val namedParentAstNodeWithAspect: fleet.ast.NodeWithAspect<*>?,
)

fun defaultSimpleEditorViewSettings() = elnovia.ui.components.editor.SimpleEditorViewSettings()

/** A read-only text with line numbers, its markup drawn as backgrounds and colours. */
@Composable
fun ElnoviaContext.simpleScrollableEditorView(editorState: elnovia.StateCell<andel.editor.SimpleEditorState>) {
  val state = editorState.value
  val text = state.editor.document.text.toString()
  val annotated = androidx.compose.ui.text.buildAnnotatedString {
    append(text)
    for (interval in state.markup.asIterable()) {
      val markup = interval.data
      val style = androidx.compose.ui.text.SpanStyle(
        color = markup.foreground ?: androidx.compose.ui.graphics.Color.Unspecified,
        background = markup.background ?: androidx.compose.ui.graphics.Color.Unspecified,
        textDecoration = if (markup.underline) androidx.compose.ui.text.style.TextDecoration.Underline else null,
      )
      addStyle(style, interval.from.toInt().coerceIn(0, text.length), interval.to.toInt().coerceIn(0, text.length))
    }
  }
  val mono = androidx.compose.ui.text.TextStyle(fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, fontSize = androidx.compose.ui.unit.TextUnit(12f, androidx.compose.ui.unit.TextUnitType.Sp))
  androidx.compose.foundation.layout.Row {
    androidx.compose.foundation.text.BasicText((1..text.count { it == '\n' } + 1).joinToString("\n"), style = mono.copy(color = androidx.compose.ui.graphics.Color.Gray))
    androidx.compose.foundation.text.BasicText("  ", style = mono)
    androidx.compose.foundation.text.BasicText(annotated, style = mono)
  }
}

/** The settings of editors that preview text. */
val previewEditorSettings: fleet.frontend.editor.EditorSettings = fleet.frontend.editor.EditorSettings()

/** The editor's text, with line numbers as [editorSettings] ask. */
@Composable
fun ElnoviaContext.editorEntityView(editor: fleet.common.document.EditorEntity, modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier, editorSettings: fleet.frontend.editor.EditorSettings = previewEditorSettings) {
  val text = editor.document.text.toString()
  val mono = androidx.compose.ui.text.TextStyle(fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, fontSize = androidx.compose.ui.unit.TextUnit(12f, androidx.compose.ui.unit.TextUnitType.Sp))
  val numbers = editorSettings[fleet.frontend.editor.EditorRenderingSettingsKeys.lineNumbers.toEditorSettingsKey()] != elnovia.model.components.editor.RenderLineNumbers.Off
  androidx.compose.foundation.layout.Row(modifier) {
    if (numbers) androidx.compose.foundation.text.BasicText((1..text.count { it == '\n' } + 1).joinToString("\n"), style = mono.copy(color = androidx.compose.ui.graphics.Color.Gray))
    androidx.compose.foundation.text.BasicText(text, style = mono)
  }
}
