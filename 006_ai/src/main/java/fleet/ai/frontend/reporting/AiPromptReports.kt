package fleet.ai.frontend.reporting

import fleet.dock.connectors.fus.FusEvent
import fleet.dock.connectors.fus.FusField

/** Usage statistics of the requests sent to the model. */
object AiPromptReports {
  val requestField = FusField<String?>("request")
  val responseField = FusField<String>("response")
  val isQAServiceField = FusField<Boolean>("is_qa_service")
  val chatQueryEvent = FusEvent("ai.prompt", "chat.query")
}
