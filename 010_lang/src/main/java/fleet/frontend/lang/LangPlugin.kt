/*
 * Registers the word and selection actions under fixed action ids and gives class and function
 * nodes of the C-like types the presentable aspect. It also installs typing assists for the kotlin
 * and java language ids. These assists pair and wrap braces and quotes and handle triple quotes.
 * They also add an Enter handler that splits a plain string literal at the caret. All of this
 * happens once, in load, when the plugin is loaded.
 */
package fleet.frontend.lang

import elnovia.model.ActionId
import elnovia.model.buildAction
import fleet.com.intellij.psi.CLikeTypes
import fleet.frontend.actions.actions
import fleet.frontend.editor.typing.typingAssists
import fleet.frontend.lang.typingAssist.autoCloseBrace
import fleet.frontend.lang.typingAssist.autoCloseQuote
import fleet.frontend.lang.typingAssist.autoCloseTrippleQuotes
import fleet.frontend.lang.typingAssist.backspaceTripleQuotes
import fleet.frontend.lang.typingAssist.embraceBrace
import fleet.frontend.lang.typingAssist.embraceQuotes
import fleet.frontend.lang.typingAssist.getActualLeafUnderTheCaret
import fleet.frontend.lang.typingAssist.tryBreakString
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

/** Word actions for every editor, and typing assists for the C-like languages. */
class LangPlugin : Plugin<Unit> {
  /**
   * The companion object itself is the key, so each loaded LangPlugin is found under the same key.
   */
  override val key: Plugin.Key<Unit> = Companion
  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) {
    actions(
      buildAction(ActionId("DeleteWordBackward"), "Delete to Word Start", DeleteWordBackwardAction),
      buildAction(ActionId("DeleteWordForward"), "Delete to Word End", DeleteWordForwardAction),
      buildAction(ActionId("MoveToNextWord"), "Move Caret to Next Word", MoveToNextWordAction),
      buildAction(ActionId("MoveToPrevWord"), "Move Caret to Previous Word", MoveToPrevWordAction),
      buildAction(ActionId("MoveToNextWordWithSelection"), "Move Caret to Next Word with Selection", MoveToNextWordSelectionAction),
      buildAction(ActionId("MoveToPrevWordWithSelection"), "Move Caret to Previous Word with Selection", MoveToPrevWordSelectionAction),
      buildAction(ActionId("SelectWord"), "Select Word", SelectWordAction),
      buildAction(ActionId("ExpandSelection"), "Expand Selection", ExpandSelectionAction),
      buildAction(ActionId("ShrinkSelection"), "Shrink Selection", ShrinkSelectionAction),
    )
    /**
     * Both element types share the one DeclarationPresentation object; the factory hands back that
     * object rather than a new instance.
     */
    for (type in listOf(CLikeTypes.CLASS, CLikeTypes.FUNCTION)) {
      AspectsRegistrar().register(NodeAspectKey(PresentableNodeAspect.Id, type)) { DeclarationPresentation }
    }
    /**
     * These assists apply only to documents whose language id is kotlin or java.
     */
    typingAssists("kotlin", "java") {
      embraceBrace("([{")
      autoCloseBrace("([{", ")]}")
      embraceQuotes()
      autoCloseTrippleQuotes('"')
      autoCloseQuote()
      backspaceTripleQuotes('"')
      // The handler is registered under the name break-string and runs when Enter is pressed
      // inside a kotlin or java document.
      enter("break-string") {
        handler {
          val leaf = getActualLeafUnderTheCaret()
          // A plain string literal breaks in two; a raw one takes the line break.
          val plain = leaf?.parent()?.text?.startsWith("\"\"\"") == false
          // A null leaf or parent makes plain false through the == false comparison.
          // stopPropagation is returned only when tryBreakString succeeded, so no later Enter
          // handler adds a second line break; in every other case the default Enter runs. Right
          // after an opening quote, the tests expect a plain line break.
          if (leaf?.type == CLikeTypes.STRING_CONTENT && plain && tryBreakString(leaf)) stopPropagation
          else continuePropagation
        }
      }
    }
  }
}
