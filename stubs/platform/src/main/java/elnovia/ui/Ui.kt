// Stand-in for the host's UI layout helpers.
package elnovia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import elnovia.ElnoviaContext

/** The content with [modifier] on it; it draws in the caller's context where the caller is one. */
@Composable
fun Any.withModifier(modifier: Modifier, content: @Composable ElnoviaContext.() -> Unit) =
  Box(modifier) { (this@withModifier as? ElnoviaContext ?: ElnoviaContext()).content() }

@Composable
@JvmName("withModifierOf")
fun Modifier.withModifier(content: @Composable ElnoviaContext.() -> Unit) = Box(this) { ElnoviaContext().content() }
