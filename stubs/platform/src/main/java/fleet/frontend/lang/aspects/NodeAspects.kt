// Stand-in for the host's node aspects: per aspect and element type, a factory of the aspect.
package fleet.frontend.lang.aspects

import andel.editor.Document
import fleet.ast.NodeWithAspect
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import java.util.concurrent.ConcurrentHashMap

/**
 * Aspect factories are stored by aspect id and element type, and each lookup invokes the
 * registered factory anew.
 */
object NodeAspects {
  private val factories = ConcurrentHashMap<Pair<String, IElementType>, () -> Any>()

  fun register(aspectId: String, type: IElementType, factory: () -> Any) {
    factories[aspectId to type] = factory
  }

  fun aspect(aspectId: String, type: IElementType): Any? = factories[aspectId to type]?.invoke()
}

class NodeAspectProvider {
  fun aspect(aspectId: String, node: SyntaxNode): Any? = NodeAspects.aspect(aspectId, node.type)
}

fun getNodeAspectProvider(document: Document): NodeAspectProvider = NodeAspectProvider()

data class IJNodeAspect<A>(override val node: SyntaxNode, override val aspect: A) : NodeWithAspect<A>
