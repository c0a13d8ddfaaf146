package ai.grazie.code.insight.model

/** Code block where identifier is located */
data class CodeBlock(
    val blockType: CodeBlockType,
    val identifier: CodeElement?,
    /** Typically contains signature of the method */
    val declaration: CodeElement,
    val body: CodeElement? = null,
    val comment: CodeElement? = null
) {
    val sourceCode: CodeElement
        get() {
            // Trim drops the trailing space left when body is null.
            val code = "${declaration.text} ${body?.text ?: ""}".trim()
            // The offset is the declaration's, since the joined text starts with it.
            return CodeElement(code, declaration.offset)
        }
}
