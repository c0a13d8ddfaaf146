@file:JvmName("PromptContextBuilderKt")

package fleet.ai.common

import fleet.ai.frontend.api.FileContentType
import fleet.ai.frontend.api.FileContext
import fleet.ai.frontend.api.relativeToRoot
import fleet.api.FileAddress

fun promptContextBuild(title: String, block: PromptContextBuilder.() -> Unit): String =
  PromptContextBuilder(title).apply(block).build()

/**
 * The outer title is blank, so the output is only the scope block with its markers.
 */
fun promptContextScopedBuild(scope: String, block: PromptContextBuilder.() -> Unit): String =
  PromptContextBuilder(title = "").apply { scoped(scope, block) }.build()

/**
 * Returns the builder unbuilt so callers can keep adding to it.
 */
fun promptContextBuilder(title: String, block: PromptContextBuilder.() -> Unit = {}): PromptContextBuilder =
  PromptContextBuilder(title).apply(block)


/**
 * Renders a single file block with no "Files content" header.
 */
fun StringBuilder.promptFileContext(fileAddress: FileAddress, fileContentType: FileContentType, rawContent: String) = contextForFile(FileContext.WithContent(fileAddress, fileContentType, rawContent))
fun promptFileContext(fileAddress: FileAddress, fileContentType: FileContentType, rawContent: String): String = buildString { promptFileContext(fileAddress, fileContentType, rawContent) }

internal fun StringBuilder.contextForRule(index: Int, rule: String, subrules: List<String>) {
  append(index + 1).append(". ").append(rule).appendLine()
  subrules.forEach {
    append("  - $it").appendLine()
  }
}

internal fun StringBuilder.contextForFormatting(index: Int, formatting: PromptFormattingRule) {
  // The language appears both as the numbered label and as the fence info string.
  append(index + 1).append(". ").append(formatting.language).appendLine()
  appendLine("```${formatting.language}")
  appendLine(formatting.content)
  appendLine("```")
}

internal fun StringBuilder.contextForDescribedContent(context: PromptDescribedContent) {
  append("**").append(context.description).appendLine("**:")
  appendLine(context.content)
}

internal fun StringBuilder.contextForExample(index: Int, example: PromptDescribedContent) {
  // When the content is blank, only the heading line is written.
  append("### Example ").append(index + 1).append(", ").append(example.description).appendLine(":")
  if (example.content.isNotBlank()) {
    appendLine(example.content)
  }
}

internal fun StringBuilder.contextForFile(file: FileContext.WithContent) {
  appendLine()
  appendLine("--------------------------")
  val path = file.address.relativeToRoot()
  // Path segments are joined with ", ". A null path prints as the text null.
  appendLine("File ${path?.joinToString()}:")
  appendLine("Content variant: ${file.type.description}")
  appendLine("--------------------------")
  appendLine(file.content)
  appendLine("--------------------------")
}
