/*
 * Exposes the progress icon key through a delegated function object.
 */
package fleet.ai.frontend.terminal

import fleet.frontend.icons.IconKeys
import elnovia.model.ThemeKey

internal object ProgressOverlayIcon : () -> ThemeKey<String> by { IconKeys.progress }
