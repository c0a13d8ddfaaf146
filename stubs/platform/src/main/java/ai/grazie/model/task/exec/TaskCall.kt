// Stand-in for the LLM gateway's task calls: a task id and its named parameters.
package ai.grazie.model.task.exec

import ai.grazie.model.task.id.TaskID
import kotlinx.serialization.Serializable

@Serializable
data class TaskParameters(val attributes: Map<String, String> = emptyMap())

@Serializable
data class TaskCall(val id: TaskID, val parameters: TaskParameters)
