// Stand-in for the host's tooltips: this host shows none, so the modifier leaves the component as it is.
package fleet.compose.theme.components.modifiers

import androidx.compose.ui.Modifier
import elnovia.model.Trigger

fun Modifier.tooltip(text: String? = null, trigger: Trigger? = null, tooltipContent: (@androidx.compose.runtime.Composable () -> Unit)? = null): Modifier = this
