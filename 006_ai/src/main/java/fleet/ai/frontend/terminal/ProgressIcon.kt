/*
 * An icon updater that ignores its argument and always returns the progress icon.
 */
package fleet.ai.frontend.terminal

import fleet.frontend.icons.IconKeys
import elnovia.model.ThemeKey

object ProgressIcon : (ThemeKey<String>) -> ThemeKey<String> {
  override fun invoke(icon: ThemeKey<String>): ThemeKey<String> = IconKeys.progress
}
