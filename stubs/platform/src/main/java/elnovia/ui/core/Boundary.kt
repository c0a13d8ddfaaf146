// Stand-in for the host's recomposition boundary.
package elnovia.ui.core

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext

@Composable
fun ElnoviaContext.boundary(content: @Composable ElnoviaContext.() -> Unit) = content()
