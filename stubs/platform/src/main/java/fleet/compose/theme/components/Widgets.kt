// Stand-in for the host's themed widgets: thin pieces over Compose foundation. A button is a box with its label;
// an icon is a small solid square in a colour of its own, from its name.
package fleet.compose.theme.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import elnovia.ElnoviaContext
import elnovia.model.ThemeKey
import elnovia.model.Trigger
import elnovia.model.performAction
import elnovia.ui.events.HandlerScope
import elnovia.ui.events.LocalActionContext
import fleet.compose.foundation.FocusDataModifier
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.icons.IconKey

data class ButtonDecorations(val height: Dp = 24.dp, val minWidth: Dp = 72.dp)

data class ButtonStyle(val decorations: ButtonDecorations = ButtonDecorations(), val background: Color = Color(0xFFDFE1E5), val foreground: Color = Color.Black)

fun buttonStyle() = ButtonStyle()
fun ghostButtonStyle() = ButtonStyle(background = Color.Transparent)
fun largeButtonStyle() = ButtonStyle(ButtonDecorations(28.dp, 96.dp))
fun largePrimaryButtonStyle() = ButtonStyle(ButtonDecorations(28.dp, 96.dp), Color(0xFF3574F0), Color.White)
fun acceptButtonStyle() = ButtonStyle(background = Color(0xFF208A3C), foreground = Color.White)
fun largeAcceptButtonStyle() = acceptButtonStyle().copy(decorations = ButtonDecorations(28.dp, 96.dp))

@JvmName("acceptButtonStyleIn")
fun Any.acceptButtonStyle(): ButtonStyle = fleet.compose.theme.components.acceptButtonStyle()

/** The handler scope of a click: the view's action context, with the focus data around the component that [focusData] is given to. */
@Composable
fun rememberHandlerScope(focusData: FocusDataModifier? = null): () -> HandlerScope {
  val context = LocalActionContext.current
  return { HandlerScope(focusData?.addTo(context()) ?: context()) }
}

/** A box with its label, or the loading text while loading; a disabled button is greyed and does nothing. */
@Composable
fun Button(
  text: String? = null,
  style: ButtonStyle? = null,
  styleSet: ButtonStyle? = null,
  buttonStyle: ButtonStyle? = null,
  enabled: Boolean = true,
  isEnabled: Boolean = true,
  isLoading: Boolean = false,
  shooting: Boolean = false,
  loadingText: String? = null,
  shootingText: String? = null,
  name: String? = null,
  icon: IconKey? = null,
  shortcut: Any? = null,
  trigger: Trigger? = null,
  modifier: Modifier = Modifier,
  explicitDisabledReason: String? = null,
  actionPresentation: Any? = null,
  onAction: (HandlerScope.() -> Unit)? = null,
  onClick: (HandlerScope.() -> Unit)? = null,
) {
  val look = style ?: styleSet ?: buttonStyle ?: buttonStyle()
  val active = enabled && isEnabled && !isLoading && !shooting
  val focusData = remember { FocusDataModifier {} }
  val handler = rememberHandlerScope(focusData)
  val label = (if (isLoading || shooting) loadingText ?: shootingText else null) ?: text ?: name ?: icon?.name ?: "Button"
  Box(
    modifier.then(focusData).defaultMinSize(look.decorations.minWidth, look.decorations.height)
      .background(if (active) look.background else look.background.copy(alpha = 0.4f))
      .clickable(enabled = active) { (onClick ?: onAction)?.invoke(handler()) }
      .padding(horizontal = 8.dp, vertical = 4.dp),
    contentAlignment = Alignment.Center,
  ) {
    BasicText(label, style = TextStyleKeys.default.copy(color = if (active) look.foreground else Color.Gray))
  }
}

@Composable
@JvmName("buttonIn")
fun Any.Button(text: String? = null, style: ButtonStyle? = null, enabled: Boolean = true, onAction: (HandlerScope.() -> Unit)? = null, onClick: (HandlerScope.() -> Unit)? = null) {
  fleet.compose.theme.components.Button(text = text, style = style, enabled = enabled, onAction = onAction, onClick = onClick)
}

/** A button with an icon and no frame. */
@Composable
fun GhostButton(
  icon: IconKey? = null,
  onClick: (HandlerScope.() -> Unit)? = null,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  style: ButtonStyle = ghostButtonStyle(),
) {
  val handler = rememberHandlerScope()
  Box(modifier.clickable(enabled = enabled) { onClick?.invoke(handler()) }.padding(2.dp)) { Icon(icon) }
}

