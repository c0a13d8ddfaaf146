/*
 * Draws small rounded chips inside editor text. inlayRenderer returns a composable lambda that
 * draws an AiAttachment from its own colors, icon, text and tooltip. renderInlineLink draws a chip
 * with the default attachment background and primary text color, and makes it clickable when a
 * handler is given. Both delegate to renderInlay, which wraps the chip in padding and a tooltip,
 * then lays out the background, optional icon and text in a row.
 */
package fleet.ai.frontend.view

import andel.lines.Inlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import fleet.ai.frontend.attachments.AiAttachment
import fleet.compose.theme.theme
import fleet.compose.theme.localTheme
import fleet.compose.theme.ai.AiThemeKeys
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.withTooltip
import fleet.compose.theme.keys.ThemeKeys

import elnovia.ElnoviaContext
import elnovia.model.ThemeKey

// Renders AI attachments as inline chips; other inlays are left empty.
fun inlayRenderer(): @Composable ElnoviaContext.(Inlay) -> Unit = { inlay ->
    if (inlay is AiAttachment) {
        // Colors come from the attachment's theme keys; an inlay that is not an AiAttachment draws
        // nothing.
        renderInlay(
            bgColor = theme[inlay.bgColor],
            iconKey = inlay.inlayIconKey,
            inlayText = inlay.inlayText,
            textColor = theme[inlay.textColor],
            tooltipText = inlay.tooltipText
        )
    }
}

@Composable
fun ElnoviaContext.renderInlineLink(iconKey: ThemeKey<String>?, text: String, tooltipText: String?, onClick: (() -> Unit)?) {
    // Reads the current theme so the default background and primary text colors can be looked up.
    val theme = getCurrent(localTheme)
    // With a null onClick the plain Modifier is passed, so the chip does not react to clicks.
    renderInlay(
        bgColor = theme[AiThemeKeys.aiAttachmentBackgroundDefault],
        iconKey = iconKey,
        inlayText = text,
        textColor = theme[ThemeKeys.textPrimary],
        tooltipText = tooltipText,
        modifier = onClick?.let { Modifier.onClick(onClick = onClick) } ?: Modifier
    )
}

@Composable
private fun ElnoviaContext.renderInlay(
    bgColor: Color,
    iconKey: ThemeKey<String>?,
    inlayText: String,
    textColor: Color,
    tooltipText: String?,
    modifier: Modifier = Modifier
) {
    // Adds 1dp of vertical padding outside the tooltip and the rounded background.
    Box(modifier = Modifier.padding(vertical = 1.dp)) {
        withTooltip(tooltipText) {
            // The caller's modifier comes first in the chain, so a click handler covers the whole
            // chip.
            Row(
                modifier = modifier
                    .background(color = bgColor, shape = RoundedCornerShape(4.dp))
                    .pointerHoverIcon(PointerIcon.Hand),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The horizontal spacing is 2dp before the icon, 2dp after it, and 4dp after the
                // text. With an icon, the chip is 2+14+2+4 = 22dp wider than the text; without one
                // it is 6dp wider.
                Spacer(Modifier.width(2.dp))
                if (iconKey != null) {
                    Icon(
                        iconName = iconKey,
                        size = DpSize(14.dp, 14.dp)
                    )
                    Spacer(Modifier.width(2.dp))
                }
                UiText(
                    text = inlayText,
                    tint = textColor,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                )
                Spacer(Modifier.width(4.dp))
            }
        }
    }
}
