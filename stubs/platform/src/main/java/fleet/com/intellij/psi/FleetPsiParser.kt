// Stand-in for the host's parsers: one plain parser for C-like source (Kotlin, Java and the like).
package fleet.com.intellij.psi

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

object TokenType {
  val WHITE_SPACE = IElementType("WHITE_SPACE")
}

/** The element types the plain parser gives. */
object CLikeTypes {
  val FILE = IElementType("FILE")
  val WHITE_SPACE = TokenType.WHITE_SPACE
  val EOL_COMMENT = IElementType("EOL_COMMENT")
  val BLOCK_COMMENT = IElementType("BLOCK_COMMENT")
  val DOC_COMMENT = IElementType("DOC_COMMENT")
  val STRING_LITERAL = IElementType("STRING_LITERAL")
  val OPEN_QUOTE = IElementType("OPEN_QUOTE")
  val STRING_CONTENT = IElementType("STRING_CONTENT")
  val CLOSING_QUOTE = IElementType("CLOSING_QUOTE")
  val IDENTIFIER = IElementType("IDENTIFIER")
  val KEYWORD = IElementType("KEYWORD")
  val NUMBER = IElementType("NUMBER")
  val LBRACE = IElementType("LBRACE")
  val RBRACE = IElementType("RBRACE")
  val LPAR = IElementType("LPAR")
  val RPAR = IElementType("RPAR")
  val LBRACKET = IElementType("LBRACKET")
  val RBRACKET = IElementType("RBRACKET")
  val SEMICOLON = IElementType("SEMICOLON")
  val OPERATOR = IElementType("OPERATOR")
  val BLOCK = IElementType("BLOCK")
  val CLASS = IElementType("CLASS")
  val FUNCTION = IElementType("FUNCTION")
}

/**
 * Every language goes through the same C-like parser. [language] is stored, but [parse] never
 * reads it, whereas the host picks a parser that follows each language's own grammar.
 */
open class FleetPsiParser(val language: String = "kotlin") {
  open fun parse(text: CharSequence): SyntaxNode = CLikeParser(text).parseFile()
}

/**
 * Keywords of several languages share one set, so a Kotlin identifier named fn, def, let or struct
 * comes out as KEYWORD, which a Kotlin lexer would not do.
 */
private val classKeywords = setOf("class", "interface", "object", "enum", "record", "struct", "trait")
private val functionKeywords = setOf("fun", "fn", "func", "function", "def")
private val controlKeywords = setOf("if", "for", "while", "switch", "catch", "synchronized", "when", "try", "do", "else", "return", "new")
private val keywords = classKeywords + functionKeywords + controlKeywords + setOf(
  "val", "var", "const", "let", "package", "import", "public", "private", "protected", "internal", "static", "final",
  "abstract", "open", "override", "data", "sealed", "suspend", "inline", "companion", "void", "int", "long", "boolean",
  "true", "false", "null", "this", "super", "throw", "throws", "extends", "implements", "in", "is", "as", "break",
  "continue", "case", "default", "finally", "typealias", "impl", "pub", "mut", "use", "mod",
)

private class CLikeParser(private val src: CharSequence) {
  private val t = CLikeTypes
  private val leaves = tokenize()
  private var pos = 0

  private fun leaf(type: IElementType, from: Int, to: Int) = SyntaxNode(type, from.toLong(), to.toLong(), src)

