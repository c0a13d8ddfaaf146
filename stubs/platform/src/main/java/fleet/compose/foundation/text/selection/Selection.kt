// Stand-in for the host's selectable text: the content, with its text selectable.
package fleet.compose.foundation.text.selection

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable

@Composable
fun NoriaSelectionContainer(content: @Composable () -> Unit) = SelectionContainer(content = content)

@Composable
@JvmName("noriaSelectionContainerIn")
fun Any.NoriaSelectionContainer(content: @Composable elnovia.ElnoviaContext.() -> Unit) = SelectionContainer { elnovia.ElnoviaContext().content() }
