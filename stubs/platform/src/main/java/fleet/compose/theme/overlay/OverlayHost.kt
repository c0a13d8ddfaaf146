// Stand-in for the host's overlay hosts: popups of the content are drawn over it.
package fleet.compose.theme.overlay

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import elnovia.ui.core.OverlayHostKey

@Composable
fun OverlayHost(key: OverlayHostKey, content: @Composable () -> Unit) = Box { content() }