  private fun tokenize(): List<SyntaxNode> {
    val out = mutableListOf<SyntaxNode>()
    var i = 0
    val n = src.length
    fun at(s: String, k: Int = i) = src.length >= k + s.length && src.subSequence(k, k + s.length) == s
    while (i < n) {
      val c = src[i]
      val start = i
      when {
        c.isWhitespace() -> { while (i < n && src[i].isWhitespace()) i++; out += leaf(t.WHITE_SPACE, start, i) }
        at("//") -> { while (i < n && src[i] != '\n') i++; out += leaf(t.EOL_COMMENT, start, i) }
        at("/*") -> {
          val end = src.indexOf("*/", i + 2).let { if (it < 0) n else it + 2 }
          val isDoc = at("/**") && end - start > 3 && !at("/**/")
          i = end; out += leaf(if (isDoc) t.DOC_COMMENT else t.BLOCK_COMMENT, start, i)
        }
        // Backquoted Kotlin names and Java char literals both become STRING_LITERAL here, and a
        // template such as ${x} stays inside STRING_CONTENT. The Kotlin lexer instead keeps a
        // backquoted name as an identifier and splits templates into their own entries.
        c == '"' || c == '\'' || c == '`' -> {
          val quote = if (c == '"' && at("\"\"\"")) "\"\"\"" else c.toString()
          i += quote.length
          val contentStart = i
          var closed = false
          while (i < n) {
            if (quote.length == 1 && src[i] == '\n') break
            if (src[i] == '\\' && quote.length == 1) { i = minOf(i + 2, n); continue }
            if (at(quote)) { closed = true; break }
            i++
          }
          val contentEnd = i
          if (closed) i += quote.length
          val literal = SyntaxNode(t.STRING_LITERAL, start.toLong(), i.toLong(), src)
          val parts = listOfNotNull(
            leaf(t.OPEN_QUOTE, start, contentStart),
            if (contentEnd > contentStart) leaf(t.STRING_CONTENT, contentStart, contentEnd) else null,
            if (closed) leaf(t.CLOSING_QUOTE, contentEnd, i) else null,
          )
          parts.forEach { it.parentNode = literal; literal.childNodes += it }
          out += literal
        }
        c.isLetter() || c == '_' || c == '$' -> {
          while (i < n && (src[i].isLetterOrDigit() || src[i] == '_' || src[i] == '$')) i++
          out += leaf(if (src.substring(start, i) in keywords) t.KEYWORD else t.IDENTIFIER, start, i)
        }
        c.isDigit() -> { while (i < n && (src[i].isLetterOrDigit() || src[i] == '.' && i + 1 < n && src[i + 1].isDigit())) i++; out += leaf(t.NUMBER, start, i) }
        else -> {
          i++
          out += leaf(when (c) {
            '{' -> t.LBRACE; '}' -> t.RBRACE; '(' -> t.LPAR; ')' -> t.RPAR
            '[' -> t.LBRACKET; ']' -> t.RBRACKET; ';' -> t.SEMICOLON; else -> t.OPERATOR
          }, start, i)
        }
      }
    }
    return out
  }

  // The tree has composite nodes only for the file, brace blocks, string literals, and the
  // statements parseItems groups as CLASS or FUNCTION. Every other token hangs flat under these,
  // with none of the expression or parameter nodes a language's full syntax tree has.
  fun parseFile(): SyntaxNode = compose(t.FILE, 0, src.length, parseItems(closing = false))

  private fun compose(type: IElementType, from: Int, to: Int, children: List<SyntaxNode>): SyntaxNode {
    val node = SyntaxNode(type, from.toLong(), to.toLong(), src)
    children.forEach { it.parentNode = node; node.childNodes += it }
    return node
  }

  private val SyntaxNode.str get() = text.toString()
  private fun isTrivia(node: SyntaxNode) = node.type == t.WHITE_SPACE || node.type == t.EOL_COMMENT || node.type == t.BLOCK_COMMENT

