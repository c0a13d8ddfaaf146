// Stand-in for the LLM gateway's question-answering task over found documents.
package ai.grazie.model.task.library.v2.qna

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskID

object QnaRespondToDocSearchTask {
  /** The task that answers from these documents. */
  fun default(documents: List<String>): TaskCall =
    TaskCall(TaskID("qna/respond-to-doc-search"), TaskParameters(mapOf("documents" to kotlinx.serialization.json.Json.encodeToString(documents))))
}
