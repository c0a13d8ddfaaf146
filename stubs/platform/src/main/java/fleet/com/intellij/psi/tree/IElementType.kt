// Stand-in for the host's syntax element types and sets of them.
package fleet.com.intellij.psi.tree

/**
 * Only a debug name is kept. IntelliJ's IElementType also takes a language and registers itself in
 * a global table.
 */
open class IElementType(val debugName: String) {
  override fun toString(): String = debugName
}

class TokenSet private constructor(private val types: Set<IElementType>) {
  operator fun contains(type: IElementType?): Boolean = type in types

  companion object {
    val EMPTY = TokenSet(emptySet())
    fun create(vararg types: IElementType): TokenSet = TokenSet(types.toSet())
  }
}

class ParentAwareTokenSet private constructor(private val types: Set<IElementType>) {
  operator fun contains(type: IElementType?): Boolean = type in types

  companion object {
    fun create(vararg types: IElementType): ParentAwareTokenSet = ParentAwareTokenSet(types.toSet())
  }
}