@Composable
fun ToggleButton(text: String, selected: Boolean, icon: IconKey? = null, enabled: Boolean = true, onClick: HandlerScope.() -> Unit) =
  Button(text = text, style = if (selected) largePrimaryButtonStyle() else buttonStyle(), enabled = enabled, icon = icon, onClick = onClick)

/** An icon: a solid square in a colour from its key's name, or the given tint. */
@Composable
fun Icon(
  icon: Any? = null,
  size: DpSize? = null,
  iconKey: Any? = null,
  key: Any? = null,
  iconName: Any? = null,
  iconSize: Dp? = null,
  modifier: Modifier = Modifier,
  tint: Color? = null,
  colors: Map<String, Color>? = null,
  colorMap: Map<String, Color>? = null,
) {
  val name = (icon ?: iconKey ?: key ?: iconName).toString()
  val color = tint ?: colors?.values?.firstOrNull() ?: colorMap?.values?.firstOrNull() ?: iconColor(name)
  Box(modifier.size(size ?: DpSize(iconSize ?: 16.dp, iconSize ?: 16.dp)).padding(2.dp).background(color))
}

@Composable
@JvmName("iconIn")
fun Any.Icon(iconKey: Any? = null, modifier: Modifier = Modifier) {
  fleet.compose.theme.components.Icon(iconKey = iconKey, modifier = modifier)
}

/** A colour of the name's own, dark enough to see on a light background. */
fun iconColor(name: String): Color = Color.hsv((name.hashCode().mod(360)).toFloat(), 0.6f, 0.7f)

enum class Trim { End, Middle }

object Thickness {
  val thin = 1.dp
  val regular = 1.dp
}

/** Text in the style given, of a colour, aligned and trimmed as asked. */
@Composable
fun UiText(
  text: Any? = null,
  color: Color? = null,
  style: TextStyle? = null,
  paragraphStyle: NoriaParagraphStyle? = null,
  modifier: Modifier = Modifier,
  textAlign: TextAlign? = null,
  maxLines: Int = Int.MAX_VALUE,
  textStyle: TextStyle? = null,
  textParagraphStyle: NoriaParagraphStyle? = null,
  trim: Trim? = null,
  inlineContent: Map<String, InlineTextContent> = emptyMap(),
  textColor: Color? = null,
  tint: Color? = null,
  textAnnotated: AnnotatedString? = null,
  textSpec: TextStyle? = null,
) {
  val base = style ?: textStyle ?: textSpec ?: TextStyleKeys.default
  val align = textAlign ?: (paragraphStyle ?: textParagraphStyle)?.textAlign
  val shown = textAnnotated ?: (text as? AnnotatedString) ?: AnnotatedString(text?.toString() ?: "")
  BasicText(
    shown,
    modifier,
    style = base.copy(color = color ?: textColor ?: tint ?: base.color.takeIf { it != Color.Unspecified } ?: Color.Black, textAlign = align ?: base.textAlign),
    maxLines = maxLines,
    overflow = if (trim != null) TextOverflow.Ellipsis else TextOverflow.Clip,
    inlineContent = inlineContent,
  )
}

@Composable
@JvmName("uiTextIn")
fun Any.UiText(text: Any? = null, style: TextStyle? = null, paragraphStyle: NoriaParagraphStyle? = null, inlineContent: Map<String, InlineTextContent> = emptyMap()) {
  fleet.compose.theme.components.UiText(text = text, style = style, paragraphStyle = paragraphStyle, inlineContent = inlineContent)
}

/** Builds text with the theme's styles and links. */
class ThemedAnnotatedStringBuilder(val builder: AnnotatedString.Builder = AnnotatedString.Builder()) {
  fun append(text: String) = builder.append(text)

  fun text(text: String, style: TextStyle? = null, textColor: Color? = null) {
    val span = (style ?: TextStyleKeys.default).toSpanStyle().let { if (textColor != null) it.copy(color = textColor) else it }
    builder.withStyle(span) { append(text) }
  }

  /** A link that opens [link], or runs [onClick]. */
  fun aiLink(text: String, link: LinkAnnotation? = null, onClick: (() -> Unit)? = null) {
    val annotation = link ?: LinkAnnotation.Clickable(text) { onClick?.invoke() }
    builder.withLink(annotation) { withStyle(SpanStyle(color = ThemeKeys.textAi.default)) { append(text) } }
  }
}

fun buildThemedAnnotatedString(body: ThemedAnnotatedStringBuilder.() -> Unit): AnnotatedString =
  ThemedAnnotatedStringBuilder().also(body).builder.toAnnotatedString()

