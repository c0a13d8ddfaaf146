// Stand-in for the host's theme: the colours views draw with, by key.
package fleet.compose.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border

import androidx.compose.ui.graphics.Color
import elnovia.ElnoviaContext
import elnovia.ReadScope
import elnovia.model.ThemeKey

data class Theme(
  val background: Color = Color.White,
  val foreground: Color = Color.Black,
  val lineNumbers: Color = Color.Gray,
  private val values: Map<ThemeKey<*>, Any?> = emptyMap(),
) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: ThemeKey<T>): T = if (key in values) values[key] as T else key.default

  /** This theme with the keys set to the values given. */
  fun patch(vararg values: Pair<ThemeKey<*>, Any?>): Theme = copy(values = this.values + values)

  companion object {
    val Default = Theme()
  }
}

fun getTheme(context: ElnoviaContext): Theme = Theme.Default

/** The theme the UI reads; this host has one. */
val ReadScope.theme: Theme get() = Theme.Default

/** The theme of the composition. */
val LocalTheme = androidx.compose.runtime.staticCompositionLocalOf { Theme.Default }

enum class Edge { Top, Bottom, Left, Right }

/** The theme, read where no context is at hand. */
fun getTheme(): Theme = Theme.Default

/** A background with a border in [shape]. */
fun androidx.compose.ui.Modifier.surface(
  background: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.Unspecified,
  fill: androidx.compose.ui.graphics.Color? = null,
  border: androidx.compose.ui.graphics.Color? = null,
  borderColor: androidx.compose.ui.graphics.Color? = null,
  shape: androidx.compose.ui.graphics.Shape = androidx.compose.ui.graphics.RectangleShape,
  thickness: androidx.compose.ui.unit.Dp = androidx.compose.ui.unit.Dp(1f),
): androidx.compose.ui.Modifier =
  background(fill ?: background, shape).border(thickness, border ?: borderColor ?: androidx.compose.ui.graphics.Color.Transparent, shape)

/** A background with a [border] wide line of [borderBrush] in [shape]. */
fun androidx.compose.ui.Modifier.surface(
  background: androidx.compose.ui.graphics.Color,
  border: androidx.compose.ui.unit.Dp,
  borderBrush: androidx.compose.ui.graphics.Color,
  shape: androidx.compose.ui.graphics.Shape,
): androidx.compose.ui.Modifier = surface(background, border = borderBrush, shape = shape, thickness = border)

/** Runs [block] in the background while the component is shown. */
@androidx.compose.runtime.Composable
fun LaunchedBackgroundEffect(block: suspend kotlinx.coroutines.CoroutineScope.() -> Unit) = androidx.compose.runtime.LaunchedEffect(Unit, block)

typealias ActionContextCollector = fleet.frontend.layout.ActionContextCollector

/** The component's action context is collected by [collector]. */
fun androidx.compose.ui.Modifier.actionContextCollector(collector: ActionContextCollector): androidx.compose.ui.Modifier = this

@get:JvmName("localThemeLowercase")
val localTheme = LocalTheme

/** The fonts the text of the composition is drawn with; this host has the platform's. */
val LocalFontResources = androidx.compose.runtime.staticCompositionLocalOf<Any?> { null }
val LocalFontRasterizationSettings = androidx.compose.runtime.staticCompositionLocalOf<Any?> { null }

/** The theme with styles replaced, as a patch to apply. */
class ThemePatch(private val theme: Theme) {
  private val styles = mutableMapOf<androidx.compose.ui.text.TextStyle, androidx.compose.ui.text.TextStyle>()

  operator fun set(key: androidx.compose.ui.text.TextStyle, value: androidx.compose.ui.text.TextStyle) {
    styles[key] = value
  }

  fun mutatePatch(body: (ThemePatch) -> Unit): Theme = also(body).theme
}

fun Theme.patchCompose(): ThemePatch = ThemePatch(this)

/** The theme, read where no read scope is at hand. */
@get:JvmName("themeOf")
val theme: Theme get() = Theme.Default
