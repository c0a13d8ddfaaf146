/*
 * Turns a file's text into CodeBlock values. It reads the text, parses it with the subclass's
 * parser and walks the descendants, passing a filter that rejects nodes whose type is in
 * ignoredTypes. It keeps nodes whose type is in matchedTypes and lets extractCodeBlock convert
 * each one. Only blocks whose type is enabled in the options are returned. Subclasses supply the
 * parser, both token sets and extractCodeBlock, and can build CodeElement values with the
 * protected helpers.
 */
package ai.grazie.code.insight.psi.codeblock

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.model.BlockTypeOptions
import ai.grazie.code.insight.model.CodeBlock
import ai.grazie.code.insight.model.CodeBlockProvider
import ai.grazie.code.insight.model.CodeElement
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.startOffsetAsInt
import ai.grazie.code.insight.psi.textAsStr
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild

/**
 * Base class to simplify [CodeBlockProvider] implementations using PSI
 */
abstract class PsiCodeBlockProvider<Path>(private val documentProvider: DocumentProvider<Path, *>) : CodeBlockProvider<Path> {

    abstract val parser: FleetPsiParser

    abstract val ignoredTypes: TokenSet

    abstract val matchedTypes: TokenSet

    override suspend fun collectCodeBlockSequence(file: Path, typeOptions: BlockTypeOptions): Sequence<CodeBlock> {
        // A file with no document text gives an empty sequence instead of failing.
        val documentText = Documents.charsByPath(documentProvider, file) ?: return emptySequence()
        // Parsing runs here, but the filters and extraction on the sequence run only as the caller
        // iterates it.
        return parse2(parser, documentText).descendants {
            it.elementTypeIn(ignoredTypes).not()
        }.filter {
            it.elementTypeIn(matchedTypes)
        }.mapNotNull {
            extractCodeBlock(it)
        }.filter {
            // Indexing typeOptions by block type gives a Boolean, and blocks whose type is
            // disabled are dropped.
            typeOptions[it.blockType]
        }
    }

    /**
     * Returning null leaves the node out of the result.
     */
    abstract fun extractCodeBlock(node: SyntaxNode): CodeBlock?

    protected fun SyntaxNode.firstChildToCodeElement(type: IElementType): CodeElement? {
        // Wrapping the single child in a sequence reuses the trim and blank check, so a blank
        // child gives null.
        return findFirstChild(type)?.let { child -> sequenceOf(child).toCodeElement() }
    }

    protected fun SyntaxNode.childrenToCodeElement(filter: (SyntaxNode) -> Boolean): CodeElement? {
        return children().filter { filter(it) }.toCodeElement()
    }

    protected fun Sequence<SyntaxNode>.toCodeElement(filter: (SyntaxNode) -> Boolean): CodeElement? {
        return this.filter { filter(it) }.toCodeElement()
    }

    protected fun Sequence<SyntaxNode>.toCodeElement(): CodeElement? {
        // The offset is taken from the first non-blank node, so leading whitespace nodes do not
        // shift it; empty or all-blank input gives null.
        val startNode = firstOrNull { it.text.isNotBlank() } ?: return null
        // The text of every node, blank ones included, is joined and then trimmed. For example,
        // nodes " ", "fun", " ", "f" give "fun f" with the start offset of "fun".
        return CodeElement(map { it.text }.joinToString(separator = "").trim(), startNode.startOffsetAsInt)
    }

    protected fun SyntaxNode.getIdentifier(identifier: IElementType): CodeElement? {
        return firstChildToCodeElement(identifier)
    }

    protected fun SyntaxNode.toCodeElement(): CodeElement {
        // Unlike the sequence variant, this keeps the untrimmed text and never returns null.
        return CodeElement(textAsStr, startOffsetAsInt)
    }
}
