// Stand-in for the host's text inputs: the input's text as an editor state with inlays, a model that reports changes
// and Enter, and a field over Compose's basic text field. A popup, when the input has one, shows under it.
package elnovia.ui.components

import andel.editor.Caret
import andel.editor.CaretPosition
import andel.editor.Document
import andel.editor.Editor
import andel.editor.SimpleEditorState
import andel.editor.mutate
import andel.editor.replaceRange
import andel.text.Text
import andel.text.TextRange
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange as UiTextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import elnovia.StateCell
import elnovia.model.components.TextInputData
import elnovia.ui.components.editor.EditorPopup
import elnovia.ui.events.HandlerScope
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.rememberHandlerScope
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.icons.IconKey

sealed interface TextInputMode {
  data object SingleLine : TextInputMode
  data class MultiLine(val minLines: Int, val maxLines: Int) : TextInputMode
}

/** How an input wraps its lines; this input wraps at its width. */
class ParagraphSoftWrapBuilder(val width: Float, vararg val settings: Any?)

fun createTextInputData(text: String = "", multiline: Boolean = false, softWrapBuilder: ParagraphSoftWrapBuilder? = null, mode: TextInputMode? = null): TextInputData =
  TextInputData(SimpleEditorState(Editor(Document(Text.fromString(text)))).let { state ->
    state.also { it.carets = listOf(Caret(CaretPosition(text.length.toLong()))) }
  }, multiline || mode is TextInputMode.MultiLine)

enum class TextInputTextStyle { Default, DefaultMultiline }

data class TextInputColors(val border: Color, val background: Color)

data class TextInputStyleColors(val default: TextInputColors, val focused: TextInputColors, val disabled: TextInputColors, val hovered: TextInputColors)

data class TextInputStyle(val colors: TextInputStyleColors, val padding: PaddingValues = PaddingValues(6.dp), val minHeight: Dp = 24.dp, val textStyle: TextInputTextStyle = TextInputTextStyle.Default)

fun textInputColors(border: Color) = TextInputStyleColors(
  TextInputColors(border, Color.White), TextInputColors(Color(0xFF3574F0), Color.White), TextInputColors(Color(0xFFEBECF0), Color(0xFFF7F8FA)), TextInputColors(border, Color.White),
)

fun innerTextInputStyle() = TextInputStyle(textInputColors(Color.Transparent))
fun largeTextInputStyle() = TextInputStyle(textInputColors(Color(0xFFDFE1E5)), PaddingValues(8.dp), 28.dp)

/** The input's state and what is told of it: each change of text and caret, and Enter. */
class TextInputModel(val state: StateCell<TextInputData>, val onValueChange: HandlerScope.(String, Long) -> Unit = { _, _ -> }, val onConfirm: HandlerScope.(String) -> Unit = {})

fun textInputModel(data: StateCell<TextInputData>, onValueChange: HandlerScope.(String, Long) -> Unit = { _, _ -> }, onConfirm: HandlerScope.(String) -> Unit = {}): TextInputModel =
  TextInputModel(data, onValueChange, onConfirm)

fun textInputModel(inputFlow: StateCell<TextInputData>, onInputChanged: HandlerScope.(String) -> Unit): TextInputModel =
  TextInputModel(inputFlow, { text, _ -> onInputChanged(text) })

/** The field: typed text goes into the state's editor, and Enter (without Shift) confirms. */
@Composable
fun TextInput(
  model: TextInputModel,
  modifier: Modifier = Modifier,
  icon: IconKey? = null,
  placeholder: String? = null,
  style: TextInputStyle = innerTextInputStyle(),
  enabled: Boolean = true,
  popups: List<EditorPopup> = emptyList(),
) {
  val data = model.state.read()
  val text = data.content
  val caret = data.editor.carets.first().offset.toInt().coerceIn(0, text.length)
  val handler = rememberHandlerScope()
  Column(modifier) {
    popups.forEach { it.content() }
    Row(
      Modifier.fillMaxWidth().border(1.dp, style.colors.default.border).background(style.colors.default.background)
        .defaultMinSize(minHeight = style.minHeight).padding(style.padding),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (icon != null) Icon(icon)
      BasicTextField(
        TextFieldValue(text, UiTextRange(caret)),
        onValueChange = { value ->
          model.state.update { it.withText(value.text, value.selection.end.toLong()) }
          model.onValueChange(handler(), value.text, value.selection.end.toLong())
        },
        modifier = Modifier.weight(1f).onPreviewKeyEvent { event ->
          val enter = event.type == KeyEventType.KeyDown && event.key == Key.Enter && !event.isShiftPressed
          if (enter) handler().let { scope -> model.onConfirm(scope, model.state.read().content) }
          enter
        },
        enabled = enabled,
        textStyle = TextStyleKeys.default,
        singleLine = !data.multiline,
      )
      if (text.isEmpty() && placeholder != null) BasicText(placeholder, style = TextStyleKeys.default.copy(color = Color.Gray))
    }
  }
}

/** The data with [text] in place of its text, and the caret at [caret]; only the span that differs is replaced, as typing does, so inlays keep their place. */
fun TextInputData.withText(text: String, caret: Long): TextInputData = copy(editor = editor.mutate {
  val old = it.document.text.toString()
  val start = old.commonPrefixWith(text).length
  val suffix = old.drop(start).commonSuffixWith(text.drop(start)).length
  it.document.replaceRange(TextRange(start.toLong(), (old.length - suffix).toLong()), text.substring(start, text.length - suffix))
  it.carets = listOf(Caret(CaretPosition(caret)))
})

enum class PopupFocusPolicy { CloseOnUnfocus, KeepOnUnfocus }

enum class PopupPlace { Top, Bottom }

/**
 * An input that knows what was sent before: the inlays of its text drawn by [snippetRenderer] above the field, the
 * history's suggestion for what is typed beside it, and Up in an empty input recalls the last entry.
 */
@Composable
fun textInputWithHistory(
  model: TextInputModel,
  history: List<String>,
  onEnter: (String) -> Unit,
  hint: String? = null,
  snippetRenderer: @Composable elnovia.ElnoviaContext.(andel.lines.Inlay) -> Unit,
  suggestionHeader: List<EditorPopup>,
  historySuggestionProvider: (String) -> String?,
  inputStyle: TextInputStyle,
  modelProvider: (StateCell<SimpleEditorState>) -> elnovia.ui.components.editor.EditorModel,
  enableTextInput: Boolean,
  accessories: @Composable () -> Unit,
) {
  val data = model.state.read()
  Column {
    Row { data.editor.editorLayout.inlays.asIterable().forEach { elnovia.ElnoviaContext().snippetRenderer(it.data) } }
    Row(verticalAlignment = Alignment.CenterVertically) {
      val recall = Modifier.onPreviewKeyEvent { event ->
        val up = event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp && data.content.isEmpty() && history.isNotEmpty()
        if (up) model.state.update { it.withText(history.last(), history.last().length.toLong()) }
        up
      }
      Row(recall.weight(1f)) {
        TextInput(model, Modifier.weight(1f), placeholder = hint, style = inputStyle, enabled = enableTextInput, popups = suggestionHeader)
        historySuggestionProvider(data.content)?.takeIf { it != data.content }?.let { BasicText(it, style = TextStyleKeys.default.copy(color = Color.Gray)) }
      }
      accessories()
    }
  }
}