  /** Items up to (not including) the closing brace: statements, with declarations grouped into CLASS and FUNCTION nodes. */
  private fun parseItems(closing: Boolean): List<SyntaxNode> {
    val items = mutableListOf<SyntaxNode>()
    var statementStart = 0 // index in items where the current statement starts
    var parens = 0
    fun startStatement() { statementStart = items.size }
    fun wrapDeclaration(): Boolean {
      var first = statementStart
      while (first < items.size && isTrivia(items[first])) first++
      val statement = items.subList(first, items.size)
      val type = declarationType(statement) ?: return false
      val node = compose(type, statement.first().startOffset.toInt(), statement.last().endOffset.toInt(), statement.toList())
      statement.clear()
      items += node
      return true
    }
    while (pos < leaves.size) {
      val token = leaves[pos]
      when (token.type) {
        t.RBRACE -> {
          if (parens == 0) wrapDeclaration()
          if (closing) return items
          items += token; pos++; startStatement()
        }
        t.LBRACE -> {
          pos++
          val inner = parseItems(closing = true)
          val close = if (pos < leaves.size) leaves[pos++] else null
          val block = compose(t.BLOCK, token.startOffset.toInt(), (close ?: inner.lastOrNull() ?: token).endOffset.toInt(), listOf(token) + inner + listOfNotNull(close))
          items += block
          if (parens == 0 && wrapDeclaration()) startStatement()
        }
        t.SEMICOLON -> { items += token; pos++; if (parens == 0) { wrapDeclaration(); startStatement() } }
        t.WHITE_SPACE -> {
          // A line break ends the statement unless the next line goes on with it.
          if (parens == 0 && '\n' in token.str && nextMeaningful()?.type != t.LBRACE && continuesDeclaration()) {
            wrapDeclaration()
            startStatement()
          }
          items += token; pos++
        }
        else -> {
          if (token.type == t.LPAR || token.type == t.LBRACKET) parens++
          if ((token.type == t.RPAR || token.type == t.RBRACKET) && parens > 0) parens--
          items += token; pos++
        }
      }
    }
    if (parens == 0) wrapDeclaration()
    return items
  }

  private fun nextMeaningful(): SyntaxNode? = leaves.drop(pos + 1).firstOrNull { !isTrivia(it) }

  /** A declaration without a body ends at the line end unless the next line goes on with it. */
  private fun continuesDeclaration(): Boolean {
    val next = nextMeaningful() ?: return true
    return !(next.type == t.OPERATOR && next.str in setOf(".", ":", "=", "?", "&", "|", "+", "-", ","))
  }

  private fun declarationType(statement: List<SyntaxNode>): IElementType? {
    val words = statement.filter { it.type == t.KEYWORD }.map { it.str }
    val firstKeyword = words.firstOrNull { it in classKeywords || it in functionKeywords }
    val hasBlock = statement.lastOrNull()?.type == t.BLOCK
    return when {
      statement.isEmpty() -> null
      words.firstOrNull() in controlKeywords -> null
      firstKeyword != null && declarationName(statement, firstKeyword) != null ->
        if (firstKeyword in classKeywords) t.CLASS else t.FUNCTION
      // Java-like method: name(...) { ... } with no assignment or call before it.
      hasBlock && isJavaMethod(statement) -> t.FUNCTION
      else -> null
    }
  }

  private fun declarationName(statement: List<SyntaxNode>, keyword: String): SyntaxNode? {
    val meaningful = statement.filterNot(::isTrivia)
    val index = meaningful.indexOfFirst { it.type == t.KEYWORD && it.str == keyword }
    return meaningful.drop(index + 1).takeWhile { it.type != t.BLOCK && it.type != t.LPAR }.lastOrNull { it.type == t.IDENTIFIER }
  }

  private fun isJavaMethod(statement: List<SyntaxNode>): Boolean {
    val meaningful = statement.filterNot(::isTrivia).dropLast(1)
    val lpar = meaningful.indexOfFirst { it.type == t.LPAR }
    if (lpar < 1 || meaningful[lpar - 1].type != t.IDENTIFIER) return false
    if (meaningful.take(lpar).any { it.type == t.OPERATOR && it.str in setOf("=", ".") }) return false
    return meaningful.take(lpar).none { it.type == t.KEYWORD && it.str in controlKeywords }
  }
}