@JvmName("buildThemedAnnotatedStringIn")
fun Any.buildThemedAnnotatedString(body: ThemedAnnotatedStringBuilder.() -> Unit): AnnotatedString =
  fleet.compose.theme.components.buildThemedAnnotatedString(body)

/** Content drawn in the place of [id] (or [name]) in a text. */
fun inlineContentElement(
  id: String? = null,
  alignment: PlaceholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
  name: String? = null,
  content: @Composable ElnoviaContext.(String) -> Unit,
): Pair<String, InlineTextContent> {
  val tag = id ?: name ?: ""
  return tag to InlineTextContent(Placeholder(1.6.em, 1.2.em, alignment)) { ElnoviaContext().content(it) }
}

@JvmName("inlineContentElementIn")
fun Any.inlineContentElement(name: String, content: @Composable ElnoviaContext.(String) -> Unit): Pair<String, InlineTextContent> =
  fleet.compose.theme.components.inlineContentElement(name = name, content = content)

/** The text with the parts that [matcher] finds in the match colours. */
fun buildStringWithMatcher(
  text: String,
  textMatcher: fleet.frontend.ui.TextMatcher? = null,
  textStyle: TextStyle? = null,
  color: Color? = null,
  baseColor: Color? = null,
  matchColor: Color? = null,
  matchBackground: Color? = null,
): AnnotatedString = buildAnnotatedStringMatching(text, textMatcher, color ?: baseColor ?: Color.Unspecified, matchColor ?: ThemeKeys.completionMatchText.default, matchBackground ?: ThemeKeys.completionMatchBackground.default)

private fun buildAnnotatedStringMatching(text: String, matcher: fleet.frontend.ui.TextMatcher?, base: Color, match: Color, background: Color): AnnotatedString {
  val ranges = matcher?.matchingRanges(text).orEmpty()
  return AnnotatedString.Builder(text).apply {
    addStyle(SpanStyle(color = base), 0, text.length)
    ranges.forEach { addStyle(SpanStyle(color = match, background = background), it.first, it.last + 1) }
  }.toAnnotatedString()
}

/** The colours of a list row. */
data class ItemCellColors(val background: Color, val text: Color, val secondaryText: Color, val border: Color = Color.Transparent)

/** Options of an item cell that tell whether it shows as selected. */
interface ItemCellOptions {
  val isSelected: Boolean
}

fun itemCellColors(opts: Any? = null): ItemCellColors {
  val selected = (opts as? elnovia.ui.components.list.ListItemOpts)?.isSelected == true || (opts as? ItemCellOptions)?.isSelected == true
  return ItemCellColors(if (selected) ThemeKeys.listItemBackgroundSelected.default else Color.Transparent, ThemeKeys.listItemTextDefault.default, ThemeKeys.textSecondary.default)
}

fun popupItemCellColors(opts: Any? = null): ItemCellColors = itemCellColors(opts)

/** Content with a tooltip of [text]; the stand-in shows no tooltips. */
@Composable
fun withTooltip(text: String? = null, tooltipText: String? = null, content: @Composable () -> Unit) = content()

/** A ring around the component while [focused]. */
fun Modifier.focusRing(focused: Boolean, shape: Shape, color: Color): Modifier = if (focused) border(1.dp, color, shape) else this



/** A toolbar button that performs the action of [trigger]. */
@Composable
fun Any.ToolbarActionButton(name: String, trigger: Trigger, icon: IconKey, enabled: Boolean) =
  fleet.compose.theme.components.Button(text = name, trigger = trigger, icon = icon, enabled = enabled, onClick = { actionContext.performAction(trigger) })

/** A heading. */
@Composable
fun UiHeading(text: String, modifier: Modifier = Modifier, textAlign: TextAlign? = null) =
  UiText(text, style = TextStyleKeys.header2SemiBold, modifier = modifier, textAlign = textAlign)

/** A place of a list that can be scrolled to. */
class ScrollTarget(val requester: androidx.compose.foundation.relocation.BringIntoViewRequester)

/** A place at the end of the column that [handler] can scroll to. */
@androidx.compose.runtime.Composable
fun androidx.compose.foundation.layout.ColumnScope.ScrollTarget(handler: @androidx.compose.runtime.Composable (ScrollTarget) -> Unit) {
  val requester = androidx.compose.runtime.remember { androidx.compose.foundation.relocation.BringIntoViewRequester() }
  androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.bringIntoViewRequester(requester))
  handler(androidx.compose.runtime.remember(requester) { ScrollTarget(requester) })
}
