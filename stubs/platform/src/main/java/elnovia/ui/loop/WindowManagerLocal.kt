// Stand-in for the host's window manager of the composition.
package elnovia.ui.loop

import androidx.compose.runtime.staticCompositionLocalOf

val LocalWindowManager = staticCompositionLocalOf { elnovia.windowManagement.extensions.windowManager() }
