/*
 * Loading adds a kotlin and java Enter assist that continues comments whose token type is
 * CLikeTypes.DOC_COMMENT. It also runs ParsingPluginLoadNodeAspects with a new registrar and
 * registers it as a node-aspect contribution, which the tests check maps WHITE_SPACE to
 * WhitespaceNodeType.
 */
package fleet.lang.intellij.frontend

import fleet.com.intellij.psi.CLikeTypes
import fleet.frontend.editor.typing.typingAssists
import fleet.frontend.lang.AspectsRegistrar
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

/** Enter in doc comments of the parsed C-like languages, and their node aspects. */
class IntellijLangPlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = Companion
  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) {
    typingAssists("kotlin", "java") {
      enterInJavaLikeDocComment(listOf(CLikeTypes.DOC_COMMENT))
    }
    ParsingPluginLoadNodeAspects(AspectsRegistrar())
    register("node aspect", "WHITE_SPACE -> WhitespaceNodeType", ParsingPluginLoadNodeAspects)
  }
}
