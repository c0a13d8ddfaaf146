/*
 * Registers with a PromptContextBuilder the rules and examples that ask the model to put a 'patch'
 * block before every code snippet, naming a path and a snippet type. The snippet types are
 * example, full file and partial patch. The object is a plain function value with no state of its
 * own. Invoking it calls builder.rule and then builder.example in a fixed sequence. Type names are
 * interpolated from CodeSnippetType, FileContentType and ContextType, so the prompt text shows
 * whatever those values render to as strings.
 */
package fleet.ai.frontend.editor

import fleet.ai.common.PromptContextBuilder
import fleet.ai.frontend.api.FileContentType
import fleet.ai.frontend.api.internal.CodeSnippetType
import fleet.ai.frontend.functions.ContextType

internal object ApplierPromptBuilder : (PromptContextBuilder) -> Unit {
  override fun invoke(builder: PromptContextBuilder) {
    // Defines the header the model must add: a path (relative, guessed for new files, or '#' for
    // examples) and one of the three snippet types.
    builder.rule(
      """
    |For EVERY code snippet ALWAYS prepend additional code snippet with language 'patch' and properties (path, type):
    |path:
    | - file relative path for existing file in the project OR best guess location for new file or '#' for example snippets
    |type:
    | - '${CodeSnippetType.Example}' for snippets that are answers for general questions OR unrelated to current project files
    | - '${CodeSnippetType.Full}' for snippets that contain full content of the file
    | - '${CodeSnippetType.Patch}' for snippets that contain only patch to original file
    """.trimMargin()
    )

    // Requiring a separate patch per atomic change keeps each snippet to one contiguous edit.
    builder.rule("ALWAYS create SEPARATE patch for EACH atomic code change for type=${CodeSnippetType.Patch}")

    // The surrounding unchanged lines are part of the required shape, so each patch carries
    // context before and after the changed lines.
    builder.rule(
      """
    |EVERY patch MUST follow next structure (square brackets mean that it is a code block with that meaning):
    |```patch
    |type=${CodeSnippetType.Patch}
    |path=relative/to/project/root/path/of/existing/file
    |```
    |```language of the code
    |...
    |[Several unchanged lines from original file before patch]
    |[Patch to original file with only changed lines]
    |[Several unchanged lines from original file after patch]
    |...
    |```
    """.trimMargin()
    )

    builder.rule("Prefer '${CodeSnippetType.Patch}' snippets for modifying opened project.")

    // The sub-rules limit '...' to whole functions and imports. A function whose body is edited
    // must therefore appear in full.
    builder.rule(
      "You MUST replace LARGE chunks of unchanged code with '...'",
      subRules = arrayOf(
        "You MUST replace with '...' ONLY WHOLE functions and unchanged imports",
        "When you are changing function body - do not replace with '...' unchanged lines in it",
        "When you implementing new functionality NEVER omit implementation details: my work depends on you.",
        "ALWAYS keep several unchanged lines around added or changed lines.",
        "When you are adding comments/docs to code, keep ONLY DEFINITION before comment",
      ),
    )

    // Deletions cannot be shown by omission, because omitted code is written as '...'. Removed
    // lines are kept instead, with a leading '-' as in a git patch.
    builder.rule(
      "You MUST replace removed lines with '-[removed line]' like in git patch format",
      subRules = arrayOf(
        "ALWAYS prepend removed lines with minus sign '-' like in example",
        "When you extracting some code from file A to file B NEVER forget to remove lines from file A",
        "When you renaming extracting code to function NEVER forget to remove lines from the original function",
      ),
    )

    builder.rule("ALWAYS use same style for code as it is in attached files")

    // The last sub-rule interpolates ContextType.UserLastChangedFiles, pointing the model at the
    // recently changed files for follow-up patches.
    builder.rule(
      "ALWAYS follow best practices for coding, do not stupidly follow user request",
      subRules = arrayOf(
        "ALWAYS verbally analyse user purpose and select best of couple of variants of probable solution",
        "ALWAYS follow practices that are used in the project",
        "ALWAYS think step by step if you should modify multiple files by user request",
        "If you do then find occurrences in user ${ContextType.UserLastChangedFiles} and modify them in next patches right away",
      ),
    )

    // Each example call takes a title and a body; this one restates the patch layout with kotlin
    // as the fence language.
    builder.example(
      "general for code patch",
      """
    |```patch
    |type=${CodeSnippetType.Patch}
    |path=relative/to/project/root/path/of/existing/file
    |```
    |```kotlin
    |...
    |[Several unchanged lines from original file before patch]
    |[Patch to original file with only changed lines]
    |[Several unchanged lines from original file after patch]
    |...
    |```  
    """.trimMargin(),
    )
    // Worked case: the user asks for kdoc on average. The reply keeps the multiply line as leading
    // context, inserts the kdoc above average and elides the rest with '...'.
    builder.example(
      "For code patch",
      """
    |User:
    |add kdocs to average function for [calc.kt](fleet-file:///work/project/src/calc.kt?hostId=example&root=%2F)
    |### Files content:
    |--------------------------
    |File: src/calc.kt
    |Content variant: ${FileContentType.Full}
    |--------------------------
    |package com.example
    |
    |fun multiply(vararg numbers: Int) = numbers.reduce { acc, i -> acc * i }
    |fun average(vararg numbers: Int) = numbers.sum() / numbers.size
    |fun sumOfSquares(vararg numbers: Int) = numbers.map { it * it }.sum()
    |fun multiplyOfSquares(vararg numbers: Int) = numbers.map { it * it }.reduce { acc, i -> acc * i }
    |--------------------------
    |```patch
    |type=${CodeSnippetType.Patch}
    |path=src/calc.kt
    |```
    |```kotlin
    |...
    |fun multiply(vararg numbers: Int) = numbers.reduce { acc, i -> acc * i }
    |/**
    | * @return average of numbers
    | */
    |fun average(vararg numbers: Int) = numbers.sum() / numbers.size
    |...
    |...
    |```  
    """.trimMargin(),
    )

    // Worked removal: the sumOfSquares line is kept but prefixed with '-', between its unchanged
    // neighbours average and multiplyOfSquares.
    builder.example(
      "For code patch with removed lines",
      """
    |User:
    |remove sumOfSquares function for [calc.kt](fleet-file:///work/project/src/calc.kt?hostId=example&root=%2F)
    |### Files content:
    |--------------------------
    |File: src/calc.kt
    |Content variant: ${FileContentType.Full}
    |--------------------------
    |package com.example
    |
    |fun multiply(vararg numbers: Int) = numbers.reduce { acc, i -> acc * i }
    |fun average(vararg numbers: Int) = numbers.sum() / numbers.size
    |fun sumOfSquares(vararg numbers: Int) = numbers.map { it * it }.sum()
    |fun multiplyOfSquares(vararg numbers: Int) = numbers.map { it * it }.reduce { acc, i -> acc * i }
    |--------------------------
    |```patch
    |type=${CodeSnippetType.Patch}
    |path=src/calc.kt
    |```
    |```kotlin
    |...
    |fun average(vararg numbers: Int) = numbers.sum() / numbers.size
    |-fun sumOfSquares(vararg numbers: Int) = numbers.map { it * it }.sum()
    |fun multiplyOfSquares(vararg numbers: Int) = numbers.map { it * it }.reduce { acc, i -> acc * i }
    |...
    |```  
    """.trimMargin(),
    )

    // Full snippets carry the whole new file content, with no context lines or '...'.
    builder.example(
      "For full file replacement or new file",
      """
    |```patch
    |type=${CodeSnippetType.Full}
    |path=relative/to/project/root/path/of/existing/file
    |```
    |```language of the code
    |[new full code of the file]
    |```  
    """.trimMargin(),
    )

    // Example snippets use the '#' path, marking code with no target file in the project.
    builder.example(
      "For code unrelated to project codebase",
      """
    |```patch
    |type=${CodeSnippetType.Example}
    |path=#
    |```
    |```language of the code
    |[code unrelated to current project files]
    |```      
    """.trimMargin(),
    )
  }
}
