// Stand-in for the host's UI layout helpers.
package elnovia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import elnovia.ElnoviaContext

@Composable
fun ElnoviaContext.withModifier(modifier: Modifier, content: @Composable ElnoviaContext.() -> Unit) = Box(modifier) { content() }

@Composable
fun androidx.compose.foundation.layout.ColumnScope.withModifier(modifier: Modifier, content: @Composable ElnoviaContext.() -> Unit) =
  Box(modifier) { ElnoviaContext().content() }

@Composable
fun androidx.compose.foundation.layout.RowScope.withModifier(modifier: Modifier, content: @Composable ElnoviaContext.() -> Unit) =
  Box(modifier) { ElnoviaContext().content() }

@Composable
@JvmName("withModifierOf")
fun Modifier.withModifier(content: @Composable ElnoviaContext.() -> Unit) = Box(this) { ElnoviaContext().content() }
