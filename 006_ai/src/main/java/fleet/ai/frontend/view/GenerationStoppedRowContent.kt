/*
 * Draws a regenerate button into a row; regenerateAction on RowScope runs the composable object on
 * the receiving row at once.
 */
package fleet.ai.frontend.view

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.RowScope

@Composable
internal fun RowScope.regenerateAction() = GenerationStoppedRowContent(this)

private object GenerationStoppedRowContent : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(row: RowScope) {
        row.RegenerateButton(false, false)
    }
}
