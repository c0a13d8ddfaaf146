/*
 * Maps the whitespace node aspect of the white-space token type to WhitespaceNodeType in an
 * aspects registrar.
 */
package fleet.lang.intellij.frontend

import fleet.ast.WhitespaceNodeAspect
import fleet.com.intellij.psi.TokenType
import fleet.frontend.lang.AspectsRegistrar
import fleet.frontend.lang.NodeAspectKey
import fleet.frontend.lang.WhitespaceNodeType

/**
 * Implementing the function type lets this object be passed wherever an (AspectsRegistrar) -> Unit
 * callback is expected.
 */
internal object ParsingPluginLoadNodeAspects : (AspectsRegistrar) -> Unit {
  override fun invoke(nodeAspects: AspectsRegistrar) {
    nodeAspects.register(NodeAspectKey(WhitespaceNodeAspect.Id, TokenType.WHITE_SPACE)) { WhitespaceNodeType }
  }
}
