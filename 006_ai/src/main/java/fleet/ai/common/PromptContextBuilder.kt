/*
 * Collects prompt pieces (a title, numbered rules with sub-rules, examples, formatting samples,
 * named context, file contents and nested scopes) and renders them as one Markdown-style string.
 * Each adder appends to a copy-on-write list and returns the builder, so calls can be chained
 * inside a configuration block. build() walks the lists in a fixed order and skips empty sections:
 * title, rules, examples, formatting, scopes, context, files. Scopes are separate builders
 * rendered recursively between marker lines. The StringBuilder extensions below format one item
 * each, and the standalone file helpers reuse them.
 */
package fleet.ai.common

import fleet.ai.frontend.api.FileContentType
import fleet.ai.frontend.api.FileContext
import fleet.api.FileAddress
import java.util.concurrent.CopyOnWriteArrayList
import fleet.ai.frontend.api.relativeToRoot

/**
 * Rules passed here get an empty sub-rule list; the other lists are copied into fresh
 * copy-on-write lists.
 */
class PromptContextBuilder(
  title: String,
  rules: List<String> = emptyList(),
  examples: List<PromptDescribedContent> = emptyList(),
  context: List<PromptDescribedContent> = emptyList(),
  formattings: List<PromptFormattingRule> = emptyList(),
  files: List<FileContext.WithContent> = emptyList(),
  ) {

  private var title: String = title
  // kept as Pair<rule, subrules>
  private var rules: CopyOnWriteArrayList<Pair<String, List<String>>> = CopyOnWriteArrayList(rules.map { it to emptyList() })
  private var examples: CopyOnWriteArrayList<PromptDescribedContent> = CopyOnWriteArrayList(examples)
  private var context: CopyOnWriteArrayList<PromptDescribedContent> = CopyOnWriteArrayList(context)
  private var formattings: CopyOnWriteArrayList<PromptFormattingRule> = CopyOnWriteArrayList(formattings)
  private var files: CopyOnWriteArrayList<FileContext.WithContent> = CopyOnWriteArrayList(files)

  // kept as Pair<scope_name, builder>
  private val scoped: CopyOnWriteArrayList<Pair<String, PromptContextBuilder>> = CopyOnWriteArrayList()

  /**
   * The nested builder has a blank title, so it renders no heading of its own. Reusing a scope
   * name adds a second entry rather than replacing the first.
   */
  fun scoped(scopeName: String, block: PromptContextBuilder.() -> Unit) {
    scoped.add(scopeName to promptContextBuilder(title = "", block))
  }

  /**
   * Replaces the previous title; a blank title suppresses the heading in build().
   */
  fun title(title: String): PromptContextBuilder {
    this.title = title
    return this
  }


  /**
   * Sub-rules appear as indented bullets under this rule's number.
   */
  fun rule(rule: String, vararg subRules: String): PromptContextBuilder {
    this.rules.add(rule to subRules.toList())
    return this
  }

  fun example(description: String, example: String): PromptContextBuilder {
    examples.add(PromptDescribedContent(description, example))
    return this
  }

  fun context(name: String, content: String): PromptContextBuilder {
    context.add(PromptDescribedContent(name, content))
    return this
  }

  fun file(fileAddress: FileAddress, type: FileContentType, text: String): PromptContextBuilder {
    files.add(FileContext.WithContent(fileAddress, type, text))
    return this
  }

  fun formatting(language: String, format: String): PromptContextBuilder {
    formattings.add(PromptFormattingRule(language, format))
    return this
  }


  /**
   * Each non-empty section starts with a blank line. For example, title "Task" plus rule("Be
   * brief") yields "\n## Task\n\n### Rules:\n1. Be brief\n".
   */
  fun build(): String  {
    return buildString {
      if (title.isNotBlank()) {
        appendLine()
        appendLine("## $title")
      }

      if (rules.isNotEmpty()) {
        appendLine()
        appendLine("### Rules:")
        rules.forEachIndexed { index, (rule, subrules) ->
          contextForRule(index, rule, subrules)
        }
      }

      if (examples.isNotEmpty()) {
        appendLine()
        // Examples have no shared section header; each entry carries its own "### Example N"
        // heading.
        examples.forEachIndexed { index, example ->
          contextForExample(index, example)

        }
      }

      if (formattings.isNotEmpty()) {
        appendLine()
        appendLine("### Formatting:")
        formattings.forEachIndexed { index, formatting ->
          contextForFormatting(index, formatting)
        }
      }

      if (scoped.isNotEmpty()) {
        appendLine()
        scoped.forEach { (scopeName, builder) ->
          appendLine("========= Scope '$scopeName' start ===")
          // The nested output starts with the blank line of its first non-empty section, because
          // its title is blank.
          append(builder.build())
          appendLine("========= Scope '$scopeName' end   ===")
          appendLine()
        }
      }

      if (context.isNotEmpty()) {
        appendLine()
        context.forEach { contextForDescribedContent(it) }
      }

      if (files.isNotEmpty()) {
        appendLine()
        appendLine()
        appendLine("### Files content:")
        files.forEach { contextForFile(it) }
      }
    }
  }
}

fun promptContextBuild(title: String, block: PromptContextBuilder.() -> Unit): String =
  PromptContextBuilder(title).apply(block).build()

/**
 * The result has no heading: a blank line, then the start marker, the scope body and the end
 * marker.
 */
fun promptContextScopedBuild(scope: String, block: PromptContextBuilder.() -> Unit): String =
  PromptContextBuilder(title = "").apply { scoped(scope, block) }.build()

fun promptContextBuilder(title: String, block: PromptContextBuilder.() -> Unit = {}): PromptContextBuilder =
  PromptContextBuilder(title).apply(block)


fun StringBuilder.promptFileContext(fileAddress: FileAddress, fileContentType: FileContentType, rawContent: String) = contextForFile(FileContext.WithContent(fileAddress, fileContentType, rawContent))
fun promptFileContext(fileAddress: FileAddress, fileContentType: FileContentType, rawContent: String): String = buildString { promptFileContext(fileAddress, fileContentType, rawContent) }

/**
 * Numbering is 1-based, so index 0 renders as "1. ".
 */
internal fun StringBuilder.contextForRule(index: Int, rule: String, subrules: List<String>) {
  append(index + 1).append(". ").append(rule).appendLine()
  subrules.forEach {
    append("  - $it").appendLine()
  }
}

internal fun StringBuilder.contextForFormatting(index: Int, formatting: PromptFormattingRule) {
  // The language is used both as the entry label and as the code fence's info string.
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
  append("### Example ").append(index + 1).append(", ").append(example.description).appendLine(":")
  // Blank content is left out, but the heading line is still written.
  if (example.content.isNotBlank()) {
    appendLine(example.content)
  }
}

internal fun StringBuilder.contextForFile(file: FileContext.WithContent) {
  appendLine()
  appendLine("--------------------------")
  val path = file.address.relativeToRoot()
  // The path's parts are joined with joinToString's default ", " separator.
  appendLine("File ${path?.joinToString()}:")
  appendLine("Content variant: ${file.type.description}")
  appendLine("--------------------------")
  appendLine(file.content)
  appendLine("--------------------------")
}
