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
