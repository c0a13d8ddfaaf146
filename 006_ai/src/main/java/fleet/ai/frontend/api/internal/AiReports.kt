/*
 * Groups the usage statistics events of the AI features and the helpers that log them. Single
 * events for function calls, snippet copies and link navigation are fields that callers log
 * directly. Each feature reporter derives four request events from its feature name and appends
 * its fixed details to every log call. The project reporter adds an entry point event, and
 * terminal help logs its three events per terminal session.
 */
package fleet.ai.frontend.api.internal

import fleet.common.log
import fleet.dock.connectors.fus.FusEvent
import fleet.frontend.ai.AiProjectEntryPointAction
import fleet.navigation.frontend.api.AiChatSource
import fleet.util.UID

/** Usage statistics of the AI features. */
object AiReports {
  val aiFunctionCallEvent = FusEvent("ai", "function.call")
  val copySnippetEvent = FusEvent("ai", "snippet.copy")
  val copyToTerminalEvent = FusEvent("ai", "snippet.copy.to.terminal")
  val navigateToLink = FusEvent("ai", "link.navigate")

  /** Reports the requests of one feature to the model: sent, answered, and how long it took. */
  sealed class AiReporter(feature: String, private val details: List<Any?>) {
    // The group is "ai." plus the feature, so Chat logs under ai.chat and TestGeneration under
    // ai.test.generation.
    private val promptSent = FusEvent("ai.$feature", "prompt.sent")
    private val taskCalled = FusEvent("ai.$feature", "task.called")
    private val responseStarted = FusEvent("ai.$feature", "response.started")
    private val responseReceived = FusEvent("ai.$feature", "response.received")

    // The fixed details follow the call's own values. For Chat, a sent prompt logs the session,
    // then the request tokens, then the chat source.
    fun logPromptSent(sessionId: UID?, requestTokens: Int) = log(promptSent, sessionId, requestTokens, *details.toTypedArray())
    fun logTaskCalled(sessionId: UID?) = log(taskCalled, sessionId, *details.toTypedArray())
    fun logResponseStart(sessionId: UID?, durationMs: Long) = log(responseStarted, sessionId, durationMs, *details.toTypedArray())
    fun logResponseReceived(sessionId: UID?, responseTokens: Int, durationMs: Long) =
      log(responseReceived, sessionId, responseTokens, durationMs, *details.toTypedArray())
  }

  class Chat(source: AiChatSource) : AiReporter("chat", listOf(source))

  /**
   * The language may be null; it is still passed as a detail in second place.
   */
  class TestGeneration(source: AiChatSource, language: String?) : AiReporter("test.generation", listOf(source, language))

  class AiEditorReporter(action: String) : AiReporter("editor", listOf(action))

  /**
   * Has no details, so its four request events carry only each call's own values.
   */
  object Project : AiReporter("project", emptyList()) {
    private val entryPoint = FusEvent("ai.project", "entry.point")

    fun logEntryPoint(chat: UID, entryPointAction: AiProjectEntryPointAction) = log(entryPoint, chat, entryPointAction)
  }

  /** The AI help in the terminal: opened, stopped and closed, per terminal session. */
  object TerminalHelp {
    private val opened = FusEvent("ai.terminal", "help.new")
    private val stopped = FusEvent("ai.terminal", "help.stop")
    private val closed = FusEvent("ai.terminal", "help.close")

    fun logNew(session: UID) = log(opened, session)
    fun logStop(session: UID) = log(stopped, session)
    fun logClose(session: UID) = log(closed, session)
  }
}
