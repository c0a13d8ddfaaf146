// Stand-in for the host's terminal overlays: content that plug-ins show over a terminal's text at an offset, an input
// line of their own, and text hints. The terminal view draws them under its text, with the renderer registered for
// their class.
package fleet.frontend.run.impl.terminal.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import elnovia.model.perform
import elnovia.ui.components.Keymap
import elnovia.ui.events.LocalActionContext
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.Action
import elnovia.model.ThemeKey
import elnovia.ui.components.editor.EditorData
import fleet.common.run.api.RunNodeEntity
import fleet.compose.foundation.contextActions
import fleet.compose.theme.components.Icon
import fleet.compose.theme.keys.TextStyleKeys
import fleet.util.openmap.BoundedOpenMap
import kotlinx.serialization.builtins.serializer

/** An overlay of the terminal of [outputHolder]. */
interface TerminalOverlayEntity : Entity {
  val outputHolder: RunNodeEntity get() = com.jetbrains.rhizomedb.Db.value(eid, outputHolderAttr) as RunNodeEntity

  companion object : Mixin<TerminalOverlayEntity>(TerminalOverlayEntity::class, null) {
    val outputHolderAttr = requiredRef<RunNodeEntity>("outputHolder", RefFlags.CASCADE_DELETE_BY)
  }
}

/** An overlay placed at [offset] of the terminal's text, that takes the focus when [grabFocus]. */
interface TerminalTextOverlayEntity : TerminalOverlayEntity {
  val offset: Long? get() = com.jetbrains.rhizomedb.Db.value(eid, offsetAttr) as Long?

  companion object : Mixin<TerminalTextOverlayEntity>(TerminalTextOverlayEntity::class, null, TerminalOverlayEntity) {
    val offsetAttr = optionalValue("offset", Long.serializer())
    val grabFocusAttr = optionalValue("grabFocus", Boolean.serializer())
  }
}

/** The text of an overlay's input line after its [prefix]; a line that is not writable takes no typing. */
data class TerminalOverlayInputState(val text: String, val prefix: String, val writable: Boolean = true) {
  fun typeIn(typed: String): TerminalOverlayInputState = if (writable) copy(text = text + typed) else this
  fun setWritable(writable: Boolean): TerminalOverlayInputState = copy(writable = writable)
}

fun terminalOverlayInputState(text: String, prefix: String): TerminalOverlayInputState = TerminalOverlayInputState(text, prefix)

/** The input line of an overlay: its prefix, an icon, and the text being typed. */
@Composable
fun terminalOverlayInput(
  state: StateCell<TerminalOverlayInputState>,
  editorMetaData: State<BoundedOpenMap<EditorData, Any>>,
  icon: ThemeKey<String>? = null,
  placeholder: String? = null,
  modifier: Modifier = Modifier,
  contextActions: List<Action> = emptyList(),
) {
  val value = state.read()
  val context = LocalActionContext.current
  // A key performs the input's actions that the keymap binds it to.
  val keyActions = Modifier.onPreviewKeyEvent { event ->
    val keys = mapOf(Key.Enter to "Enter", Key.Escape to "Escape")[event.key].takeIf { event.type == KeyEventType.KeyDown } ?: return@onPreviewKeyEvent false
    contextActions.filter { action -> action.triggers.any { Keymap.keys(it) == keys } }.any { context().perform(it) }
  }
  Row(modifier.contextActions(contextActions).then(keyActions), verticalAlignment = Alignment.CenterVertically) {
    if (icon != null) Icon(icon)
    BasicText(value.prefix, style = TextStyleKeys.code)
    BasicTextField(value.text, { typed -> state.update { it.copy(text = typed) } }, readOnly = !value.writable, textStyle = TextStyleKeys.code)
    if (value.text.isEmpty() && placeholder != null) BasicText(placeholder, style = TextStyleKeys.code.copy(color = Color.Gray))
  }
}

/** A line of hint text after the terminal's [prefix]. */
@Composable
fun terminalTextHint(prefix: String, hint: String, background: Color = Color.Transparent) =
  BasicText(prefix + hint, Modifier.background(background), TextStyleKeys.code.copy(color = Color.Gray))
