/*
 * Lays out a vertical block inside a column: the caller's icon first, then an optional title and a
 * description, each held at 224dp wide, and finally the caller's buttons. Fixed spacers separate
 * the parts. An instance is itself a composable taking a ColumnScope, so it can be passed wherever
 * column content is expected.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import elnovia.ElnoviaContext
import elnovia.ui.withModifier

class AiScreenIconWithContentColumn(
    private val iconBuilder: ColumnScope.() -> Unit,
    private val title: String?,
    private val description: AnnotatedString,
    private val buttonsBuilder: ColumnScope.() -> Unit
) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(column: ColumnScope) {
        iconBuilder(column)
        // The column must also be a ElnoviaContext, or this cast throws ClassCastException. The icon
        // is drawn before this block and the buttons after it.
        with(column as ElnoviaContext) {
            Spacer(Modifier.height(20.dp))
            // With a null title, the 20dp and 2dp spacers still both render, leaving 22dp between
            // icon and description.
            if (title != null) {
                withModifier(Modifier.width(224.dp)) {
                    AiScreenIconTitle(title)
                }
            }
            Spacer(Modifier.height(2.dp))
            withModifier(Modifier.width(224.dp)) {
                AiScreenIconDescription(description)
            }
            // This 12dp gap separates the description from the buttons.
            Spacer(Modifier.height(12.dp))
        }
        buttonsBuilder(column)
    }
}
