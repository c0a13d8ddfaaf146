/*
 * Draws the actions for a chat message that is still in progress. renderProgressActions builds a
 * ProgressRowContent and invokes it on the current RowScope, which draws one large Cancel button.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import fleet.ai.common.ChatMessageMeta
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.largeButtonStyle
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch

/** The actions of a message in progress: its Cancel button. */
@Composable
internal fun RowScope.renderProgressActions(pluginScope: PluginScope, meta: ChatMessageMeta.InProgress) = ProgressRowContent(pluginScope, meta)(this)

private class ProgressRowContent(
    private val pluginScope: PluginScope,
    private val meta: ChatMessageMeta.InProgress
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        with(scope) {
            // onClick is not a coroutine, so cancellation is launched on pluginScope and its
            // lifetime follows that scope, not the composition.
            Button("Cancel", buttonStyle = largeButtonStyle(), onClick = {
                pluginScope.launch {
                    // If the message has no cancel callback, a click launches a coroutine that
                    // does nothing.
                    meta.cancel?.invoke()
                }
            })
        }
    }
}
