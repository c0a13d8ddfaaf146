package ai.grazie.code.insight.model

/** A piece of source text and the offset where it starts. */
data class CodeElement(val text: String, val offset: Int)

enum class CodeBlockType { CLASS, FUNCTION, COMMENT }

/** Says which block types a provider is to collect. */
fun interface BlockTypeOptions {
  operator fun get(type: CodeBlockType): Boolean
}

interface CodeBlockProvider<Path> {
  suspend fun collectCodeBlockSequence(file: Path, typeOptions: BlockTypeOptions): Sequence<CodeBlock>
}
