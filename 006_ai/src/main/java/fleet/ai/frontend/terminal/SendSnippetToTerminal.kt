/*
 * Sends an AI chat code snippet to a terminal as one command, logging a copy-to-terminal event
 * when the chat has a source.
 */
package fleet.ai.frontend.terminal

import andel.text.charSequence

import com.jetbrains.rhizomedb.Entity

import fleet.ai.common.ext.presentableLanguageName
import fleet.ai.frontend.api.internal.AiChatSnippetEntity
import fleet.ai.frontend.api.internal.AiReports
import fleet.common.log
import fleet.kernel.waitForNotNull
import fleet.util.UID

internal suspend fun sendSnippetToTerminal(snippet: AiChatSnippetEntity, session: UID, terminalEntity: Entity) {
  // Suspends until the lookup yields a non-null context.
  val terminalContext = waitForNotNull(TerminalContextLookup(terminalEntity))
  val source = snippet.chatMessage?.parentChat?.source
  if (source != null)
    log(AiReports.copyToTerminalEvent, session.id, source)

  val document = snippet.document
  // Lowercased so it can be matched against POSIX_SHELLS.
  val language: String? = document.presentableLanguageName?.lowercase()
  val code: String = document.text.view().charSequence().toString().trimEnd()
  // Comment and blank lines are dropped; several remaining lines are wrapped into a `{ ... }` group
  // for POSIX shell languages and joined with ';' otherwise.
  val nonCommentLines = code.lines().filter { !it.startsWith("#") && !it.isBlank() }
  // Only lines with '#' in the first column count as comments. Outside POSIX_SHELLS, lines `a`, `#
  // x`, `b` become `a;b`; a single remaining line is never wrapped, and no lines give an empty
  // command.
  val singleCommand = if (nonCommentLines.size > 1 && language in POSIX_SHELLS) nonCommentLines.joinToString(separator = "\n", prefix = "{\n", postfix = "\n}")
                      else nonCommentLines.joinToString(";")
  terminalContext.sendInput(singleCommand, insertBlankLine = false)
}
