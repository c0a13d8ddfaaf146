/*
 * A DisposableEffectResult whose dispose does nothing, for effects with no cleanup.
 */
package fleet.ai.frontend.view

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposableEffectResult: DisposableEffectResult {
  override fun dispose() {}
}
