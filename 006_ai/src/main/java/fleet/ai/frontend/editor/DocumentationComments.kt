/*
 * Locates documentation comments and declarations in the syntax tree of an editor's document. The
 * editor functions rebuild that tree with documentAST on each call. Then they either find the doc
 * comment covering the caret, or find the declaration whose code holds the caret.
 * DocumentationCommentHandler finds the first leaf token after a comment, skipping whitespace and
 * comments, and hands its offset to declarationAt. declarationAt keeps only nodes whose
 * presentation aspect marks them as file-structure elements, falling back to
 * DeclarationPresentation when no aspect is registered for the node type.
 */
package fleet.ai.frontend.editor

import fleet.ast.AST
import fleet.ast.NodeWithAspect
import fleet.ast.documentAST
import fleet.com.intellij.psi.CLikeTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.common.document.EditorEntity
import fleet.frontend.editor.multiCaret
import fleet.frontend.lang.DeclarationPresentation
import fleet.frontend.lang.PresentableNodeAspect
import fleet.frontend.lang.aspects.IJNodeAspect
import fleet.frontend.lang.aspects.NodeAspects

/** Finds the documentation comments (`/** */`) of a syntax tree, and the declarations they document. */
class DocumentationCommentHandler(val ast: AST<SyntaxNode>) {
  /** The declaration that starts at the first code after [comment]. */
  fun findDeclarationForDocumentationComment(comment: SyntaxNode): NodeWithAspect<PresentableNodeAspect>? {
    // Looks for a leaf that starts at or after the comment's end and is not whitespace or a
    // comment. The result is null when the tree has none.
    val next = ast.root().descendants { it.children().none() && it.startOffset >= comment.endOffset && it.type !in trivia }.firstOrNull() ?: return null
    return declarationAt(ast, next.startOffset)
  }
}

/**
 * The token types skipped when looking for the code a comment documents.
 */
private val trivia = setOf(CLikeTypes.WHITE_SPACE, CLikeTypes.EOL_COMMENT, CLikeTypes.BLOCK_COMMENT, CLikeTypes.DOC_COMMENT)

/** The innermost declaration whose code [offset] is in, with how it presents itself. */
private fun declarationAt(ast: AST<SyntaxNode>, offset: Long): NodeWithAspect<PresentableNodeAspect>? =
  ast.root().descendants { offset >= it.startOffset && offset < it.endOffset }.mapNotNull { node ->
    val aspect = NodeAspects.aspect(PresentableNodeAspect.Id, node.type) as? PresentableNodeAspect ?: DeclarationPresentation
    // A node counts only when its aspect reports it as a file-structure element.
    IJNodeAspect(node, aspect).takeIf { aspect.isFileStructureElement(node) }
  }.lastOrNull()

private val EditorEntity.caretOffset: Long get() = multiCaret.primaryCaret.offset

/**
 * The tree is built anew from the document and its language on each call.
 */
private fun EditorEntity.syntax(): AST<SyntaxNode> = documentAST(editor.document, editor.language)

/**
 * The result is never null, since it is a plain constructor call.
 */
fun EditorEntity.findDocumentationCommentHandler(): DocumentationCommentHandler? = DocumentationCommentHandler(syntax())

/**
 * The caret counts as inside a comment over the half-open range, so an offset equal to the end
 * offset is outside.
 */
fun EditorEntity.findDocumentationCommentUnderCaret(handler: DocumentationCommentHandler): SyntaxNode? =
  handler.ast.root().descendants { it.type == CLikeTypes.DOC_COMMENT && caretOffset >= it.startOffset && caretOffset < it.endOffset }.firstOrNull()

/**
 * Uses the primary caret's offset.
 */
fun EditorEntity.findDeclarationUnderCaret(): NodeWithAspect<PresentableNodeAspect>? = declarationAt(syntax(), caretOffset)
